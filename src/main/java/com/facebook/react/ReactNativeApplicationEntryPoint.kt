package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * React Native's start-up entry, which React Native's Gradle plugin would generate: loads the
 * native libraries and the New Architecture.
 */
object ReactNativeApplicationEntryPoint {

    /**
     * Called once from Application.onCreate, before any React host is created.
     */
    @JvmStatic
    fun loadReactNative(context: Context) {
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
