/*
 * Keeps one cached snapshot of the "all apps through VPN" switch and the excluded package set,
 * backed by a private SharedPreferences file. Every read goes through load, which returns the
 * cached snapshot or reads prefs once under a lock. save replaces the snapshot and queues the
 * prefs write under the same lock, then compares the effective set and switch before and after the
 * write. The effective set is empty whenever the switch is on.
 */
package com.dalvedor.vpn.core.split

import android.content.Context
import android.content.SharedPreferences
import com.dalvedor.base.util.XLog

private const val TAG = "ExcludedAppsManager"

/**
 * 排除出 VPN 的（按包名）应用列表管理器。
 *
 * 存储同时记录“全部应用走 VPN”开关与排除列表。当开关开启时，[getEffectiveExcludedPackages]
 * 返回空集合，即所有应用都经由 VPN 隧道。
 *
 * 存储抽象为一份 [Settings] 快照，配合内存缓存使读取无磁盘 IO。写入缓存与 prefs 在
 * [synchronized] 内完成。
 *
 * - 写入：[save] 在持久化且刷新缓存后，返回“有效排除集合或开关是否变化”。
 * - 读取：[getEffectiveExcludedPackages]/[isAllThroughVpn] 走缓存；缓存未命中时由
 *   双重检查锁加载并缓存，并发首读也不会重复加载。
 */
object ExcludedAppsManager {

    private const val PREFS_NAME = "com.dalvedor.vpn.core.split"
    private const val KEY_EXCLUDED_PACKAGES = "excluded_packages"
    private const val KEY_ALL_THROUGH_VPN = "all_through_vpn"

    /** 配置快照：全部走 VPN 开关 + 排除包名集合（不可变，便于缓存）。 */
    private class Settings(
        val allThroughVpn: Boolean,
        val excluded: Set<String>
    )

    /**
     * Volatile so that a snapshot published inside the lock is visible to the unlocked first check
     * in load; it stays null until the first load or save.
     */
    @Volatile
    private var cache: Settings? = null

    /**
     * 获取已保存的“排除出 VPN”包名集合（与开关状态无关，即便开关开启也返回原集合）。
     */
    @JvmStatic
    fun getExcludedPackages(context: Context): Set<String> {
        return load(context).excluded
    }

    /** “全部应用走 VPN”开关是否开启。 */
    @JvmStatic
    fun isAllThroughVpn(context: Context): Boolean {
        return load(context).allThroughVpn
    }

    /**
     * 生效的排除集合：开关开启时为空（即所有应用都经由 VPN 隧道），否则为配置的排除集合。
     */
    @JvmStatic
    fun getEffectiveExcludedPackages(context: Context): Set<String> {
        val settings = load(context)
        // For example, switch on with excluded {a} returns an empty set, while switch off returns
        // {a}.
        if (settings.allThroughVpn) {
            return emptySet()
        }
        return settings.excluded
    }

    /**
     * 保存“全部应用走 VPN”开关与排除列表，并刷新缓存。
     *
     * @return 本次保存是否改变了“生效的排除集合”或开关状态。
     */
    @JvmStatic
    fun save(context: Context, allThroughVpn: Boolean, packages: Set<String>): Boolean {
        // The old values are read before the lock; if nothing is cached yet, this call loads prefs
        // first.
        val oldEffective = getEffectiveExcludedPackages(context)
        val oldAllThrough = isAllThroughVpn(context)
        // toSet builds a new set, so later changes to a mutable set passed in by the caller do not
        // reach the cache.
        val newSettings = Settings(allThroughVpn, packages.toSet())
        synchronized(this) {
            // The cache is replaced before apply, so readers see the new value at once, even
            // though apply writes to disk asynchronously.
            cache = newSettings
            prefs(context).edit()
                .putBoolean(KEY_ALL_THROUGH_VPN, allThroughVpn)
                .putStringSet(KEY_EXCLUDED_PACKAGES, newSettings.excluded)
                .apply()
        }
        val newEffective = getEffectiveExcludedPackages(context)
        // The switch is compared separately: turning it on while the excluded set is empty leaves
        // the effective set empty both before and after, yet this returns true.
        val effectiveChanged = oldEffective != newEffective || oldAllThrough != allThroughVpn
        XLog.i(
            TAG,
            "save: done, allThroughVpn=$allThroughVpn, count=${newSettings.excluded.size}, " +
                "effectiveChanged=$effectiveChanged, packages=${newSettings.excluded}"
        )
        return effectiveChanged
    }

    /** 双重检查锁：缓存命中 -> 锁内再查 -> 读 prefs 并缓存。 */
    private fun load(context: Context): Settings {
        // Fast path without taking the lock.
        cache?.let { return it }
        synchronized(this) {
            // Re-check under the lock, because another thread may have loaded or saved while this
            // one waited.
            cache?.let { return it }
            val prefs = prefs(context)
            // A missing key yields an empty set; a stored set is copied into a new set.
            val excluded = prefs.getStringSet(KEY_EXCLUDED_PACKAGES, null)?.toSet() ?: emptySet()
            val settings = Settings(
                allThroughVpn = prefs.getBoolean(KEY_ALL_THROUGH_VPN, false),
                excluded = excluded
            )
            XLog.i(TAG, "load: from prefs, allThroughVpn=${settings.allThroughVpn}, count=${excluded.size}")
            cache = settings
            return settings
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
