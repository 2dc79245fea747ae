/*
 * Tracks the device's address on the active network, skipping loopback and link-local addresses,
 * and reports changes to one listener. startMonitoring records the starting address and registers
 * a default-network callback. Availability, capability and link-property events re-read the
 * address and notify only when a non-null result differs from the stored one. Loss of the network
 * clears the stored address and reports null as the new value. stopMonitoring unregisters the
 * callback, and the listener runs on whatever thread ConnectivityManager delivers callbacks on.
 */
package com.dalvedor.vpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.dalvedor.base.util.XLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    
    /**
     * Holds the application context, so the monitor does not keep the caller's context alive.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkCallback networkCallback;
    /**
     * The last reported address; it is null before startMonitoring and after a network loss.
     */
    private String currentIpAddress;
    private OnIpChangeListener ipChangeListener;
    
    public interface OnIpChangeListener {
        void onIpChanged(String oldIp, String newIp);
    }
    
    public NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public void setOnIpChangeListener(OnIpChangeListener listener) {
        this.ipChangeListener = listener;
    }
    
    public void startMonitoring() {
        if (connectivityManager == null) {
            XLog.e(TAG, "ConnectivityManager is null");
            return;
        }
        
        // The starting address is recorded before registering, so the first availability event for
        // an unchanged network does not notify.
        currentIpAddress = getCurrentIpAddress();
        XLog.d(TAG, "Current IP address: " + currentIpAddress);
        
        new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        
        networkCallback = new NetworkCallback();
        
        // Follows whichever network the system currently uses as its default, switching when that
        // default changes.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        
        XLog.d(TAG, "Network monitoring started");
    }
    
    public void stopMonitoring() {
        // The callback is nulled after unregistering, so a second stop does nothing.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                XLog.d(TAG, "Network monitoring stopped");
            } catch (Exception e) {
                XLog.e(TAG, "Error unregistering network callback", e);
            }
            networkCallback = null;
        }
    }
    
    /**
     * Returns the first address, in LinkProperties order, that passes the filters; it may be IPv4
     * or IPv6, and null means no active network, no usable address or an error.
     */
    public String getCurrentIpAddress() {
        if (connectivityManager == null) {
            return null;
        }
        
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (address != null && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            String hostAddress = address.getHostAddress();
                            if (hostAddress != null && !hostAddress.isEmpty()) {
                                return hostAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e(TAG, "Error getting current IP address", e);
        }
        
        return null;
    }
    
    private String getIpAddressLegacy() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null && !hostAddress.isEmpty() && !hostAddress.contains(":")) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e(TAG, "Error getting IP address (legacy)", e);
        }
        return null;
    }
    
    private void checkIpChange() {
        String newIp = getCurrentIpAddress();
        if (newIp != null && !newIp.equals(currentIpAddress)) {
            String oldIp = currentIpAddress;
            currentIpAddress = newIp;
            XLog.d(TAG, "IP address changed from " + oldIp + " to " + newIp);
            if (ipChangeListener != null) {
                ipChangeListener.onIpChanged(oldIp, newIp);
            }
        }
    }
    
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            XLog.d(TAG, "Network available");
            checkIpChange();
        }
        
        @Override
        public void onLost(Network network) {
            XLog.d(TAG, "Network lost");
            // The listener is told only if an address was known, with null as the new value.
            String oldIp = currentIpAddress;
            currentIpAddress = null;
            if (ipChangeListener != null && oldIp != null) {
                ipChangeListener.onIpChanged(oldIp, null);
            }
        }
        
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            XLog.d(TAG, "Network capabilities changed");
            // Capability changes often leave the address unchanged, in which case checkIpChange
            // sends no notification.
            checkIpChange();
        }
        
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            XLog.d(TAG, "Link properties changed");
            checkIpChange();
        }
    }
}
