/*
 * Each static method passes its tag and message unchanged to the XLog method of the same name, t
 * included.
 */
package com.dalvedor.vpn.core.jni;

import com.dalvedor.base.util.XLog;

/**
 * 供 native 层调用的日志桥接类，转发到 XLog
 */
public class XLogBridge {

    public static void d(String tag, String msg) {
        XLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        XLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        XLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        XLog.e(tag, msg);
    }

    public static void t(String tag, String msg) {
        XLog.t(tag, msg);
    }
}
