package com.dalvedor.base.network

/**
 * File-private, so it does not clash with the interceptor's own tag.
 */
private const val TAG = "HostFailover"

private const val PREFS_NAME = "host_failover"
