package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked React Native packages, which React Native's Gradle plugin would generate. This app
 * links no library besides react-native itself, so the list holds only {@link MainReactPackage}.
 */
public class PackageList {

    /**
     * The application is not needed while no autolinked library takes configuration from it.
     */
    public PackageList(Application application) {
    }

    /**
     * Returns a new mutable list on each call, so callers may append their own packages.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage()
        ));
    }
}
