/*
 * Shows a draggable overlay ball with the live download and upload speeds, plus a bubble with
 * cumulative received and sent totals. Both are read once a second from the native VPN status
 * through a self-rescheduling task on the main thread. Windows are built in onCreate only when
 * overlay drawing is allowed; otherwise onStartCommand shows a dialog that leads to system
 * settings. Touches on the ball become either a drag, which is clamped to the screen and saved to
 * private preferences on release, or a tap that toggles the bubble. The bubble sits beside the
 * ball, on the side facing the screen centre, and hides itself after a timer.
 */
package com.dalvedor.vpn.core;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvedor.base.util.XLog;
import com.dalvedor.vpn.core.bean.VPNStatusInfo;
import com.dalvedor.vpn.core.jni.NativeVPNInterface;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Draggable floating speed ball. Tapping the ball expands a bubble with
 * cumulative received/sent totals (live download/upload speeds are always shown on the ball).
 * Position is persisted across launches; the bubble opens on whichever side of the screen the ball
 * is nearest. Requires the {@code SYSTEM_ALERT_WINDOW} overlay permission.
 */
public class FloatingWindowService extends Service {
    private static final String TAG = "FloatingWindowService";

    /**
     * Private preferences file and keys for the ball's top-left window coordinates, in pixels.
     */
    private static final String PREFS_NAME = "com.dalvedor.vpn.core.floating";
    private static final String KEY_LEFT = "ball_left";
    private static final String KEY_TOP = "ball_top";

    /**
     * Finger travel below this many dp, converted with the display density, still counts as a tap.
     */
    private static final int TAP_SLOP_DP = 8;
    private static final int BUBBLE_GAP_DP = 8;
    private static final int DEFAULT_MARGIN_END_DP = 12;
    /**
     * First-launch vertical position as a fraction of screen height; for example, on a 2400 px
     * tall screen the default is y = 792.
     */
    private static final float DEFAULT_TOP_RATIO = 0.33f;
    private static final long BUBBLE_SHOW_MS = 3000L;
    private static final long BUBBLE_FADE_MS = 200L;

    private static final int COLOR_LABEL = 0xFF8FA2E8;   // label text
    static final int COLOR_DOWN = 0xFF3DDCFF;    // received total
    static final int COLOR_UP = 0xFFFFB547;      // sent total

    private WindowManager windowManager;

    // Always-visible ball (live speeds)
    private SpeedBallView ballView;
    private WindowManager.LayoutParams ballParams;

    // Tap-to-expand bubble (cumulative totals)
    private View bubbleView;
    private TextView tvTotalReceived;
    private TextView tvTotalSent;
    private WindowManager.LayoutParams bubbleParams;
    /**
     * The logical bubble state; it turns false as soon as a fade-out starts, so the view can still
     * be VISIBLE while this flag is false.
     */
    private boolean bubbleShowing;

    /**
     * Handle of the next pending one-second poll; each tick replaces it, so disposing it stops the
     * chain.
     */
    private Disposable updateDisposable;
    /**
     * Pending auto-hide for the bubble, or null when none is scheduled.
     */
    private Disposable bubbleHideDisposable;

    // Received / sent labels, resolved from the localized resources.
    private String labelReceived;
    private String labelSent;

    // Drag bookkeeping for the ball.
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private boolean dragging;

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.i(TAG, "onCreate");

