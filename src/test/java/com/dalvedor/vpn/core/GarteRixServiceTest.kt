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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarteRixServiceTest {

    @Test
    fun connectRejectsMissingDnsAndPrefixOutside16To30BeforeAnyTunAndStops() {
        TunDevice.reset()
        val app = RuntimeEnvironment.getApplication()
        val messages = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                messages += intent.getStringExtra(GarteRixService.EXTRA_ERROR_MESSAGE)
            }
        }, IntentFilter(GarteRixService.ACTION_VPN_CONNECT_FAILED))
        for ((dns, prefix) in listOf(" " to 24, "10.8.0.1" to 15, "10.8.0.1" to 31)) {
            val service = Robolectric.buildService(GarteRixService::class.java, start(dns, prefix)).create().startCommand(0, 1).get()
            // No connecting notification is left in the foreground.
            assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Invalid VPN config: dnsServer missing", "Invalid VPN config: prefixLength=15",
            "Invalid VPN config: prefixLength=31"), messages)
        assertNull(TunDevice.lastTun())
        // As on a reconnect, a service whose tun is up gets a new config: a rejected one closes that tun.
        val service = Robolectric.buildService(GarteRixService::class.java, start("10.8.0.1", 24)).create().startCommand(0, 1).get()
        service.vpnClientConfig = config("10.8.0.1", 8)
        service.connectVpn()
        assertTrue(TunDevice.lastTun()!!.closed)
    }

    private fun config(dns: String, prefix: Int) =
        VPNClientConfig("127.0.0.1", "10.8.0.2", "k", "iv", "127.0.0.1", 1, 0, dns, prefix, "s", "sk")

    private fun start(dns: String, prefix: Int): Intent {
        return Intent(GarteRixService.ACTION_VPN_CONNECT).putExtra("vpn_config", config(dns, prefix))
    }
}
