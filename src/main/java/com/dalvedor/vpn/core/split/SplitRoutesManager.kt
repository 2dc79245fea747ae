/*
 * Keeps a memory-and-disk cache of direct-connect IPv4 CIDR ranges, refreshes it from the server
 * by version, and turns it into the routes a VPN TUN should capture. refreshBlocking reads the
 * cache through load, sends the cached version, and writes a new list through save only when the
 * server reports a change. vpnRoutes joins the LAN ranges with the cached ranges when IP splitting
 * applies, cuts the TUN's own subnet out of them, and returns every other address as CIDR blocks.
 * load and save share the cache and loaded fields and only change them while holding the object's
 * lock.
 */
package com.dalvedor.vpn.core.split

import android.content.Context
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.api.VPNServiceApi
import com.dalvedor.vpn.core.bean.BaseRespBean
import com.dalvedor.vpn.core.bean.SplitRules
import retrofit2.adapter.rxjava2.RetrofitManager
import java.io.File

private const val TAG = "SplitRoutesManager"

/**
 * 国内直连分流：按本地缓存的直连 CIDR 规则生成 VPN TUN 路由。
 *
 * - 分流（splitByIp = true）：LAN 段 + 拉取的直连 CIDR 段不进 TUN，其余走 VPN。
 * - 全流量：仅 LAN 段直连，其余一律（含国内）走 VPN。
 *
 * 版本 + CIDR 列表落本地缓存，请求带缓存版本 v，无变化时直接续用缓存；
 * 有变化时服务端返回全量新列表覆盖。
 *
 * 注意：[refreshBlocking] 同步阻塞，必须在非主线程调用。
 */
object SplitRoutesManager {

    private const val CACHE_FILE = "split_rules.txt"
    /**
     * This is 2^32, one past the highest IPv4 address 0xFFFFFFFF; complement uses it to tell
     * whether a tail range is left after the last excluded interval.
     */
    private const val FULL = 1L shl 32
    // 服务端 BaseRespBean.statusCode 的"成功"值。
    private const val STATUS_OK = 200

    /** 缓存的规则版本（v）+ 直连 CIDR 列表（cidrs）。 */
    private class Rules(val version: String, val directCidrs: List<String>)

    /**
     * Volatile so that load's unlocked fast path sees the value stored under the lock.
     */
    @Volatile
    private var cache: Rules? = null

    /**
     * Set true only after cache is assigned, in both load and save, so a reader that sees true
     * also sees the final cache, which may be null.
     */
    @Volatile
    private var loaded = false