        // Without the permission no window is created and windowManager stays null, so
        // removeOverlay in onDestroy does nothing. onStartCommand, which always follows, asks for
        // the permission.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Resources res = VPNNotificationManager.localizedResources(this);
        labelReceived = res.getString(R.string.floating_total_received);
        labelSent = res.getString(R.string.floating_total_sent);
        // The ball must come first, because createBubbleView does nothing when adding the ball
        // failed and left ballView null.
        createBallView();
        createBubbleView();
        startUpdating();
    }

    /**
     * Builds wrap-content overlay params that are not focusable, so key input stays with the app
     * beneath, and ORs in any extra flags.
     */
    private WindowManager.LayoutParams newOverlayParams(int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | flags,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the screen's top-left corner,
        // which matches the clamp ranges used when dragging.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private void createBallView() {
        ballView = (SpeedBallView) LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        ballView.setSpeeds(0, 0);

        ballParams = newOverlayParams(0);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = ballSizePx();
        ballParams.width = size;
        ballParams.height = size;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The default places the ball against the right edge with a 12 dp inset; for example,
        // width 1080 and density 2.75 give size 160, margin 33 and x = 887.
        int defaultX = dm.widthPixels - size - Math.round(DEFAULT_MARGIN_END_DP * dm.density);
        int defaultY = Math.round(dm.heightPixels * DEFAULT_TOP_RATIO);
        // Stored positions are clamped so that a value saved on a larger screen or in another
        // orientation still keeps the whole ball visible.
        ballParams.x = clamp(prefs.getInt(KEY_LEFT, defaultX), 0, dm.widthPixels - size);
        ballParams.y = clamp(prefs.getInt(KEY_TOP, defaultY), 0, dm.heightPixels - size);

        XLog.i(TAG, "createBallView: position x=" + ballParams.x + ", y=" + ballParams.y);

        // The slop in pixels; at density 3 it is 24 px.
        final float tapSlop = TAP_SLOP_DP * dm.density;
        ballView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = ballParams.x;
                        initialY = ballParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        dragging = false;
                        // Consuming ACTION_DOWN is what makes the following MOVE and UP events
                        // arrive here.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - initialTouchX;
                        float dy = event.getRawY() - initialTouchY;
                        // Once the slop is crossed, dragging stays true until the next DOWN, so
                        // moving back near the start is still a drag; the bubble closes at once,
                        // without a fade.
                        if (!dragging && Math.hypot(dx, dy) > tapSlop) {
                            dragging = true;
                            hideBubble(false);
                        }
                        if (dragging) {
                            // Metrics are re-read on each move so that a rotation since creation
                            // sets the new clamp bounds.
                            DisplayMetrics dm = getResources().getDisplayMetrics();
                            // For example, initialX 887 and dx -300.4 give x = 587, limited to the
                            // range 0..widthPixels-size.
                            ballParams.x = clamp(initialX + Math.round(dx), 0, dm.widthPixels - ballSizePx());
                            ballParams.y = clamp(initialY + Math.round(dy), 0, dm.heightPixels - ballSizePx());
                            windowManager.updateViewLayout(ballView, ballParams);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            // The position is written once, at the end of a drag, not on every
                            // move.
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            prefs.edit()
                                    .putInt(KEY_LEFT, ballParams.x)
                                    .putInt(KEY_TOP, ballParams.y)
                                    .apply();
                            XLog.d(TAG, "ball moved to x=" + ballParams.x + ", y=" + ballParams.y);
                        } else {
                            toggleBubble();
                        }
                        return true;

                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
            }
        });

        try {
            // If the window cannot be added, ballView is nulled, which also turns createBubbleView
            // and updateVpnStatus into no-ops, and the service stops itself.
            windowManager.addView(ballView, ballParams);
            XLog.i(TAG, "createBallView: added");
        } catch (Exception e) {
            XLog.e(TAG, "createBallView: add failed", e);
            ballView = null;
            stopSelf();
        }
    }

    private void createBubbleView() {
        if (ballView == null) {
            return;
        }
        bubbleView = LayoutInflater.from(this).inflate(R.layout.floating_bubble, null);
        tvTotalReceived = bubbleView.findViewById(R.id.tv_total_received);
        tvTotalSent = bubbleView.findViewById(R.id.tv_total_sent);
        // The bubble window is added once, hidden; later calls only move it and fade it in and
        // out.
        bubbleView.setVisibility(View.GONE);

        // FLAG_NOT_TOUCHABLE lets touches pass through to whatever lies beneath, so the bubble
        // never blocks taps.
        bubbleParams = newOverlayParams(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        try {
            windowManager.addView(bubbleView, bubbleParams);
            XLog.i(TAG, "createBubbleView: added");
        } catch (Exception e) {
            XLog.e(TAG, "createBubbleView: add failed", e);
            // The ball keeps working without a bubble; showBubble and hideBubble return early
            // while bubbleView is null.
            bubbleView = null;
        }
    }

    private void toggleBubble() {
        if (bubbleShowing) {
            hideBubble(true);
        } else {
            showBubble();
        }
    }

    private void showBubble() {
        if (bubbleView == null) {
            return;
        }
        // The totals are refreshed before measuring, so the measured width fits the text that will
        // be shown.
        updateVpnStatus();

        // An unspecified measure gives the bubble's natural size, which is needed for placement
        // while the view is still GONE and has never been laid out.
        bubbleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int bw = bubbleView.getMeasuredWidth();
        int bh = bubbleView.getMeasuredHeight();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = ballSizePx();
        int gap = Math.round(BUBBLE_GAP_DP * dm.density);
        // Compares the ball's centre with the screen's centre; for example, width 1080, size 160
        // and x 887 give 967 > 540, so the bubble goes to the left at x = 887 - gap - bw.
        boolean ballOnRightHalf = ballParams.x + size / 2 > dm.widthPixels / 2;

        bubbleParams.x = ballOnRightHalf
                ? ballParams.x - gap - bw   // left side
                : ballParams.x + size + gap; // right side
        // Centres the bubble vertically on the ball; for example, size 160 and bh 100 give
        // ballParams.y + 30.
        bubbleParams.y = ballParams.y + (size - bh) / 2;
        try {
            windowManager.updateViewLayout(bubbleView, bubbleParams);
        } catch (Exception e) {
            XLog.e(TAG, "showBubble: update layout failed", e);
            return;
        }

        // Stops any fade still running before restarting from alpha 0.
        bubbleView.animate().cancel();
        bubbleView.setAlpha(0f);
        bubbleView.setVisibility(View.VISIBLE);
        bubbleView.animate().alpha(1f).setDuration(BUBBLE_FADE_MS).start();
        bubbleShowing = true;
        XLog.d(TAG, "showBubble: side=" + (ballOnRightHalf ? "left" : "right"));

        // Replaces any earlier timer, so each show gets the full BUBBLE_SHOW_MS before
        // auto-hiding.
        disposeBubbleHide();
        bubbleHideDisposable = AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                hideBubble(true);
            }
        }, BUBBLE_SHOW_MS, TimeUnit.MILLISECONDS);
    }

    private void hideBubble(boolean animated) {
        // The pending timer is disposed even when the bubble is already hidden, so a stale timer
        // cannot close a later bubble.
        disposeBubbleHide();
        if (bubbleView == null || !bubbleShowing) {
            return;
        }
        // The flag is cleared before the fade, so a tap during the fade opens the bubble again;
        // the end action re-checks the flag and hides only a bubble that is still meant to be
        // closed.
        bubbleShowing = false;
        bubbleView.animate().cancel();
        if (animated) {
            bubbleView.animate()
                    .alpha(0f)
                    .setDuration(BUBBLE_FADE_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!bubbleShowing && bubbleView != null) {
                                bubbleView.setVisibility(View.GONE);
                            }
                        }
                    })
                    .start();
        } else {
            bubbleView.setVisibility(View.GONE);
        }
    }

    private void disposeBubbleHide() {
        if (bubbleHideDisposable != null && !bubbleHideDisposable.isDisposed()) {
            bubbleHideDisposable.dispose();
        }
        // After this the field is null whenever no hide is pending.
        bubbleHideDisposable = null;
    }

    private int ballSizePx() {
        // A 58 dp ball in pixels; for example, density 2.75 gives 159.5, which rounds to 160.
        return Math.round(getResources().getDisplayMetrics().density * 58f);
    }

    private static int clamp(int value, int min, int max) {
        // When max < min, as when the screen is smaller than the ball, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private int getWindowType() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * A single poll: a null status shows zeros, the ball gets the speeds and the bubble gets the
     * formatted totals; exceptions are only logged, so the caller's rescheduling still runs.
     */
    private void updateVpnStatus() {
        if (ballView == null) {
            return;
        }
        try {
            VPNStatusInfo vpnStatusInfo = NativeVPNInterface.getVpnStatusInfo();
            long totalSent = 0;
            long totalReceived = 0;
            long sendSpeed = 0;
            long recvSpeed = 0;
            if (vpnStatusInfo != null) {
                sendSpeed = vpnStatusInfo.getSendSpeed();
                recvSpeed = vpnStatusInfo.getRecvSpeed();
                totalSent = vpnStatusInfo.getTotalBytesSent();
                totalReceived = vpnStatusInfo.getTotalBytesReceived();
            }
            ballView.setSpeeds(recvSpeed, sendSpeed);

            // Both text views come from the same bubble layout, so checking one of them covers
            // both.
            if (tvTotalReceived != null) {
                tvTotalReceived.setText(totalLine(labelReceived, formatBytes(totalReceived), COLOR_DOWN));
                tvTotalSent.setText(totalLine(labelSent, formatBytes(totalSent), COLOR_UP));
            }
        } catch (Exception e) {
            XLog.e(TAG, "updateVpnStatus failed", e);
        }
    }

    /** "label value": neutral label, bold colored value. */
    private static CharSequence totalLine(String label, String value, int valueColor) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(label != null ? label : "");
        // The label span is set before the space is appended, so it covers only the label;
        // exclusive bounds keep later appends out of the span.
        sb.setSpan(new ForegroundColorSpan(COLOR_LABEL), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(' ');
        int start = sb.length();
        sb.append(value);
        sb.setSpan(new ForegroundColorSpan(valueColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Disposes any running chain first, so repeated START_UPDATE intents do not start parallel
     * loops, then updates immediately and starts the one-second chain.
     */
    public void startUpdating() {
        if (updateDisposable != null && !updateDisposable.isDisposed()) {
            updateDisposable.dispose();
        }
        updateVpnStatus();
        scheduleNextUpdate();
        XLog.i(TAG, "startUpdating");
    }

    private void scheduleNextUpdate() {
        // Each tick schedules the next one after its own update, so the period is one second plus
        // the work, and stopUpdating can cancel the pending tick through updateDisposable.
        updateDisposable = AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                updateVpnStatus();
                scheduleNextUpdate();
            }
        }, 1, TimeUnit.SECONDS);
    }

    public void stopUpdating() {
        if (updateDisposable != null && !updateDisposable.isDisposed()) {
            updateDisposable.dispose();
            updateDisposable = null;
        }
        XLog.i(TAG, "stopUpdating");
    }

    static String formatBytes(long bytes) {
        // Uses binary units with one decimal and Locale.US for a dot separator; for example, 1536
        // gives "1.5 KB" and 5,000,000 gives "4.8 MB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG, "onStartCommand");

        // START_NOT_STICKY keeps the system from restarting the service while the permission is
        // missing.
        if (!checkOverlayPermission()) {
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String action = intent.getAction();
            if ("START_UPDATE".equals(action)) {
                startUpdating();
            } else if ("STOP_UPDATE".equals(action)) {
                stopUpdating();
            }
        }

        // With START_STICKY, a restart after the process is killed delivers a null intent, which
        // the null check above skips.
        return START_STICKY;
    }

    private boolean checkOverlayPermission() {
        boolean hasPermission = Settings.canDrawOverlays(this);

        if (!hasPermission) {
            XLog.e(TAG, "No overlay permission");

            // Posted to the main-thread queue, so the dialog appears after onStartCommand returns.
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    showPermissionDialog();
                }
            });

            return false;
        }

        return true;
    }

    private void showPermissionDialog() {
        try {
            // The dialog asks for the overlay permission; the positive button opens the system
            // settings page and the negative button stops the service.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("需要悬浮窗权限");
            builder.setMessage("悬浮窗功能需要显示在其他应用上方的权限，请前往设置开启。");
            builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openOverlaySettings();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopSelf();
                }
            });
            // Not cancelable, so only the two buttons close the dialog.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();

            // A service has no activity window, so the dialog is given an overlay window type; if
            // showing it throws, the catch opens settings directly and stops the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            dialog.show();
        } catch (Exception e) {
            XLog.e(TAG, "Error showing permission dialog", e);
            openOverlaySettings();
            stopSelf();
        }
    }

    private void openOverlaySettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package: URI opens the settings entry for this app.
            intent.setData(Uri.parse("package:" + getPackageName()));
            // NEW_TASK is required when starting an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            XLog.e(TAG, "Error opening overlay settings", e);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLog.i(TAG, "onDestroy");
        // Timers are stopped before the views are removed, so no tick or hide runs against
        // detached windows.
        stopUpdating();
        disposeBubbleHide();
        removeOverlay(bubbleView);
        bubbleView = null;
        removeOverlay(ballView);
        ballView = null;
    }

    private void removeOverlay(View view) {
        if (windowManager != null && view != null) {
            try {
                // Cancelling the animation keeps a fade's end action from running after removal.
                view.animate().cancel();
                windowManager.removeView(view);
            } catch (Exception e) {
                XLog.e(TAG, "removeOverlay failed", e);
            }
        }
    }
}
