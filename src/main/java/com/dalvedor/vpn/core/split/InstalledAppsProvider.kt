/*
 * Lists launchable apps for the exclusion picker and writes their icons to cached PNG files.
 * loadLaunchableApps queries LAUNCHER activities, keeps one entry per package, and skips this
 * app's own package. It marks apps as system or not, then sorts recommended apps first, in
 * recommended-list order, and the rest by locale label order. getIconFiles works on its own: for
 * each package it reuses or writes a 96×96 PNG named by package and versionCode under cacheDir. It
 * returns paths only for the packages that succeeded.
 */
package com.dalvedor.vpn.core.split

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.graphics.drawable.toBitmap
import com.dalvedor.base.util.XLog
import java.io.File
import java.io.FileOutputStream
import java.text.Collator

private const val TAG = "InstalledAppsProvider"

/**
 * 从 PackageManager 枚举设备上的应用，供“排除出 VPN”列表选择使用。
 *
 * 范围：带启动 Activity（LAUNCHER）的应用，排除本应用自身；同时列出系统应用与第三方
 * 应用（系统应用单独标记）。排序：推荐应用置顶，其余按当前语言的 Collator 对名称排序。
 */
object InstalledAppsProvider {
    /** 缓存图标的目录名（位于 context.cacheDir 下）。 */
    private const val ICON_DIR = "app_icons"

    /** 缓存图标的目标像素尺寸（方形）。 */
    private const val ICON_SIZE_PX = 96

    @JvmStatic
    fun loadLaunchableApps(context: Context): List<InstalledApp> {
        XLog.i(TAG, "loadLaunchableApps: start")

        val pm = context.packageManager
        val selfPackage = context.packageName
        // Used for both membership and indexOf, so its order decides the ranking of recommended
        // apps.
        val recommended = RecommendedApps.getPackages()

        // 按包名去重：同一应用可能有多个 LAUNCHER 入口。
        val apps = LinkedHashMap<String, InstalledApp>()
        val resolved = queryLauncherActivities(pm)
        XLog.i(TAG, "loadLaunchableApps: launcher activities=${resolved.size}")

        for (info in resolved) {
            // Entries that lack activity or application info are skipped.
            val appInfo = info.activityInfo?.applicationInfo ?: continue
            val packageName = appInfo.packageName
            // The first entry seen for a package wins, and insertion order is kept until sorting.
            if (packageName == selfPackage || apps.containsKey(packageName)) continue

            // A system app that has been updated counts as non-system, because both flags must
            // match.
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0

            // 标签为空白时回退为包名。
            val label = appInfo.loadLabel(pm).toString().ifBlank { packageName }

            apps[packageName] = InstalledApp(
                packageName = packageName,
                label = label,
                isSystem = isSystem,
                isRecommended = recommended.contains(packageName)
            )
            XLog.d(TAG, "loadLaunchableApps: pkg=$packageName, system=$isSystem")
        }

        // 推荐的置顶（按推荐列表原本的顺序）；其余按 Collator 对名称排序。
        val collator = Collator.getInstance()
        // Recommended apps get their list index as the sort key, and all others get Int.MAX_VALUE.
        // For example, with recommended [y, x], y sorts before x. The remaining apps tie on that
        // key and are ordered by the Collator comparing labels.
        val sorted = apps.values.sortedWith(
            compareBy<InstalledApp> { app ->
                if (app.isRecommended) recommended.indexOf(app.packageName) else Int.MAX_VALUE
            }.thenComparator { a, b -> collator.compare(a.label, b.label) }
        )

        // Used only for the log line.
        val recommendedCount = sorted.count { it.isRecommended }
        XLog.i(
            TAG,
            "loadLaunchableApps: done, apps=${sorted.size}, recommendedInstalled=$recommendedCount"
        )
        return sorted
    }

    /**
     * 为给定包名批量获取“图标文件绝对路径”。
     *
     * 返回 `包名 → 图标文件绝对路径` 的映射（仅包含实际拿到图标的包名）。每个图标被绘制为
     * [ICON_SIZE_PX]×[ICON_SIZE_PX] 的方形位图并以 PNG 写入本地缓存目录，文件名带上应用
     * 的 versionCode，应用更新后会生成新的缓存文件。
     *
     * 该方法执行磁盘读写，应在后台线程调用。
     */
    @JvmStatic
    fun getIconFiles(context: Context, packages: List<String>): Map<String, String> {
        XLog.i(TAG, "getIconFiles: start, count=${packages.size}")

        val pm = context.packageManager
        val iconDir = File(context.cacheDir, ICON_DIR)
        // If the directory cannot be created, no icons are produced and the result is an empty
        // map.
        if (!iconDir.exists() && !iconDir.mkdirs()) {
            XLog.e(TAG, "getIconFiles: create icon dir failed, dir=${iconDir.absolutePath}")
            return emptyMap()
        }

        val result = HashMap<String, String>()
        var generated = 0
        for (pkg in packages) {
            try {
                // versionCode 进文件名：更新后生成新的缓存文件。
                val versionCode = PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(pkg, 0))
                // For example, package com.example at version 42 maps to com.example_42.png; files
                // for earlier versions are not removed here.
                val iconFile = File(iconDir, "${pkg}_$versionCode.png")
                if (!iconFile.exists()) {
                    val bitmap = pm.getApplicationIcon(pkg)
                        .toBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
                    FileOutputStream(iconFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    generated++
                    XLog.d(TAG, "getIconFiles: generated pkg=$pkg")
                }
                // The path is recorded only after the file existed already or was written without
                // throwing.
                result[pkg] = iconFile.absolutePath
            } catch (e: PackageManager.NameNotFoundException) {
                // 应用已卸载：跳过。
                XLog.w(TAG, "getIconFiles: package not found, pkg=$pkg")
            } catch (e: Exception) {
                // Any other failure skips only this package, and the loop continues.
                XLog.w(TAG, "getIconFiles: load icon failed, pkg=$pkg", e)
            }
        }

        XLog.i(TAG, "getIconFiles: done, returned=${result.size}, generated=$generated")
        return result
    }

    /**
     * Suppresses the warning for the int-flag overload used below API 33; API 33 and later use the
     * ResolveInfoFlags overload.
     */
    @Suppress("DEPRECATION")
    private fun queryLauncherActivities(pm: PackageManager): List<ResolveInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            pm.queryIntentActivities(intent, 0)
        }
    }
}
