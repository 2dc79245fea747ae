package com.dalvedor.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalvedor.vpn.core.bean.VPNClientConfig
import com.garterix.stubs.vpn.TunDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarteRixServiceTest {

    @Test
    fun connectRejectsMissingDnsAndPrefixOutside16To30BeforeAnyTun() {
        TunDevice.reset()
        val app = RuntimeEnvironment.getApplication()
        val messages = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                messages += intent.getStringExtra(GarteRixService.EXTRA_ERROR_MESSAGE)
            }
        }, IntentFilter(GarteRixService.ACTION_VPN_CONNECT_FAILED))
        for ((dns, prefix) in listOf(" " to 24, "10.8.0.1" to 15, "10.8.0.1" to 31)) {
            val config = VPNClientConfig("127.0.0.1", "10.8.0.2", "k", "iv", "127.0.0.1", 1, 0, dns, prefix, "s", "sk")
            val intent = Intent(GarteRixService.ACTION_VPN_CONNECT).putExtra("vpn_config", config)
            Robolectric.buildService(GarteRixService::class.java, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Invalid VPN config: dnsServer missing", "Invalid VPN config: prefixLength=15",
            "Invalid VPN config: prefixLength=31"), messages)
        assertNull(TunDevice.lastTun())
    }
}
