package com.garterix.stubs.vpn;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: one interface of the VPN tun device stand-in ({@link TunDevice}): what a
 * VpnService.Builder asked for and, once established, its local (AF_UNIX) socket pair. The app
 * gets one end as a ParcelFileDescriptor; the other end is the device side. The fd number is the
 * channel's real one, read through sun.nio.ch, so the JVM needs
 * {@code --add-opens java.base/sun.nio.ch=ALL-UNNAMED}.
 */
public final class Tun {

    private static final int ROUTES_SHOWN = 3;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public String session;
    public int mtu;
    public int fd = -1;
    public volatile boolean closed;
    SocketChannel appEnd;
    SocketChannel deviceEnd;
    private TunFileDescriptor appFd;

    /** Opens the socket pair and returns the app's end; IllegalStateException if it cannot. */
    ParcelFileDescriptor open() {
        try {
            Path path = Files.createTempFile("tun", ".sock");
            Files.delete(path);
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                deviceEnd = SocketChannel.open(address);
                appEnd = server.accept();
            } finally {
                Files.deleteIfExists(path);
            }
            Method fdVal = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal");
            fdVal.setAccessible(true);
            fd = (int) fdVal.invoke(appEnd);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            close();
            throw new IllegalStateException("tun stand-in: establish failed", e);
        }
        appFd = new TunFileDescriptor(this);
        return appFd;
    }

    /** Closes both ends and the app's fd, whichever side closes first; then does nothing. */
    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try (SocketChannel app = appEnd; SocketChannel device = deviceEnd) {
            // Only closing both ends; one that a failed open never opened is skipped.
        } catch (IOException ignored) {
            // Closing a socket has nothing to flush.
        }
        if (appFd != null) {
            appFd.closeBase();
        }
    }

    @Override
    public String toString() {
        return "tun fd=" + fd + " address=" + addresses + " routes=" + routes.size() + " "
                + routes.subList(0, Math.min(ROUTES_SHOWN, routes.size()))
                + " dns=" + dnsServers + " mtu=" + mtu + " session=" + session
                + " disallowed=" + disallowedApps + " closed=" + closed;
    }

    /** The tun fd handed to the app: getFd() is the channel's number, close() closes the pair. */
    private static final class TunFileDescriptor extends ParcelFileDescriptor {
        private final Tun tun;

        TunFileDescriptor(Tun tun) {
            // An invalid descriptor for the base class, so it never closes the channel's fd.
            super(new FileDescriptor());
            this.tun = tun;
        }

        @Override
        public int getFd() {
            return tun.fd;
        }

        @Override
        public void close() {
            tun.close();
        }

        /** The base class holds an invalid descriptor: closing it closes only its CloseGuard. */
        private void closeBase() {
            try {
                super.close();
            } catch (IOException ignored) {
                // Nothing was open to fail.
            }
        }
    }
}
