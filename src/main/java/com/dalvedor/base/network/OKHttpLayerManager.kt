/*
 * A process-wide holder of the header callbacks that HttpHeaderInterceptor reads on each request.
 * The copy-on-write list lets any thread add or remove callbacks while requests iterate over their
 * snapshots.
 */
package com.dalvedor.base.network

import java.util.concurrent.CopyOnWriteArrayList

/**
 * OKHttp 层管理器。
 *
 * 维护共享的 header 回调列表。[HttpHeaderInterceptor] 在每次请求时
 * 动态读取最新的回调。
 */
class OKHttpLayerManager private constructor() {

    private val headerCallbacks = CopyOnWriteArrayList<() -> Map<String, String>>()

    /**
     * 添加一个 header 回调。
     */
    fun addHeaderCall(block: () -> Map<String, String>) {
        // Duplicates are kept, so adding the same function twice makes it run twice.
        headerCallbacks.add(block)
    }

    /**
     * 移除一个 header 回调。
     */
    fun removeHeaderCall(block: () -> Map<String, String>) {
        // Removes only the first matching entry, so the caller must pass the same function object
        // that was added.
        headerCallbacks.remove(block)
    }

    /**
     * 移除所有 header 回调。
     */
    fun removeAllHeaderCalls() {
        headerCallbacks.clear()
    }

    /**
     * 返回当前已注册 header 回调的快照。
     */
    fun getHeaderCallbacks(): List<() -> Map<String, String>> = headerCallbacks.toList()

    companion object {
        @Volatile
        private var instance: OKHttpLayerManager? = null

        /** 获取单例实例 */
        @JvmStatic
        fun getInstance(): OKHttpLayerManager =
            instance ?: synchronized(this) {
                // Second check under the lock, so concurrent first calls create a single instance.
                instance ?: OKHttpLayerManager().also { instance = it }
            }
    }
}
