package com.dalvedor.vpn.core.split

/**
 * 推荐排除出 VPN 的应用：支付、银行、购物、本地生活等直连即可使用的常用应用。
 *
 * [InstalledAppsProvider] 据此标记推荐应用，并按本列表的顺序置顶。
 */
object RecommendedApps {

    /** 顺序即置顶顺序。 */
    private val PACKAGES = listOf(
        "com.eg.android.AlipayGphone", // 支付宝
        "com.tencent.mm", // 微信
        "com.unionpay", // 云闪付
        "cmb.pb", // 招商银行
        "com.icbc", // 中国工商银行
        "com.taobao.taobao", // 淘宝
        "com.jingdong.app.mall", // 京东
        "com.xunmeng.pinduoduo", // 拼多多
        "com.sankuai.meituan", // 美团
        "me.ele", // 饿了么
        "com.sdu.didi.psnger", // 滴滴出行
        "com.autonavi.minimap", // 高德地图
        "ctrip.android.view", // 携程旅行
        "com.ss.android.ugc.aweme", // 抖音
    )

    /** 推荐的包名列表（有序）。 */
    @JvmStatic
    fun getPackages(): List<String> = PACKAGES
}
