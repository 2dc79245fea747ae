/*
 * Exercises the log, media and upgrade modules through the console host, answering the screens
 * they open with reply lines. Logs are written and then zipped. Picked images are recompressed,
 * and saved ones are inserted into MediaStore. An update is downloaded against a SHA-256 digest,
 * then installed, snoozed and cleared.
 */
package com.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogMediaUpgradeJobsTest extends HostTest {
    /**
     * The hex digest that the served update.apk must match; the download given "00" instead is
     * refused.
     */
    private static final String APK_SHA256 = "e693daa11024473f786d846bae39ff91fe6e9cfac4a0ba41a8000a4254ad9db6";

    @Test
    public void job16_consoleLogsGoToTheLogFilesWhichExportAsZip() throws Exception {
        call("LogModule.writeConsoleLog", "JS", "warn", "hello from js");
        assertTrue(logText().contains(" W/JS: hello from js\n"));
        exec("LogModule.exportLogs");
        // Cancelling the file picker rejects the export.
        assertTrue(exec("reply cancel").contains("reject CANCELLED"));
        File zip = new File(host.app.getCacheDir(), "logs.zip");
        exec("LogModule.exportLogs");
        assertTrue(exec("reply ok " + zip).contains("resolve true"));
        try (ZipFile entries = new ZipFile(zip)) {
            // The zip must hold at least one entry, and only .log files.
            assertTrue(entries.size() > 0 && entries.stream().allMatch(entry -> entry.getName().endsWith(".log")));
        }
    }

    @Test
    public void job17_pickImageCompressesToJpegAndSaveGoesToGallery() throws Exception {
        exec("MediaModule.pickImage");
        assertTrue(exec("reply cancel").contains("resolve null"));
        exec("MediaModule.pickImage");
        // Starting another pick while one is pending produces a PICK_REPLACED rejection in its
        // output.
        assertTrue(exec("MediaModule.pickImage").contains("reject PICK_REPLACED"));
        JsonObject picked = resolved(exec("reply ok examples/files/logo.png")).getAsJsonObject();
        byte[] jpeg = Files.readAllBytes(new File(picked.get("path").getAsString()).toPath());
        assertEquals("image/jpeg", picked.get("mimeType").getAsString());
        assertEquals(jpeg.length, picked.get("size").getAsInt());
        // The image must be at most 1,500,000 bytes and start with FF D8, the JPEG start-of-image
        // marker.
        assertTrue(jpeg.length <= 1_500_000 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertTrue(call("MediaModule.saveImageToGallery", "aGVsbG8=", "pic", "image/png").contains("resolve true"));
        assertEquals("Pictures/DalveDor", shadowOf(host.app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void job18_downloadVerifyInstallSnoozeAndClear() throws Exception {
        assertTrue(exec("UpgradeModule.constants").contains("{\"versionCode\":10,\"versionName\":\"1.0.0\"}"));
        // The arguments are path, versionCode, expected SHA-256 and size. A wrong digest fails the
        // whole download.
        assertTrue(call("UpgradeModule.download", "/files/update.apk", 3, "00", 150000).contains("reject CHECKSUM_MISMATCH"));
        String printed = call("UpgradeModule.download", "/files/update.apk", 2, APK_SHA256, 150000);
        // Progress events are emitted while downloading, and the one checked reports all 150000
        // bytes.
        assertTrue(printed, printed.contains("event emit [\"UpgradeDownloadProgress\",{\"downloaded\":150000"));
        String path = resolved(printed).getAsString();
        assertEquals(150000, new File(path).length());
        // An existing download with the same version and digest is found again by its path.
        assertEquals(path, resolved(call("UpgradeModule.getDownloaded", 2, APK_SHA256)).getAsString());
        // FileProvider keeps each authority's roots statically; Robolectric gives each test a new filesDir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Replying ok on the settings screen grants install permission, which canInstall then
        // reports.
        exec("UpgradeModule.openInstallPermissionSettings");
        exec("reply ok");
        assertTrue(exec("UpgradeModule.canInstall").contains("resolve true"));
        // The APK is handed over as a content URI under the upgrade FileProvider authority, not as
        // a file path.
        assertTrue(call("UpgradeModule.install", path).contains("opened android.intent.action.VIEW content://com.garterix.upgrade/"));
        call("UpgradeModule.snooze", 2);
        assertEquals(2, resolved(exec("UpgradeModule.getSnoozed")).getAsJsonObject().get("versionCode").getAsInt());
        assertTrue(exec("UpgradeModule.clearDownloads").contains("resolve true"));
        assertFalse(new File(path).exists());
    }
}
