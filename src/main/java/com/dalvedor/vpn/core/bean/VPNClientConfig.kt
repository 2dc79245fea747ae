/*
 * Carries client addressing, proxy server, DNS, session and key settings as one serializable value
 * whose text form hides the secret fields.
 */
package com.dalvedor.vpn.core.bean

import java.io.Serializable

data class VPNClientConfig(
    var ip: String,
    var proxyIP: String,
    var encryptKey: String,
    var encryptIV: String,
    var proxyServerIP: String = "",
    var proxyServerPort: Int = 0,
    var proxyServerProtocol: Int = 0,
    var dnsServer: String? = null,
    var prefixLength: Int = 0,
    var sessionId: String? = null,
    var sessionKey: String? = null,
) : Serializable {

    /**
     * Lists every field but prints the key, IV and session key only through mask, so logs show
     * whether each is set without its value.
     */
    override fun toString(): String =
        "VPNClientConfig(" +
                "ip=$ip, " +
                "proxyIP=$proxyIP, " +
                "proxyServerIP=$proxyServerIP, " +
                "proxyServerPort=$proxyServerPort, " +
                "proxyServerProtocol=$proxyServerProtocol, " +
                "dnsServer=$dnsServer, " +
                "prefixLength=$prefixLength, " +
                "sessionId=$sessionId, " +
                "encryptKey=${mask(encryptKey)}, " +
                "encryptIV=${mask(encryptIV)}, " +
                "sessionKey=${mask(sessionKey)})"

    /**
     * Null and empty both give "<empty>"; any other value gives "<set>", never its characters.
     */
    private fun mask(secret: String?): String =
        if (secret.isNullOrEmpty()) "<empty>" else "<set>"
}
