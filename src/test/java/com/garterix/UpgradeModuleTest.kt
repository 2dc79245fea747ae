/*
 * Checks that UpgradeModule.install refuses any path that is not a regular file directly inside
 * filesDir/upgrade, and starts no activity.
 */
package com.garterix

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeModuleTest {

    @Test
    fun installRefusesFilesNotDirectlyInUpgradeDir() {
        val app = RuntimeEnvironment.getApplication()
        // Install permission is granted, so each refusal comes from the path alone.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val module = UpgradeModule(BridgeReactContext(app))
        fun file(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText("apk") }
        fun install(path: String): String {
            // The result stays none if the promise is not settled during the call.
            var result = "none"
            module.install(path, PromiseImpl(Callback { result = "resolve ${it[0]}" },
                Callback { result = "reject " + (it[0] as ReadableMap).toHashMap()["code"] }))
            return result
        }
        // A file directly in upgrade/ is installed (job 18's test); anything else is refused.
        val outside = file("b.apk")
        val link = File(app.filesDir, "upgrade/link.apk").apply { parentFile!!.mkdirs() }
        // A link inside upgrade/ that points to a file outside it.
        Files.createSymbolicLink(link.toPath(), outside.toPath())
        // The refused paths are a file outside upgrade/, one in a subfolder, a ../ path back out,
        // the symlink, a missing file and a folder.
        for (path in listOf(outside.path, file("upgrade/sub/c.apk").path, "${app.filesDir}/upgrade/../b.apk",
            link.path, "${app.filesDir}/upgrade/none.apk", "${app.filesDir}/upgrade/sub")) {
            assertEquals(path, "reject INSTALL_FAILED", install(path))
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
