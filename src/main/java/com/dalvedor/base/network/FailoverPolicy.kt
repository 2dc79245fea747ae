package com.dalvedor.base.network

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Responsible for the "is this request safe to replay against the next host?" decision.
 *
 * Canceled calls and interrupted (non-timeout) I/O are never replayed. Otherwise
 * replay is allowed only when one of:
 *  - The failure is a definite "this socket never reached the server" signal
 *    (UnknownHost / ConnectException / NoRouteToHost / connect-phase timeout / TLS handshake abort).
 *  - The HTTP method is GET or HEAD (idempotent).
 *
 * Everything else returns false because the previous host *may* have already processed
 * the request.
 *
 * Pure function, no dependencies on the rest of [HostFailover] — safe to call from any
 * thread.
 */
object FailoverPolicy {

    @JvmStatic
    fun canRetry(method: String, e: IOException, canceled: Boolean): Boolean {
        if (canceled) return false
        // SocketTimeoutException extends InterruptedIOException, so it is excluded here and judged
        // below. Any other interrupt is never replayed.
        if (e is InterruptedIOException && e !is SocketTimeoutException) return false
        if (failedBeforeSend(e)) return true
        // The comparison is case-sensitive, so "get" is not treated as idempotent.
        return method == "GET" || method == "HEAD"
    }

    /**
     * A timeout counts as before-send only when its message mentions "connect", e.g. "connect
     * timed out". A null message or a read timeout returns false.
     */
    @JvmStatic
    fun failedBeforeSend(e: IOException): Boolean = when (e) {
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        is SSLHandshakeException,
        is SSLPeerUnverifiedException -> true
        is SocketTimeoutException -> e.message?.contains("connect", ignoreCase = true) == true
        else -> false
    }
}