    /**
     * 始终直连的 LAN CIDR（不受 splitByIp 开关影响）。
     */
    private val LAN_CIDRS = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "224.0.0.0/4"
    )

    /**
     * 同步拉取/刷新缓存 split 规则：带缓存版本 v 作参数。
     *
     * - 返回 changed=false → 直接续用本地缓存。
     * - 返回 changed=true → 用新 v + 全量直连 CIDR 列表覆盖本地缓存。
     *
     * 同步阻塞接口即用 blockingFirst()。
     * 失败（网络异常 / statusCode 异常）不抛出、不清缓存，尽量保证 connect 不被阻断。
     * 必须在非主线程调用。
     */
    @JvmStatic
    fun refreshBlocking(context: Context) {
        // After the first call this returns the in-memory copy without touching the file; the
        // version is null when there is no cache.
        val current = load(context)
        val cachedVersion = current?.version
        XLog.i(TAG, "refreshBlocking: start, cachedVersion=$cachedVersion")
        try {
            val api = RetrofitManager.create(VPNServiceApi::class.java)
            // blockingFirst waits for the first emission; network and parse errors are thrown here
            // and handled by the catch below.
            val resp = api.getSplitRules(cachedVersion).blockingFirst()
            val rules = resp?.data

            // The version must be non-empty because it becomes the first line of the cache file,
            // and load drops blank lines, so an empty version would turn the first CIDR into the
            // version.
            if (resp?.statusCode != STATUS_OK || rules == null || rules.version.isNullOrEmpty()) {
                XLog.w(TAG, "refreshBlocking: bad response, statusCode=" + resp?.statusCode + ", keep cache")
                return
            }

            if (!rules.changed) {
                // 版本未变，直接续用本地缓存，不做任何更新。
                XLog.i(TAG, "refreshBlocking: done, unchanged, version=" + rules.version)
                return
            }

            // 过滤无法解析的非法 CIDR。
            val normalized =
                (rules.directCidrs ?: emptyList()).filter { parseCidr(it) != null }
            // The !! cannot fail here, since the check above returned on a null or empty version.
            val fresh =
                Rules(rules.version!!, normalized)
            // save updates the memory cache even when the file write fails, so later vpnRoutes
            // calls in this process use the new list.
            save(context, fresh)
            XLog.i(TAG, "refreshBlocking: done, updated, version=" + rules.version + ", cidrs=" + normalized.size)
        } catch (e: Exception) {
            // 网络失败/解析失败 → 沿用本地缓存，不中断 connect
            XLog.w(TAG, "refreshBlocking: failed, keep cache, cachedVersion=$cachedVersion", e)
        }
    }

    /**
     * 返回 VPN TUN 的 (ip, prefixLength) 路由集合。
     *
     * - 未开"所有 APP 走 VPN"且缓存有直连段（splitByIp=true）：直连 = LAN ∪ 缓存的直连段。
     * - 否则：直连仅 LAN（全流量）。
     *
     * 实现：从直连段中先扣除虚拟网卡自身地址 [vpnAddress]/[vpnPrefix] 所在网段，
     * 再对全 32 位空间求补集，即得"VPN 应接管的 (ip, prefix)"。
     */
    @JvmStatic
    fun vpnRoutes(context: Context, vpnAddress: String, vpnPrefix: Int): List<Pair<String, Int>> {
        val rules = load(context)
        // 开了"所有 APP 走 VPN"即全流量，忽略直连段。
        val allThroughVpn = ExcludedAppsManager.isAllThroughVpn(context)
        // 仅"关开关 且 有直连段"才按 IP 分流，其余走全流量。
        val splitByIp = !allThroughVpn && rules != null && rules.directCidrs.isNotEmpty()

        val direct = ArrayList<String>()
        direct.addAll(LAN_CIDRS)
        if (splitByIp && rules != null) {
            direct.addAll(rules.directCidrs)
        }

        val routes = complement(direct, parseCidr("$vpnAddress/$vpnPrefix"))
        XLog.i(
            TAG, "vpnRoutes: allThroughVpn=" + allThroughVpn + ", splitByIp=" + splitByIp +
                ", version=" + (rules?.version) + ", direct=" + direct.size +
                ", vpnRoutes=" + routes.size
        )
        return routes
    }

    // ---------------- 本地缓存读写 ----------------

    private fun load(context: Context): Rules? {
        if (loaded) {
            return cache
        }
        synchronized(this) {
            if (!loaded) {
                val file = File(
                    context.applicationContext.filesDir,
                    CACHE_FILE
                )
                cache = try {
                    if (file.exists()) {
                        // Lines are trimmed and blank lines dropped; the first line is the version
                        // and the rest are CIDRs, which are not re-validated here, and complement
                        // skips any it cannot parse.
                        val lines =
                            file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
                        if (lines.isNotEmpty()) {
                            Rules(lines.first(), lines.drop(1))
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // 缓存读失败按无缓存处理，不影响 connect
                    XLog.w(TAG, "load: read cache failed, ignore", e)
                    null
                }
                // Set even after a failed read, so the file is not read again; only save changes
                // the cache afterwards.
                loaded = true
                XLog.i(
                    TAG,
                    "load: from file, version=" + cache?.version + ", cidrs=" + (cache?.directCidrs?.size ?: 0)
                )
            }
        }
        return cache
    }

    private fun save(context: Context, rules: Rules) {
        synchronized(this) {
            val dir = context.applicationContext.filesDir
            // The list is written to a temporary file and then renamed over the real one.
            val tmp = File(dir, "$CACHE_FILE.tmp")
            try {
                val content = StringBuilder(rules.version)
                for (cidr in rules.directCidrs) {
                    content.append('\n').append(cidr)
                }
                tmp.writeText(content.toString())
                // 原子替换，避免半写状态
                if (!tmp.renameTo(File(dir, CACHE_FILE))) {
                    XLog.w(TAG, "save: rename cache file failed")
                }
            } catch (e: Exception) {
                XLog.w(TAG, "save: write cache failed, memory only", e)
            }
            // 内存缓存照常更新（失败时本次仍能用）
            cache = rules
            loaded = true
        }
    }

    // ---------------- CIDR / IPv4 辅助 ----------------

    /** 解析 "a.b.c.d/p" → longArrayOf(startIp, endIp)；非法返回 null。 */
    private fun parseCidr(spec: String): LongArray? {
        val slash = spec.trim().split("/")
        if (slash.size != 2) {
            return null
        }
        val prefix = slash[1].toIntOrNull() ?: return null
        if (prefix !in 0..32) return null
        val parts = slash[0].split(".")
        if (parts.size != 4) return null
        var ip = 0L
        for (p in parts) {
            val v = p.toIntOrNull() ?: return null
            if (v !in 0..255) return null
            ip = (ip shl 8) or v.toLong()
        }
        val span = 1L shl (32 - prefix)
        val mask = (span - 1L).inv() and 0xFFFFFFFFL
        val start = ip and mask
        return longArrayOf(start, start + span - 1L)
    }

    /** 直连段扣除 TUN 自身地址段后对全 32 位空间求补集，拆分为 (ip, prefix) 列表。 */
    private fun complement(directCidrs: List<String>, keep: LongArray?): List<Pair<String, Int>> {
        val exclude = ArrayList<LongArray>()
        for (c in directCidrs) {
            val r = parseCidr(c)
            if (r != null) exclude.add(r)
        }
        // 先从直连段中减去 VPN 自身地址网段，再参与补集
        val extra = ArrayList<LongArray>()
        // Each direct range becomes zero, one or two pieces after the cut.
        for (r in exclude) {
            if (keep == null) {
                extra.add(r)
            } else {
                extra.addAll(subtract(r, keep))
            }
        }
        // 区间排序 + 合并
        val merged = extra.sortedBy { it[0] }
        val complement = ArrayList<Pair<String, Int>>()
        // cursor is the first address not yet covered by a direct range or emitted as a route.
        var cursor = 0L
        for (r in merged) {
            val s = r[0]
            val e = r[1]
            if (s > cursor) {
                addRange(complement, cursor, s - 1L)
            }
            if (e + 1L > cursor) {
                cursor = e + 1L
            }
        }
        if (cursor < FULL) {
            addRange(complement, cursor, 0xFFFFFFFFL)
        }
        return complement
    }

    private fun subtract(r: LongArray, cut: LongArray): List<LongArray> {
        val s = r[0]
        val e = r[1]
        val cs = cut[0]
        val ce = cut[1]
        // No overlap keeps the range as it is; a range inside the cut returns an empty list.
        if (e < cs || s > ce) return listOf(r)
        val res = ArrayList<LongArray>(2)
        if (s < cs) res.add(longArrayOf(s, cs - 1L))
        if (e > ce) res.add(longArrayOf(ce + 1L, e))
        return res
    }

    private fun addRange(out: MutableList<Pair<String, Int>>, from: Long, to: Long) {
        var cur = from
        while (cur <= to) {
            // 贪心：取以 cur 为起点、按 cur 对齐且不超出 to 的最大块
            var prefix = if (cur == 0L) 0 else 32 - cur.countTrailingZeroBits()
            // This always ends, because prefix 32 covers one address and cur is at most to.
            while (true) {
                val span = (1L shl (32 - prefix))
                if (cur + span - 1 <= to) break
                prefix++
            }
            out.add(Pair(formatIp(cur), prefix))
            cur += 1L shl (32 - prefix)
        }
    }

    /**
     * Prints the four octets, highest byte first.
     */
    private fun formatIp(v: Long): String {
        return (v shr 24 and 0xFF).toString() + "." + (v shr 16 and 0xFF) + "." + (v shr 8 and 0xFF) +
            "." + (v and 0xFF)
    }
}
