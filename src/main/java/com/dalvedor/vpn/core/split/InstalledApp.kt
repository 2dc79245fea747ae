package com.dalvedor.vpn.core.split

/**
 * 一个可启动应用的展示信息（已从 PackageManager 解析为平台无关的数据）。
 *
 * 注意：图标不在此处加载，而是由 [InstalledAppsProvider.getIconFiles] 批量生成并缓存到
 * 本地文件。
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    // 是否在“推荐列表”内——排序时置顶。
    val isRecommended: Boolean
)
