package com.garterix.stubs.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the VPN tun device (what VpnService.Builder.establish gets from the system, and
 * VpnService.protect), as Robolectric shadows registered in robolectric.properties. Each builder
 * records its calls in a {@link Tun}; establish() opens that tun's socket pair and hands the app
 * its end. {@link #writeToTun} puts app traffic on the device side of the last tun, for the
 * engine stand-in to read: a byte stream, packet boundaries are not kept. protect() always
 * succeeds.
 *
 * Robolectric runs no resetter of shadows outside its own, so tests call {@link #reset()}.
 */
public final class TunDevice {

    /** Tuns by fd number (a closed one stays until its number is reused). */
    private static final Map<Integer, Tun> TUNS = new ConcurrentHashMap<>();
    private static volatile Tun last;

    private TunDevice() {
    }

    /** The app's end of the open tun with this fd number (the engine reads it), or null. */
    public static SocketChannel channel(int fd) {
        Tun tun = TUNS.get(fd);
        return tun != null && !tun.closed ? tun.appEnd : null;
    }

    /** The last established tun (the console prints it), or null before the first. */
    public static Tun lastTun() {
        return last;
    }

    /** Writes app traffic into the last established tun, where the engine reads it. */
    public static void writeToTun(byte[] data) throws IOException {
        Tun tun = last;
        if (tun == null || tun.closed) {
            throw new IOException("no open tun");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            tun.deviceEnd.write(buffer);
        }
    }

    /** Closes every tun and forgets them. */
    public static void reset() {
        for (Tun tun : TUNS.values()) {
            tun.close();
        }
        TUNS.clear();
        last = null;
    }

    /** VpnService.Builder: records each call and returns the real builder. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder realBuilder;
        private final Tun tun = new Tun();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            tun.addresses.add(address + "/" + prefixLength);
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            tun.routes.add(address + "/" + prefixLength);
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            tun.dnsServers.add(address);
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder setSession(String session) {
            tun.session = session;
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            tun.mtu = mtu;
            return realBuilder;
        }

        /** As on a device, a package that is not installed throws NameNotFoundException. */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName)
                throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            tun.disallowedApps.add(packageName);
            return realBuilder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            ParcelFileDescriptor fd = tun.open();
            TUNS.put(tun.fd, tun);
            last = tun;
            return fd;
        }
    }

    /** VpnService: protect() keeps a socket out of the tun, which always works here. */
    @Implements(VpnService.class)
    public static class ShadowTunService extends org.robolectric.shadows.ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            return true;
        }
    }
}
