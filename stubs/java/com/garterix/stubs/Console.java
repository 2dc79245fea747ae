/*
 * Drives the app from a script inside a Robolectric test. main runs Session under JUnit, and
 * Session feeds each non-blank line that does not start with # to Host.exec. Host plays React
 * Native's host: it creates modules from the app's packages and invokes their @ReactMethods
 * reflectively. It also plays Android's: it starts the activities and services Robolectric
 * recorded and answers the result screens. After each command, pump runs the main looper in step
 * with the wall clock until the app goes quiet or a time bound passes, so each command's output is
 * printed before the next command runs.
 */
package com.garterix.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvedor.vpn.core.R;
import com.dalvedor.vpn.core.SpeedBallView;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.garterix.MainActivity;
import com.garterix.stubs.rn.ReactNativeRuntime;
import com.garterix.stubs.vpn.NativeVpnEngine;
import com.garterix.stubs.vpn.TunDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in: the hosts of the app, as a console. It boots the app under Robolectric (Android's
 * part), calls the RN modules as the JS app would (RN's part), and plays the system and the user
 * where one of their screens answers. One command a line, from the file given or stdin:
 * <pre>
 *   Module.method arg...          a bridge call, JSON arguments; Module.constants prints getConstants
 *   reply ok [file] | cancel      answers the oldest open result screen (consent, picker, save as)
 *   overlay allow|deny            the overlay permission
 *   network wifi|cellular IP | none
 *   install PACKAGE LABEL         a launchable app
 *   tun write N | receive N | cut the tun and the engine's link
 *   revoke                        the system takes the VPN away (e.g. another VPN app starts)
 *   tap ball | drag ball DX DY    the floating ball
 *   back                          the back key, on the activity in front
 *   show notification|ball|bubble|dialog|tun|activity
 *   server min-version N          the API server's minimum versionCode
 *   wait SECONDS                  lets time pass
 * </pre>
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) {
        System.setProperty("console.script", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric sandbox that the console runs in. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String script = System.getProperty("console.script", "-");
            Host host = Host.boot(System.out);
            try (BufferedReader in = new BufferedReader("-".equals(script)
                    ? new InputStreamReader(System.in) : new FileReader(script))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank() && !line.startsWith("#")) {
                        host.out.println("> " + line);
                        host.exec(line);
                    }
                }
            } finally {
                host.close();
            }
        }
    }

    /** The booted app with its modules; {@link #exec} runs one command and returns what it printed. */
    public static final class Host {
        private static final long CALL_WAIT_MS = 20_000;
        private static final long QUIET_MS = 300;
        private static final String CONSENT = "android.net.vpn.action.CONSENT";
        private static final List<String> SETTINGS = List.of(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        private static final Gson GSON = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(Double.class, (JsonSerializer<Double>) (d, t, c) ->
                        d == Math.rint(d) && !d.isInfinite() ? new JsonPrimitive(d.longValue()) : new JsonPrimitive(d))
                .create();

        public final PrintStream out;
        public final ApiServer server;
        public final Application app;
        public final BridgeReactContext context;
        private final StringBuilder printed = new StringBuilder();
        private final Map<String, NativeModule> modules = new LinkedHashMap<>();
        private final List<BaseReactPackage> lazyPackages = new ArrayList<>();
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        private final Deque<Object[]> screens = new ArrayDeque<>();
        private final java.util.Set<Thread> ioThreads = java.util.concurrent.ConcurrentHashMap.newKeySet();
        private int startId;
        private long synced = System.currentTimeMillis();

        private Host(PrintStream out) throws Exception {
            this.out = out;
            NativeVpnEngine.reset();
            TunDevice.reset();
            RxJavaPlugins.setScheduleHandler(task -> () -> {
                ioThreads.add(Thread.currentThread());
                try {
                    task.run();
                } finally {
                    ioThreads.remove(Thread.currentThread());
                }
            });
            server = ApiServer.start(0, new File("examples/files"), new File("examples/split_rules.txt"), 1);
            app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
            ShadowVpnService.setPrepareResult(new Intent(CONSENT));
            context = new BridgeReactContext(app) {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                    // RCTDeviceEventEmitter and the like: what JS would receive is printed.
                    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                            (proxy, method, args) -> {
                                print("event " + method.getName() + " " + json(args));
                                return null;
                            });
                }

                @Override
                public boolean hasActiveReactInstance() {
                    // The console stands for the running JS app.
                    return true;
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T extends NativeModule> T getNativeModule(Class<T> type) {
                    for (NativeModule module : modules.values()) {
                        if (type.isInstance(module)) {
                            return (T) module;
                        }
                    }
                    ReactModule annotation = type.getAnnotation(ReactModule.class);
                    NativeModule module = annotation == null ? null : module(annotation.name());
                    return type.isInstance(module) ? (T) module : null;
                }
            };
            ReactNativeRuntime.StandInReactHost reactHost =
                    (ReactNativeRuntime.StandInReactHost) ((ReactApplication) app).getReactHost();
            reactHost.context = context;
            // As RN's host: a plain package's modules are created at once, a BaseReactPackage's
            // one by one when first looked up.
            for (ReactPackage reactPackage : reactHost.packages) {
                if (reactPackage instanceof BaseReactPackage) {
                    lazyPackages.add((BaseReactPackage) reactPackage);
                } else {
                    for (NativeModule module : reactPackage.createNativeModules(context)) {
                        modules.put(module.getName(), module);
                    }
                }
            }
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            activities.add(main);
            pump(() -> false, QUIET_MS);
            out.println("> NetworkModule.setBaseUrl " + GSON.toJson(server.baseUrl()));
            exec("NetworkModule.setBaseUrl " + GSON.toJson(server.baseUrl()));
        }

        /** Boots the app and its hosts, printing to out. */
        public static Host boot(PrintStream out) throws Exception {
            return new Host(out);
        }

        public void close() {
            server.stop();
            RxJavaPlugins.setScheduleHandler(null);
        }

        /** Runs one command and returns what it printed. */
        public String exec(String line) throws Exception {
            int start = printed.length();
            String[] words = line.trim().split("\\s+");
            String verb = words[0];
            if (verb.contains(".")) {
                call(line.trim());
            } else if (verb.equals("reply")) {
                reply(words);
            } else if (verb.equals("overlay")) {
                ShadowSettings.setCanDrawOverlays(words[1].equals("allow"));
                print("overlay " + words[1]);
            } else if (verb.equals("network")) {
                network(words);
            } else if (verb.equals("install")) {
                install(words[1], line.trim().split("\\s+", 3)[2]);
            } else if (verb.equals("tun")) {
                tun(words);
            } else if (verb.equals("revoke")) {
                // As the system does: VpnService.onRevoke, whose default stops the service.
                for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                    if (controller.get() instanceof android.net.VpnService) {
                        ((android.net.VpnService) controller.get()).onRevoke();
                    }
                }
                print("revoke");
                pump(() -> false, QUIET_MS);
            } else if (verb.equals("tap") || verb.equals("drag")) {
                touchBall(words);
            } else if (verb.equals("back")) {
                ((androidx.activity.ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
                print("back");
                pump(() -> false, QUIET_MS);
            } else if (verb.equals("show")) {
                show(words[1]);
            } else if (verb.equals("server")) {
                server.setMinVersionCode(Integer.parseInt(words[2]));
                print("server min-version " + words[2]);
            } else if (verb.equals("wait")) {
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                pump(() -> System.currentTimeMillis() >= until, Long.MAX_VALUE);
            } else {
                print("unknown command: " + verb);
            }
            return printed.substring(start);
        }

        private void print(String text) {
            out.println(text);
            printed.append(text).append('\n');
        }

        // ---- RN's part: bridge calls ----

        /** The module with this bridge name, from the packages that the app handed its host. */
        private NativeModule module(String name) {
            NativeModule module = modules.get(name);
            for (int i = 0; module == null && i < lazyPackages.size(); i++) {
                module = lazyPackages.get(i).getModule(name, context);
                if (module != null) {
                    modules.put(name, module);
                }
            }
            return module;
        }

        private void call(String line) throws Exception {
            int space = line.indexOf(' ');
            String[] name = (space < 0 ? line : line.substring(0, space)).split("\\.");
            NativeModule module = module(name[0]);
            if (module == null) {
                print("no module " + name[0]);
                return;
            }
            if (name[1].equals("constants")) {
                print("constants " + json(module.getClass().getMethod("getConstants").invoke(module)));
                return;
            }
            JsonArray args = space < 0 ? new JsonArray()
                    : JsonParser.parseString("[" + toJsonList(line.substring(space + 1)) + "]").getAsJsonArray();
            Method method = null;
            for (Method m : module.getClass().getMethods()) {
                if (m.getName().equals(name[1]) && m.isAnnotationPresent(ReactMethod.class)) {
                    method = m;
                }
            }
            if (method == null) {
                print("no method " + name[1]);
                return;
            }
            boolean[] settled = {false};
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == com.facebook.react.bridge.Promise.class) {
                    values[i] = new PromiseImpl(
                            (Callback) result -> settle(settled, "resolve " + json(result.length > 0 ? result[0] : null)),
                            (Callback) error -> {
                                Map<String, Object> map = ((ReadableMap) error[0]).toHashMap();
                                settle(settled, "reject " + map.get("code") + " " + map.get("message"));
                            });
                } else {
                    // RN rejects a call whose argument count differs from the method's JS
                    // parameters. Here a missing argument becomes 0, 0.0, false or null, and extra
                    // arguments are dropped.
                    values[i] = convert(next < args.size() ? args.get(next++) : null, types[i]);
                }
            }
            boolean hasPromise = List.of(types).contains(com.facebook.react.bridge.Promise.class);
            method.invoke(module, values);
            if (!hasPromise) {
                print("done");
            }
            pump(() -> settled[0] || !hasPromise, CALL_WAIT_MS);
            if (hasPromise && !settled[0]) {
                print("pending");
            }
        }

        private void settle(boolean[] settled, String text) {
            settled[0] = true;
            print(text);
        }

        /** The script's arguments, JSON values separated by spaces, as one JSON list. */
        private static String toJsonList(String text) {
            StringBuilder list = new StringBuilder();
            int depth = 0;
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (quoted) {
                    if (c == '\\') {
                        list.append(c).append(text.charAt(++i));
                        continue;
                    }
                    quoted = c != '"';
                } else if (c == '"') {
                    quoted = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                } else if (c == ' ' && depth == 0) {
                    if (list.length() > 0 && list.charAt(list.length() - 1) != ',') {
                        list.append(',');
                    }
                    continue;
                }
                list.append(c);
            }
            return list.toString();
        }

        private static Object convert(JsonElement value, Class<?> type) {
            if (value == null || value.isJsonNull()) {
                return type == int.class ? 0 : type == double.class ? 0.0 : type == boolean.class ? false : null;
            }
            if (type == String.class) return value.getAsString();
            if (type == int.class || type == Integer.class) return value.getAsInt();
            if (type == double.class || type == Double.class) return value.getAsDouble();
            if (type == boolean.class || type == Boolean.class) return value.getAsBoolean();
            if (type == ReadableArray.class) return JavaOnlyArray.from(toJava(value, List.class));
            if (type == ReadableMap.class) return JavaOnlyMap.from(toJava(value, Map.class));
            // Callback and Dynamic parameters, which RN's bridge accepts, end here with this
            // exception.
            throw new IllegalArgumentException("no argument of type " + type.getName());
        }

        @SuppressWarnings("unchecked")
        private static <T> T toJava(JsonElement value, Class<T> type) {
            // Numbers arrive as doubles, as from JS.
            return (T) new Gson().fromJson(value, type);
        }

        private static String json(Object value) {
            return GSON.toJson(plain(value));
        }

        private static Object plain(Object value) {
            if (value instanceof ReadableMap) return plain(((ReadableMap) value).toHashMap());
            if (value instanceof ReadableArray) return plain(((ReadableArray) value).toArrayList());
            if (value instanceof Object[]) return plain(java.util.Arrays.asList((Object[]) value));
            if (value instanceof Map) {
                Map<Object, Object> map = new java.util.TreeMap<>();
                ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
                return map;
            }
            if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(plain(item));
                return list;
            }
            return value;
        }

        // ---- Android's part: loopers, started activities and services ----

        /** Runs the main looper, io work and started components until done() or quiet, bounded. */
        private void pump(java.util.function.BooleanSupplier done, long maxMs) {
            long deadline = System.currentTimeMillis() + Math.min(maxMs, CALL_WAIT_MS * 3);
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < deadline) {
                // The main looper's clock follows the real one, which the io threads live by.
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - synced)));
                synced = now;
                // Io work that runs counts as activity, and so does Glide's (downloadImage); a task
                // that waits (the tunnel monitor) does not.
                boolean busy = runComponents() || !shadowOf(Looper.getMainLooper()).isIdle()
                        || ioThreads.stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE)
                        || Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                                t.getName().startsWith("glide-") && t.getState() == Thread.State.RUNNABLE);
                if (busy) {
                    quietSince = System.currentTimeMillis();
                } else if (done.getAsBoolean()
                        || maxMs != Long.MAX_VALUE && System.currentTimeMillis() - quietSince > QUIET_MS) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        private boolean runComponents() {
            boolean ran = false;
            // Robolectric keeps one list of results asked for; the activity on top asked.
            ShadowActivity.IntentForResult forResult;
            while (!activities.isEmpty() && (forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                if (forResult.requestCode >= 0) {
                    openScreen(top(), forResult.intent, forResult.requestCode);
                    ran = true;
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                    ran = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                ran = true;
                Class<? extends Activity> cls = ownClass(intent, Activity.class);
                if (cls != null) {
                    activities.add(Robolectric.buildActivity(cls, intent).setup());
                    print("activity " + cls.getSimpleName());
                } else if (SETTINGS.contains(intent.getAction())) {
                    openScreen(null, intent, -1);
                } else if (!isOpenScreen(intent)) {
                    print("opened " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ran = true;
                Class<? extends Service> cls = ownClass(intent, Service.class);
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ran |= stopService(ownClass(intent, Service.class));
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    ran |= stopService(entry.getKey());
                }
            }
            return ran;
        }

        private Activity top() {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
        }

        private boolean stopService(Class<?> cls) {
            ServiceController<? extends Service> controller = services.remove(cls);
            if (controller != null) {
                controller.destroy();
            }
            return controller != null;
        }

        /** A screen of the system's that answers: a result for activity, or a permission granted. */
        private void openScreen(Activity activity, Intent intent, int requestCode) {
            screens.add(new Object[]{activity, intent, requestCode});
            print("screen " + intent.getAction() + " (reply ok|cancel)");
        }

        private boolean isOpenScreen(Intent intent) {
            for (Object[] screen : screens) {
                if (((Intent) screen[1]).filterEquals(intent)) return true;
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private <T> Class<? extends T> ownClass(Intent intent, Class<T> base) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
            try {
                Class<?> cls = Class.forName(component.getClassName());
                return base.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        // ---- the system's and the user's part ----

        private void reply(String[] words) {
            Object[] screen = screens.poll();
            if (screen == null) {
                print("no screen open");
                return;
            }
            Intent intent = (Intent) screen[1];
            boolean ok = words[1].equals("ok");
            print("replied " + words[1]);
            if (screen[0] == null) {
                // A settings page: the user turns the permission on or leaves it off.
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    ShadowSettings.setCanDrawOverlays(ok);
                } else {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(ok);
                }
            } else {
                Intent data = ok && words.length > 2
                        ? new Intent().setData(Uri.fromFile(new File(words[2]).getAbsoluteFile())) : null;
                if (ok && CONSENT.equals(intent.getAction())) {
                    // Once the user agrees, the system keeps the consent.
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf((Activity) screen[0]).receiveResult(intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
            pump(() -> false, CALL_WAIT_MS);
        }

        private void network(String[] words) throws Exception {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).clearAllNetworks();
            if (!words[1].equals("none")) {
                boolean wifi = words[1].equals("wifi");
                int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                Network network = ShadowNetwork.newInstance(type);
                NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                LinkProperties link = new LinkProperties();
                link.addLinkAddress(new LinkAddress(InetAddress.getByName(words[2]), 24));
                shadowOf(cm).addNetwork(network, info);
                shadowOf(cm).setActiveNetworkInfo(info);
                shadowOf(cm).setNetworkCapabilities(network, caps);
                shadowOf(cm).setLinkProperties(network, link);
                // Android also calls onCapabilitiesChanged when a network becomes available, and
                // it posts every callback to its own handler. Here only these two run, directly on
                // the script's thread.
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onAvailable(network);
                    callback.onLinkPropertiesChanged(network, link);
                }
            } else {
                // Android calls onLost on registered callbacks when a network goes away. "network
                // none" notifies no callback, so the app learns of the loss only by polling the
                // active network.
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            print("network " + String.join(" ", List.of(words).subList(1, words.length)));
            pump(() -> false, QUIET_MS);
        }

        private void install(String packageName, String label) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xFF2E7D32));
            print("installed " + packageName + " " + label);
        }

        private void tun(String[] words) throws Exception {
            if (words[1].equals("write")) {
                TunDevice.writeToTun(new byte[Integer.parseInt(words[2])]);
            } else if (words[1].equals("receive")) {
                NativeVpnEngine.receive(Integer.parseInt(words[2]));
            } else {
                NativeVpnEngine.cutTunnel();
            }
            print("tun " + words[1] + (words.length > 2 ? " " + words[2] : ""));
            pump(() -> false, QUIET_MS);
        }

        private View ball() {
            for (View view : windowViews()) {
                if (view instanceof SpeedBallView) return view;
            }
            return null;
        }

        private List<View> windowViews() {
            ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
            return wm.getViews();
        }

        private void touchBall(String[] words) {
            View ball = ball();
            if (ball == null) {
                print("no ball");
                return;
            }
            float dx = words.length > 3 ? Float.parseFloat(words[2]) : 0;
            float dy = words.length > 3 ? Float.parseFloat(words[3]) : 0;
            long now = SystemClock.uptimeMillis();
            ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            if (dx != 0 || dy != 0) {
                ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
                ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
            }
            ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
            print(String.join(" ", words));
            pump(() -> false, QUIET_MS);
        }

        private void show(String what) {
            if (what.equals("notification")) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    print("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            } else if (what.equals("ball")) {
                View ball = ball();
                if (ball == null) {
                    print("no ball");
                    return;
                }
                // What the ball draws after its next once-a-second refresh, read back from
                // Robolectric's canvas, and where it stands.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                ball.layout(0, 0, ball.getLayoutParams().width, ball.getLayoutParams().height);
                Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
                ball.draw(canvas);
                StringBuilder text = new StringBuilder("ball");
                for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
                    text.append(' ').append(shadowOf(canvas).getDrawnTextEvent(i).text);
                }
                android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) ball.getLayoutParams();
                print(text + " at " + at.x + "," + at.y);
            } else if (what.equals("bubble")) {
                for (View view : windowViews()) {
                    TextView received = view.findViewById(R.id.tv_total_received);
                    TextView sent = view.findViewById(R.id.tv_total_sent);
                    if (received != null) {
                        print("bubble " + received.getText() + " | " + sent.getText()
                                + (view.getVisibility() == View.VISIBLE && view.getAlpha() > 0 ? "" : " (hidden)"));
                        return;
                    }
                }
                print("no bubble");
            } else if (what.equals("dialog")) {
                android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                print(dialog instanceof AlertDialog && dialog.isShowing()
                        ? "dialog " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage()
                        : "no dialog");
            } else if (what.equals("tun")) {
                print(String.valueOf(TunDevice.lastTun()));
            } else {
                print("activity " + (top() == null ? "none" : top().getClass().getSimpleName()));
            }
        }
    }
}
