package com.garterix;

import static org.junit.Assert.assertTrue;

import com.garterix.stubs.Console;
import com.garterix.stubs.vpn.Tun;
import com.garterix.stubs.vpn.TunDevice;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;

/** Boots the app with the console's host for each test and leaves the app's singletons clean. */
public abstract class HostTest {
    protected Console.Host host;

    @Before
    public void boot() throws Exception {
        host = Console.Host.boot(System.out);
    }

    @After
    public void shutDown() throws Exception {
        Tun tun = TunDevice.lastTun();
        if (tun != null && !tun.closed) {
            exec("VPNModule.stopVPN");
        }
        exec("UserModule.clearUserInfo");
        exec("SplitTunnelModule.saveSettings false []");
        host.close();
    }

    protected String exec(String line) throws Exception {
        return host.exec(line);
    }

    /** A bridge call with its arguments written as JSON. */
    protected String call(String method, Object... args) throws Exception {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) {
            line.append(' ').append(new Gson().toJson(arg));
        }
        return exec(line.toString());
    }

    /** The value that the printed text resolved with. */
    protected static JsonElement resolved(String printed) {
        for (String line : printed.split("\n")) {
            if (line.startsWith("resolve ")) {
                return JsonParser.parseString(line.substring(8));
            }
        }
        throw new AssertionError("not resolved: " + printed);
    }

    /** The data of a NetworkModule call answered by the API server's echo. */
    protected static JsonObject echo(String printed) {
        return JsonParser.parseString(resolved(printed).getAsString()).getAsJsonObject().getAsJsonObject("data");
    }

    protected void connect() throws Exception {
        call("UserModule.setUserInfo", 7, "tok", "a@b.c");
        String printed = exec("VPNModule.startVPN");
        if (printed.contains("screen android.net.vpn.action.CONSENT")) {
            printed = exec("reply ok");
        }
        assertTrue(printed, printed.contains("resolve true"));
    }

    /** Everything written to the .log files so far. */
    protected static String logText() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File file : new File(System.getProperty("LOG_DIR")).listFiles((dir, name) -> name.endsWith(".log"))) {
            text.append(Files.readString(file.toPath()));
        }
        return text.toString();
    }
}
