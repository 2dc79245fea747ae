/*
 * Holds a rule version, a changed flag and optional direct CIDR strings.
 */
package com.dalvedor.vpn.core.bean

data class SplitRules(
    var version: String? = null,
    var changed: Boolean = false,
    var directCidrs: List<String>? = null
)
