/*
 * Registers the app's native modules with React Native. createNativeModules builds one instance of
 * each listed module for the given context. GarteRixApplication adds this package to the
 * autolinked list when it builds its React host.
 */
package com.garterix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VPNPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            VPNModule(reactContext),
            NetworkModule(reactContext),
            UserModule(reactContext),
            LogModule(reactContext),
            DebugModule(reactContext),
            LanguageModule(reactContext),
            SplitTunnelModule(reactContext),
            MediaModule(reactContext),
            UpgradeModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // An empty list means this package provides no native UI components.
        return emptyList()
    }
}
