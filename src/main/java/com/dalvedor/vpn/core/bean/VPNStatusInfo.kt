/*
 * Serializable sent and received byte totals and speeds, all defaulting to zero.
 */
package com.dalvedor.vpn.core.bean

import java.io.Serializable

data class VPNStatusInfo(
    var totalBytesSent: Long = 0,
    var totalBytesReceived: Long = 0,
    var sendSpeed: Long = 0,
    var recvSpeed: Long = 0
) : Serializable
