package com.dalvedor.vpn.core.user

import java.io.Serializable

/**
 * 用户信息实体
 */
data class UserInfo(
    val userId: Long,
    val token: String,
    val email: String? = null
) : Serializable
