/*
 * Drives NetworkModule and UserModule through the console against the host's API server. Its echo
 * endpoint replies with the request's method, query, headers and body, which echo() unwraps. The
 * tests cover plain requests and their failures, file upload and image download, the common
 * headers, host failover and the stored user.
 */
package com.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvedor.base.network.HostFailover;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest extends HostTest {
    /**
     * The path is relative to the working directory the tests run in. The file's length is the
     * size that the upload and the download must report.
     */
    private static final File LOGO = new File("examples/files/logo.png");

    @Test
    public void job13_requestUploadAndDownloadImage() throws Exception {
        // The arguments are path, method, headers as JSON text and body as JSON text.
        JsonObject post = echo(call("NetworkModule.request", "/api/echo?a=1", "POST", "{\"x-dalvedor-h\":\"v\"}", "{\"n\":5,\"s\":\"t\"}"));
        assertEquals("POST", post.get("method").getAsString());
        assertEquals("1", post.getAsJsonObject("query").get("a").getAsString());
        assertEquals("v", post.getAsJsonObject("headers").get("x-dalvedor-h").getAsString());
        // Body values reach the server as strings, so the number 5 comes back as "5".
        assertEquals(JsonParser.parseString("{\"n\":\"5\",\"s\":\"t\"}"), post.get("body"));
        // A path without a leading slash and a lower-case method are both accepted.
        assertEquals("GET", echo(call("NetworkModule.request", "api/echo", "get", null, null)).get("method").getAsString());
        assertTrue(call("NetworkModule.request", "/api/echo", "PUT", null, null).contains("reject UNSUPPORTED_METHOD"));
        // An absolute URL to port 1 on loopback is refused the connection. The call still
        // resolves, with statusCode 0 and the exception named in message.
        JsonObject failed = JsonParser.parseString(resolved(call("NetworkModule.request", "http://127.0.0.1:1/", "GET", null, null)).getAsString()).getAsJsonObject();
        assertEquals(0, failed.get("statusCode").getAsInt());
        assertTrue(failed.get("message").getAsString().contains("ConnectException"));
        JsonObject part = echo(call("NetworkModule.uploadFile", "/api/up", LOGO.getPath(), "file", "image/png")).getAsJsonArray("parts").get(0).getAsJsonObject();
        assertEquals("file logo.png " + LOGO.length(), part.get("name").getAsString() + " " + part.get("fileName").getAsString() + " " + part.get("size"));
        assertTrue(call("NetworkModule.uploadFile", "/api/up", "/no/such.png", "file", "image/png").contains("reject FILE_NOT_FOUND"));
        assertEquals(LOGO.length(), new File(resolved(call("NetworkModule.downloadImage", "/files/logo.png")).getAsString()).length());
        assertTrue(call("NetworkModule.downloadImage", "/files/none.png").contains("reject DOWNLOAD_ERROR"));
    }

    @Test
    public void job14_commonHeadersNoBodyLogAndHostFailover() throws Exception {
        // The client acts on the no-body-log header and must not forward it, as checked below.
        JsonObject headers = echo(call("NetworkModule.request", "/api/echo", "GET", "{\"x-dalvedor-no-body-log\":\"1\"}", null)).getAsJsonObject("headers");
        JsonObject device = JsonParser.parseString(headers.get("x-dalvedor-deviceinfo").getAsString()).getAsJsonObject();
        assertEquals(10, device.get("versionCode").getAsInt());
        assertFalse(headers.get("x-dalvedor-deviceid").getAsString().isEmpty());
        assertEquals("{\"language\":\"en\"}", headers.get("x-dalvedor-appinfo").getAsString());
        assertFalse(headers.has("x-dalvedor-no-body-log"));
        // 127.0.0.2 is loopback with nothing listening: the request fails over to 127.0.0.1, which sticks.
        HostFailover.configure("test", List.of("127.0.0.2", "127.0.0.1"), List.of());
        // It uses the same port as the working server, so only the host differs between the two
        // candidates.
        String url = "http://127.0.0.2:" + host.server.port() + "/api/echo";
        assertEquals("GET", echo(call("NetworkModule.request", url, "GET", null, null)).get("method").getAsString());
        SharedPreferences failover = host.app.getSharedPreferences("host_failover", Context.MODE_PRIVATE);
        // The host that worked is kept under current_ plus the configured name.
        assertEquals("127.0.0.1", failover.getString("current_test", null));
    }

    @Test
    public void job15_userIsStoredSentAndCleared() throws Exception {
        call("UserModule.setUserInfo", 7, "tok", "a@b.c");
        assertEquals(JsonParser.parseString("{\"userId\":7,\"token\":\"tok\",\"email\":\"a@b.c\"}"), resolved(exec("UserModule.getUserInfo")));
        JsonObject headers = echo(call("NetworkModule.request", "/api/echo", "GET", null, null)).getAsJsonObject("headers");
        assertEquals("tok 7", headers.get("x-dalvedor-token").getAsString() + " " + headers.get("x-dalvedor-userid").getAsString());
        // This is the prefs file and key the user is persisted to. Clearing must remove the key,
        // not blank it.
        SharedPreferences stored = host.app.getSharedPreferences("com.dalvedor.vpn.core.user", Context.MODE_PRIVATE);
        assertEquals("tok", stored.getString("user_token", null));
        exec("UserModule.clearUserInfo");
        assertTrue(resolved(exec("UserModule.getUserInfo")).isJsonNull());
        assertFalse(stored.contains("user_token"));
    }
}
