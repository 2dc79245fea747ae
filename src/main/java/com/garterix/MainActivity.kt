package com.garterix

import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.dialog.DialogModule
import com.dalvedor.base.util.XLog

/** MainActivity — entry point with SAF log export launcher and dialog fix. */
class MainActivity : ReactActivity() {
    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    override fun getMainComponentName(): String = "GarteRix"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null means no saved state, including restored fragments, is handed to the
        // superclass.
        super.onCreate(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This applies on Android Q and later only. It stops the system drawing a contrast
            // scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
    }

    override fun onResume() {
        super.onResume()
        // This is null until a React context exists, so the resume call is skipped during startup.
        val dialogModule = reactHost?.currentReactContext?.getNativeModule(DialogModule::class.java)
        if (dialogModule != null) {
            dialogModule.onHostResume()
            XLog.d(TAG, "onResume: DialogModule foreground state restored")
        }
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
     * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single
     * boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        LogExportDelegate(
            activity = this,
            mainComponentName = mainComponentName,
            enableFabric = DefaultNewArchitectureEntryPoint.fabricEnabled,
        )

    companion object {
        private const val TAG = "MainActivity"
    }

    class LogExportDelegate(
        activity: MainActivity,
        mainComponentName: String,
        enableFabric: Boolean
    ) : DefaultReactActivityDelegate(activity, mainComponentName, enableFabric) {
        init {
            // registerForActivityResult must run before the activity is started. The delegate is
            // built while the activity is created, which satisfies this.
            val launcher = activity.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                LogModule.onActivityResult(result.resultCode, result.data)
            }
            // Each new activity instance replaces the shared launcher that LogModule.exportLogs
            // uses.
            LogModule.activityResultLauncher = launcher
        }
    }
}
