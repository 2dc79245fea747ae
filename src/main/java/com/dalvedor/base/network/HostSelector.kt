package com.dalvedor.base.network

/**
 * 域名候选轮询。
 *
 * 持有一组等权重的备用主机（按配置顺序），维护「当前首选」并给出候选顺序：
 *  - **粘住能用的**：[current] 是上一次请求成功的域名，优先；候选顺序从它开始**绕一圈**。
 *    [current] 经 [Store] 持久化，重启后读入仍作首选。
 *  - **故障进冷却**：失败的域名进 [cooldownMs] 冷却，候选顺序里沉到末段（仍可被尝试）。
 *
 * [current] 改变（切换首选）时写穿 [Store]。
 * 纯逻辑（时钟 [clock]、持久化 [Store]、冷却均可注入），无 Android 依赖。线程安全。
 */
class HostSelector(
    /** 备用主机域名列表（非空；按配置顺序即绕圈顺序）。 */
    val hosts: List<String>,
    private val store: Store,
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** 持久化抽象；读写当前首选，由宿主注入实现。 */
    interface Store {
        fun load(): String?
        fun save(host: String)
    }

    init {
        require(hosts.isNotEmpty()) { "hosts is empty" }
    }

    /** 当前首选域名。初始：持久化值且仍在 [hosts] 内则用之，否则 [hosts] 第一个。 */
    @Volatile
    private var current: String = store.load()?.takeIf { it in hosts } ?: hosts.first()

    /** 每个域名最近一次失败时刻（毫秒）；不在其中的视为可达。 */
    private val failedAt = HashMap<String, Long>()

    /** 当前首选域名。 */
    fun current(): String = current

    /**
     * 按优先序返回候选：[current] 起绕一圈，未在冷却的在前、冷却中的垫底，
     * 两段内部均维持绕圈相对顺序。
     */
    @Synchronized
    fun candidates(): List<String> {
        // If current is not in hosts, indexOf gives -1 and the rotation starts at the first host.
        val start = hosts.indexOf(current).coerceAtLeast(0)
        // With hosts [a, b, c] and current b, the order is [b, c, a].
        val ordered = hosts.indices.map { hosts[(start + it) % hosts.size] }
        val now = clock()
        val (cooling, ok) = ordered.partition { host ->
            val t = failedAt[host]
            // Cooldown ends by time alone: a host that failed at 0 with cooldownMs 600000 cools
            // until 600000.
            t != null && now - t < cooldownMs
        }
        return ok + cooling
    }

    /**
     * [host] 请求成功。清其失败标记；若 [host] 非当前首选则切过去并写穿 [Store]，返回 `true`。
     */
    @Synchronized
    fun onSuccess(host: String): Boolean {
        failedAt.remove(host)
        if (host == current) return false
        current = host
        // The save runs under the lock, so writes to the Store are serialized.
        store.save(host)
        return true
    }

    /** [host] 请求失败：记失败时刻，冷却期内排候选末尾。 */
    @Synchronized
    fun onFailure(host: String) {
        failedAt[host] = clock()
    }

    companion object {
        /** 默认 10 分钟冷却。 */
        const val DEFAULT_COOLDOWN_MS: Long = 10L * 60 * 1000
    }
}
