/*
 * Holds the process-wide Application that other helpers read. setApplication() must run first,
 * because the require* methods and both log-dir methods throw IllegalStateException until it does.
 */
package com.dalvedor.base.util

import android.app.Application
import android.content.Context
import java.io.File

/**
 * 应用上下文配置，使用其他方法前必须先调用 setApplication()。
 */
object AppConfig {

    @Volatile
    private var _application: Application? = null

    /**
     * 初始化应用上下文。
     */
    @JvmStatic
    fun setApplication(app: Application) {
        _application = app
    }

    /**
     * 获取 Application 对象，未初始化时返回 null。
     */
    @JvmStatic
    fun getApplication(): Application? = _application

    /**
     * 获取已初始化的 Application，未初始化时抛异常。
     */
    @JvmStatic
    fun requireApplication(): Application {
        return checkNotNull(_application) {
            "Application not initialized. Call setApplication() first."
        }
    }

    /**
     * 获取 ApplicationContext，未初始化时抛异常。
     */
    @JvmStatic
    fun requireApplicationContext(): Context {
        return checkNotNull(_application?.applicationContext) {
            "Application not initialized. Call setApplication() first."
        }
    }

    /**
     * 检查是否已初始化。
     */
    @JvmStatic
    fun isInitialized(): Boolean = _application != null

    /**
     * 初始化日志目录到 cacheDir，并设置系统属性 LOG_DIR。
     */
    @JvmStatic
    fun initLogDir() {
        val app = requireApplication()
        val logDir = File(app.cacheDir, "dalvedor/logs")
        if (!logDir.exists()) logDir.mkdirs()
        // The property holds the absolute path, and mkdirs() is tried only when the directory is
        // absent.
        System.setProperty("LOG_DIR", logDir.absolutePath)
    }

    /**
     * 日志目录绝对路径。
     */
    @JvmStatic
    fun getLogDir(): String {
        // This builds the same path as initLogDir() but neither creates the directory nor reads
        // LOG_DIR.
        val app = requireApplication()
        return File(app.cacheDir, "dalvedor/logs").absolutePath
    }
}
