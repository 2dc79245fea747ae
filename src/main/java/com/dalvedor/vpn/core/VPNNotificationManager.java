/*
 * Builds and posts the VPN's ongoing notification in the app's chosen language rather than the
 * device language. update gets the system NotificationManager and posts the result of build under
 * NOTIFICATION_ID, so each state change replaces the same notification. build first resolves
 * localized Resources, then makes sure the channel exists (on O and above, dropping the legacy
 * channel first), maps the state constant to a string resource, and attaches a launch intent when
 * the package has one. No state is shared between calls; every call recreates the localized
 * resources and registers the channel again.
 */
package com.dalvedor.vpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.dalvedor.base.util.AppLanguage;
import com.dalvedor.base.util.XLog;

import java.util.Locale;

/**
 * VPN 前台服务通知管理类。
 *
 * <p>负责：
 * <ul>
 *   <li>创建通知渠道（Android O+）</li>
 *   <li>构建各状态的通知对象</li>
 *   <li>提供统一的通知更新入口</li>
 *   <li>根据应用语言设置动态切换通知语言</li>
 * </ul>
 *
 * <p>该类不依赖任何 UI 组件。
 */
public final class VPNNotificationManager {

    private static final String TAG = "VPNNotificationManager";

    /**
     * Every update posts under this ID, so a new state replaces the previous notification instead
     * of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID        = "VPN_STATUS";   // 新渠道
    private static final String LEGACY_CHANNEL_ID = "VPN_CORE";     // 旧渠道，创建新渠道前删除

    /**
     * State codes read by stateText; any other value falls back to the connecting text.
     */
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED    = 2;
    public static final int STATE_RECONNECTING = 3;

    private VPNNotificationManager() {}

    /** 构建通知对象 */
    public static Notification build(Context context, int state) {
        // Resolved before the channel is set up so that the channel name is also in the app
        // language.
        Resources res = localizedResources(context);
        // The channel has to exist before the builder is tied to CHANNEL_ID on O and above.
        ensureChannel(context, res);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // setOnlyAlertOnce keeps repeated update calls from alerting again while the text changes
        // between states.
        builder.setContentTitle(appName(context))
                .setContentText(res.getString(stateText(state)))
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // 点击通知打开主界面
        PendingIntent pi = openAppIntent(context);
        // Without a launch activity the notification is still built, just with no tap action.
        if (pi != null) builder.setContentIntent(pi);

        // Android O 以下通过优先级设置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        Notification n = builder.build();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    /** 更新通知状态 */
    public static void update(Context context, int state) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // build runs only after this check, so a missing NotificationManager skips both channel
        // setup and posting.
        if (nm == null) { // 防 NPE
            XLog.w(TAG, "update: NotificationManager unavailable, state=" + state);
            return;
        }
        nm.notify(NOTIFICATION_ID, build(context, state));
        XLog.i(TAG, "update: done, state=" + state);
    }

    /** 返回应用名称 */
    public static String appName(Context context) {
        // A labelRes of 0 means the manifest label is a literal string, which loadLabel returns as
        // declared, without the app-language override.
        int labelRes = context.getApplicationInfo().labelRes;
        if (labelRes != 0) return localizedResources(context).getString(labelRes);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** 根据状态返回文案 resId，统一从字符串资源读取 */
    private static int stateText(int state) {
        switch (state) {
            case STATE_CONNECTING:   return R.string.vpn_notification_connecting;
            case STATE_CONNECTED:    return R.string.vpn_notification_connected;
            case STATE_RECONNECTING: return R.string.vpn_notification_reconnecting;
            // Example: state 0 or 4 shows the same text as STATE_CONNECTING.
            default:                 return R.string.vpn_notification_connecting;
        }
    }

    /** 基于当前语言配置创建新 Resources，让通知跟随应用语言 */
    static Resources localizedResources(Context context) {
        // Copied so that the Configuration of the passed Context itself is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // The string from AppLanguage.resolve goes straight into the Locale constructor.
        config.setLocale(new Locale(AppLanguage.resolve(context)));
        return context.createConfigurationContext(config).getResources();
    }

    // ── 通知渠道 ──────────────────────────────────────────────────

    private static void ensureChannel(Context context, Resources res) {
        // Channels exist only on O and above; older releases rely on the priority set in build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 清理旧渠道
        if (nm.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
            nm.deleteNotificationChannel(LEGACY_CHANNEL_ID);
            XLog.i(TAG, "ensureChannel: legacy channel deleted");
        }
        // Creating a channel whose ID already exists updates its user-visible name, so the channel
        // name follows the current app language on each build.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                res.getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    // ── 辅助 ──────────────────────────────────────────────────────

    private static PendingIntent openAppIntent(Context context) {
        // Uses the package's launcher entry, so no activity class is named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return null;
        // NEW_TASK is needed because the intent fires from outside any activity; request code 0
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds, and FLAG_IMMUTABLE is
        // required on Android 12 and above.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
