package com.dalvedor.vpn.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalvedor.base.util.XLog

private const val TAG = "VPNHelper"

/**
 * 从 Activity 启动 / 停止 VPN，结果经 [GarteRixService] 的本地广播回调。
 *
 * 每次调用注册自己的接收器，收到结果广播后即注销，回调只触发一次。
 */
class VPNHelper(private val activity: Activity) {

    private val broadcastManager = LocalBroadcastManager.getInstance(activity.applicationContext)

    /**
     * 启动 [VPNStarterActivity]。连接成功回调 [onSuccess]；失败回调 [onError]（错误码，
     * 无则为 null；错误信息）。
     */
    fun startVPN(onSuccess: () -> Unit, onError: (String?, String?) -> Unit) {
        XLog.i(TAG, "startVPN: start")
        val filter = IntentFilter(GarteRixService.ACTION_VPN_CONNECTED)
        filter.addAction(GarteRixService.ACTION_VPN_CONNECT_FAILED)
        registerOnce(filter) { intent ->
            if (intent.action == GarteRixService.ACTION_VPN_CONNECTED) {
                XLog.i(TAG, "startVPN: connected")
                onSuccess()
            } else {
                // The code extra is absent for failures without a standardized code.
                val code = intent.getStringExtra(GarteRixService.EXTRA_ERROR_CODE)
                val message = intent.getStringExtra(GarteRixService.EXTRA_ERROR_MESSAGE)
                XLog.w(TAG, "startVPN: failed, code=$code, message=$message")
                onError(code, message)
            }
        }
        activity.startActivity(Intent(activity, VPNStarterActivity::class.java))
    }

    /**
     * 请求 [GarteRixService] 断开 VPN，收到停止广播后回调 [onStopped]。
     */
    fun stopVPN(onStopped: () -> Unit) {
        XLog.i(TAG, "stopVPN: start")
        registerOnce(IntentFilter(GarteRixService.ACTION_VPN_STOPPED)) {
            XLog.i(TAG, "stopVPN: stopped")
            onStopped()
        }
        activity.startService(
            Intent(activity, GarteRixService::class.java).setAction(GarteRixService.ACTION_VPN_DISCONNECT)
        )
    }

    /**
     * The receiver is registered before the start request is sent, so a result broadcast sent at
     * once is not missed. It unregisters itself on the first matching broadcast.
     */
    private fun registerOnce(filter: IntentFilter, onResult: (Intent) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcastManager.unregisterReceiver(this)
                onResult(intent)
            }
        }
        broadcastManager.registerReceiver(receiver, filter)
    }
}
