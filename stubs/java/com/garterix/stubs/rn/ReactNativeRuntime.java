package com.garterix.stubs.rn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.MemoryPressureRouter;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.react.runtime.internal.bolts.Task;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in: React Native's runtime (its JNI libraries and the Hermes JS engine, Android .so files
 * that cannot load on the JVM), as Robolectric shadows registered in robolectric.properties.
 * Native loads succeed and load nothing, native maps are backed by RN's own JavaOnlyMap, the
 * feature flags are served by RN's pure-Kotlin accessor, and the ReactHost runs no JS.
 */
public final class ReactNativeRuntime {

    private ReactNativeRuntime() {
    }

    /** SoLoader: nothing to map or load on the JVM. */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, ExternalSoMapping mapping) {
        }

        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
        }

        @Implementation
        protected static boolean loadLibrary(String name) {
            return true;
        }
    }

    /** NativeLoader: every library counts as loaded. */
    @Implements(NativeLoader.class)
    public static class ShadowNativeLoader {
        @Implementation
        protected static boolean loadLibrary(String name) {
            return true;
        }

        @Implementation
        protected static boolean isInitialized() {
            return true;
        }
    }

    /** Arguments: maps and arrays backed by Java collections instead of C++ folly::dynamic. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** ReadableNativeMap: reads from the JavaOnlyMap that the writes below fill. */
    @Implements(ReadableNativeMap.class)
    public static class ShadowReadableNativeMap {
        protected final JavaOnlyMap values = new JavaOnlyMap();

        @Implementation
        protected HashMap<String, Object> toHashMap() {
            return values.toHashMap();
        }
    }

    /** WritableNativeMap: the puts that the app and PromiseImpl make write into the backing JavaOnlyMap. */
    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        protected void putNull(String key) {
            values.putNull(key);
        }

        @Implementation
        protected void putString(String key, String value) {
            values.putString(key, value);
        }

        @Implementation
        protected void putMap(String key, ReadableMap value) {
            values.putMap(key, value);
        }

        @Implementation
        protected void putArray(String key, ReadableArray value) {
            values.putArray(key, value);
        }
    }

    /** Feature flags: the C++ accessor is replaced by RN's pure-Kotlin one before overriding. */
    @Implements(ReactNativeFeatureFlags.class)
    public static class ShadowReactNativeFeatureFlags {
        @Implementation
        protected static void override(ReactNativeFeatureFlagsProvider provider) {
            ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
            ReactNativeFeatureFlags.dangerouslyForceOverride(provider);
        }
    }

    /** DefaultReactHost: answers with a host that runs no JS and keeps the packages handed in. */
    @Implements(DefaultReactHost.class)
    public static class ShadowDefaultReactHost {
        @Implementation
        protected static ReactHost getDefaultReactHost(
                Context context, List<? extends ReactPackage> packageList, String jsMainModulePath,
                String jsBundleAssetPath, String jsBundleFilePath, JSRuntimeFactory jsRuntimeFactory,
                boolean useDevSupport, List<?> cxxReactPackageProviders,
                Function1<? super Exception, Unit> exceptionHandler, BindingsInstaller bindingsInstaller) {
            return new StandInReactHost(packageList);
        }
    }

    /** A ReactHost with no JS runtime: every task is done at once, surfaces are empty root views. */
    public static class StandInReactHost implements ReactHost {
        /** The packages that the app handed in, whose modules the console serves. */
        public final List<ReactPackage> packages;
        /** The component names of the surfaces created so far. */
        public final List<String> surfaces = new java.util.ArrayList<>();
        /** The context that the console's modules live on; activity events are handed on to it. */
        public ReactContext context;
        private LifecycleState state = LifecycleState.BEFORE_CREATE;

        public StandInReactHost(List<? extends ReactPackage> packages) {
            this.packages = new java.util.ArrayList<>(packages);
        }

        private static TaskInterface<Void> done() {
            return Task.forResult(null);
        }

        @Override public LifecycleState getLifecycleState() { return state; }
        @Override public ReactContext getCurrentReactContext() { return context; }
        @Override public DevSupportManager getDevSupportManager() { return null; }
        @Override public ReactQueueConfiguration getReactQueueConfiguration() { return null; }
        @Override public MemoryPressureRouter getMemoryPressureRouter() { return null; }
        private DefaultHardwareBackBtnHandler backHandler;

        /** No JS consumes a back press, so it goes back to the default handler at once. */
        @Override
        public boolean onBackPressed() {
            if (backHandler != null) {
                backHandler.invokeDefaultOnBackPressed();
            }
            return true;
        }

        @Override
        public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
            backHandler = handler;
            onHostResume(activity);
        }

        @Override
        public void onHostResume(Activity activity) {
            state = LifecycleState.RESUMED;
            if (context != null) {
                context.onHostResume(activity);
            }
        }

        @Override public void onHostLeaveHint(Activity activity) { }
        @Override public void onHostPause(Activity activity) { state = LifecycleState.BEFORE_RESUME; }
        @Override public void onHostPause() { state = LifecycleState.BEFORE_RESUME; }
        @Override public void onHostDestroy() { state = LifecycleState.BEFORE_CREATE; }
        @Override public void onHostDestroy(Activity activity) { state = LifecycleState.BEFORE_CREATE; }

        @Override
        public ReactSurface createSurface(Context context, String moduleName, Bundle initialProps) {
            surfaces.add(moduleName);
            ReactRootView view = new ReactRootView(context);
            return new ReactSurface() {
                @Override public int getSurfaceID() { return surfaces.size(); }
                @Override public String getModuleName() { return moduleName; }
                @Override public boolean isRunning() { return true; }
                @Override public ViewGroup getView() { return view; }
                @Override public Context getContext() { return context; }
                @Override public TaskInterface<Void> prerender() { return done(); }
                @Override public TaskInterface<Void> start() { return done(); }
                @Override public TaskInterface<Void> stop() { return done(); }
                @Override public void clear() { }
                @Override public void detach() { }
            };
        }

        @Override public TaskInterface<Void> start() { return done(); }
        @Override public TaskInterface<Void> reload(String reason) { return done(); }
        @Override public TaskInterface<Void> destroy(String reason, Exception ex) { return done(); }
        @Override public TaskInterface<Void> destroy(String reason, Exception ex, Function1<? super Boolean, Unit> onDestroyFinished) { return done(); }
        @Override public void invalidate() { }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (context != null) {
                context.onActivityResult(activity, requestCode, resultCode, data);
            }
        }

        @Override public void onWindowFocusChange(boolean hasFocus) { }
        @Override public void onNewIntent(Intent intent) { }
        @Override public void onConfigurationChanged(Context context) { }
        @Override public void addBeforeDestroyListener(Function0<Unit> listener) { }
        @Override public void removeBeforeDestroyListener(Function0<Unit> listener) { }
        @Override public void addReactInstanceEventListener(ReactInstanceEventListener listener) { }
        @Override public void removeReactInstanceEventListener(ReactInstanceEventListener listener) { }
    }
}
