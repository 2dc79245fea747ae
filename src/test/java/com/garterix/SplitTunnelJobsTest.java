/*
 * Runs split tunnelling through the console host. It covers listing installed apps and their
 * icons, and saving exclusions while connected so the tun is rebuilt. It also checks the
 * direct-route rules being cached and routed around on connect.
 */
package com.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvedor.vpn.core.split.SplitRoutesManager;
import com.garterix.stubs.vpn.Tun;
import com.garterix.stubs.vpn.TunDevice;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelJobsTest extends HostTest {

    @Test
    public void job11_appsIconsSettingsAndTunRebuild() throws Exception {
        exec("install org.example.zed Zed");
        exec("install com.tencent.mm WeChat");
        exec("install org.example.abc Abc");
        List<String> apps = resolved(exec("SplitTunnelModule.getInstalledApps")).getAsJsonArray().asList().stream()
                .map(app -> app.getAsJsonObject().get("packageName").getAsString()).collect(Collectors.toList());
        // The apps are expected in package-name order, not install or label order, and without the
        // app's own package.
        assertEquals(List.of("com.tencent.mm", "org.example.abc", "org.example.zed"), apps);
        JsonElement icon = resolved(call("SplitTunnelModule.getAppIcons", List.of("com.tencent.mm")));
        // Icons come back as file URIs of images 96 pixels wide.
        assertEquals(96, ImageIO.read(new File(URI.create(icon.getAsJsonObject().get("com.tencent.mm").getAsString()))).getWidth());
        assertEquals(JsonParser.parseString("{\"allThroughVpn\":false,\"excludedApps\":[]}"), resolved(exec("SplitTunnelModule.getSettings")));
        connect();
        Tun first = TunDevice.lastTun();
        assertTrue(call("SplitTunnelModule.saveSettings", false, List.of("com.tencent.mm")).contains("resolve true"));
        // The tun is replaced after the save resolves, so host time is advanced before the old one
        // is checked.
        exec("wait 2");
        assertTrue(first.closed);
        // The new tun disallows the app itself plus the excluded package.
        assertEquals(List.of("com.garterix", "com.tencent.mm"), TunDevice.lastTun().disallowedApps);
    }

    @Test
    public void job12_rulesAreCachedAndRoutedAroundExceptTheOwnSubnet() throws Exception {
        // The rules cache is read once per process; a new test process starts with none.
        Field loaded = SplitRoutesManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        connect();
        // The cache holds the version on its first line, then one CIDR per line.
        assertEquals("1\n1.1.1.0/24\n8.8.8.0/24\n9.9.9.0/24\n114.114.114.0/24",
                Files.readString(new File(host.app.getFilesDir(), "split_rules.txt").toPath()));
        List<String> routes = TunDevice.lastTun().routes;
        assertTrue(routes.containsAll(List.of("10.8.0.0/24", "1.1.0.0/24", "1.1.2.0/23", "11.0.0.0/8")));
        assertFalse(routes.stream().anyMatch(route -> route.startsWith("1.1.1.") || route.startsWith("192.168.")));
    }
}
