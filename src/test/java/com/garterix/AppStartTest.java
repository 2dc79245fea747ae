/*
 * Boots the app through HostTest's console host and checks how it starts: the log lines, the
 * single React surface and the bridge modules served. It also covers the test fragment page with
 * its back handling, and the prod environment that cannot be switched.
 */
package com.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.garterix.stubs.rn.ReactNativeRuntime.StandInReactHost;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HostTest {

    @Test
    public void job01_startLogsInitialisesAndShowsTheRnComponent() throws Exception {
        String log = logText();
        assertTrue(log.contains("I/GarteRixApplication: Application started - XLog test message"));
        assertTrue(log.contains("I/AppEnv: init: done, env=prod"));
        assertTrue(log.contains("nativeTest: engine stand-in loaded"));
        // The React host's surfaces list records each component shown, and exactly one, GarteRix,
        // is expected.
        assertEquals(List.of("GarteRix"), ((StandInReactHost) ((ReactApplication) host.app).getReactHost()).surfaces);
        // The host serves the modules of the packages that the app handed it: VPNPackage's nine
        // and MainReactPackage's DialogModule, whose state MainActivity restored on resume.
        for (String module : List.of("VPNModule", "NetworkModule", "UserModule", "LogModule", "DebugModule",
                "LanguageModule", "SplitTunnelModule", "MediaModule", "UpgradeModule", "DialogManagerAndroid")) {
            // The module name is the assertion message, so a failure names the module whose
            // constants call did not answer.
            assertTrue(module, exec(module + ".constants").startsWith("constants "));
        }
        assertTrue(log.contains("D/MainActivity: onResume: DialogModule foreground state restored"));
    }

    @Test
    public void job02_testFragmentPageHostsTheRnFragmentAndBackFinishes() throws Exception {
        assertTrue(exec("DebugModule.openTestFragmentPage").contains("resolve true\nactivity TestFragmentActivity"));
        TestFragmentActivity page = (TestFragmentActivity) host.context.getCurrentActivity();
        // The RN fragment must sit in the page's container, not merely the activity be open.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.rn_fragment_container) instanceof DalveDorReactFragment);
        exec("back");
        assertTrue(logText().contains("TestFragmentActivity: handleOnBackPressed: forward to RN"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void job03_envIsProdAndNotSwitchable() throws Exception {
        // Comparing parsed JSON rather than text makes key order and spacing irrelevant.
        assertEquals(JsonParser.parseString("{\"key\":\"prod\",\"baseUrl\":\"https://app.service-a.example/\",\"switchable\":false}"),
                resolved(exec("DebugModule.getEnv")));
        assertTrue(exec("DebugModule.setEnv \"dev\"").contains("reject ENV_SWITCH_NOT_ALLOWED"));
    }
}
