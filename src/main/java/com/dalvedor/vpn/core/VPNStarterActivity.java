/*
 * Runs the connect sequence in a short-lived Activity: refresh split rules unless every app goes
 * through the VPN, fetch the client config from the backend, obtain VPN consent if
 * VpnService.prepare asks for it, then start GarteRixService with that config and finish. Each
 * step starts the next one from its own callback, so the chain only holds while the Activity is
 * alive, and onDestroy cancels the refresh task and disposes the request. Every failure path goes
 * through finishWithFailure, which only stores a message and code; the failure broadcast itself is
 * sent once from onDestroy.
 */
package com.dalvedor.vpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvedor.base.async.XAsyncTask;
import com.dalvedor.base.util.XLog;
import com.dalvedor.vpn.core.api.VPNServiceApi;
import com.dalvedor.vpn.core.bean.BaseRespBean;
import com.dalvedor.vpn.core.bean.VPNClientConfig;
import com.dalvedor.vpn.core.network.BaseObserver;
import com.dalvedor.vpn.core.split.ExcludedAppsManager;
import com.dalvedor.vpn.core.split.SplitRoutesManager;

import io.reactivex.disposables.Disposable;
import retrofit2.adapter.rxjava2.RetrofitManager;

/**
 * VPN 启动入口 Activity。
 *
 * <p>流程：刷新分流规则 → 向后端请求 VPN 配置 → 请求 VPN 授权 →
 * 启动 {@link GarteRixService} → Activity finish。
 *
 * <p>失败时在 onDestroy 中通过广播通知。
 */
public class VPNStarterActivity extends AppCompatActivity {
    public static final String TAG = "VPNStarterActivity";
    /**
     * Stored in onReceiveVPNConfig so that startRealVpn can still read it after the consent dialog
     * returns.
     */
    private VPNClientConfig vpnClientConfig = null;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * Activity is started.
     */
    private ActivityResultLauncher launcher;

    /**
     * 待发送的失败信息，在 onDestroy 中通过广播发出。
     */
    private String pendingFailureMessage = null;
    /** 失败业务 code，与 pendingFailureMessage 同出同回收 */
    private String pendingFailureCode = null;
    private XAsyncTask<Boolean> refreshSplitRulesTask = null;
    private Disposable fetchConfigDisposable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                int resultCode = result.getResultCode();
                // Any code other than RESULT_OK, including the user backing out of the consent
                // dialog, ends as a permission-denied failure.
                if (resultCode == RESULT_OK) {
                    XLog.i(TAG, "onActivityResult: VPN permission granted");
                    startRealVpn();
                } else {
                    XLog.w(TAG, "onActivityResult: VPN permission denied, resultCode=" + resultCode);
                    finishWithFailure("VPN permission denied", GarteRixService.ERROR_CODE_PERMISSION_DENIED);
                }
            }
        });

        refreshSplitRulesThenFetchConfig();
    }

    /**
     * 建连前刷新分流规则；全部走 VPN 时跳过。
     *
     * <p>刷新失败时沿用缓存，继续请求配置。
     */
    private void refreshSplitRulesThenFetchConfig() {
        // When all apps go through the VPN the split rules are not used, so the refresh is
        // skipped.
        if (ExcludedAppsManager.isAllThroughVpn(this)) {
            XLog.i(TAG, "refreshSplitRules: skip, all through vpn");
            fetchVPNConfig();
            return;
        }
        XLog.i(TAG, "refreshSplitRules: start");
        // Both onSuccess and onFailed lead to fetchVPNConfig; the Boolean result is always TRUE
        // and is never read.
        refreshSplitRulesTask = XAsyncTask
                .<Boolean>create(() -> {
                    SplitRoutesManager.refreshBlocking(getApplicationContext());
                    return Boolean.TRUE;
                })
                .onSuccess(ok -> fetchVPNConfig())
                .onFailed(e -> {
                    XLog.w(TAG, "refreshSplitRules: failed, continue with cache: " + e.getMessage());
                    fetchVPNConfig();
                })
                .start();
    }

    /**
     * 取消分流规则刷新任务和配置请求；若有待发送的失败信息，发送一次失败广播。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and disposing here keeps late callbacks from the refresh or the config
        // request from continuing the chain after the Activity is gone.
        if (refreshSplitRulesTask != null) {
            refreshSplitRulesTask.cancel();
            refreshSplitRulesTask = null;
        }
        if (fetchConfigDisposable != null) {
            fetchConfigDisposable.dispose();
            fetchConfigDisposable = null;
        }
        // Only the message is checked, so a failure with a null code, as from onStartVPNFailed,
        // still broadcasts; a normal finish from startRealVpn leaves it null and sends nothing.
        if (pendingFailureMessage != null) {
            XLog.i(TAG, "onDestroy: notify connection failed, code=" + pendingFailureCode);
            GarteRixService.sendVPNConnectionFailedLocalBroadcast(
                    getApplicationContext(), pendingFailureMessage, pendingFailureCode);
            pendingFailureMessage = null;
        }
    }

    /**
     * 失败路径统一入口：记下失败信息并关闭 Activity。
     * 真正的 sendVPNConnectionFailedLocalBroadcast 在 {@link #onDestroy()} 中执行。
     */
    private void finishWithFailure(String failureMessage, String failureCode) {
        XLog.i(TAG, "finishWithFailure: message="
                + failureMessage + ", code=" + failureCode);
        // Stored instead of sent, so the broadcast goes out once the Activity is torn down,
        // whichever path finished it.
        pendingFailureMessage = failureMessage;
        pendingFailureCode    = failureCode;
        finish();
    }

    private void fetchVPNConfig() {
        VPNServiceApi vpnServiceApi = RetrofitManager.INSTANCE.create(VPNServiceApi.class);
        // The Disposable handed to onSubscribe is kept so that onDestroy can drop the request.
        vpnServiceApi.getIPAddress().subscribe(new BaseObserver<BaseRespBean<VPNClientConfig>>() {
            @Override
            public void onSubscribe(Disposable d) {
                fetchConfigDisposable = d;
            }

            @Override
            public void onSuccess(BaseRespBean<VPNClientConfig> result) {
                XLog.d(TAG, "result is : " + result.getData().getProxyIP());
                onReceiveVPNConfig(result.getData());
            }

            @Override
            public void onFail(int statusCode, String message, Throwable e) {
                XLog.w(TAG, "getIPAddress: failed, statusCode=" + statusCode + ", message=" + message);
                // 业务 code → failureCode 映射
                if (statusCode == GarteRixService.STATUS_UPGRADE_REQUIRED) {
                    finishWithFailure(message, GarteRixService.ERROR_CODE_UPGRADE_REQUIRED);
                    return;
                }
                if (statusCode == GarteRixService.STATUS_LOGIN_REQUIRED) {
                    finishWithFailure(message, GarteRixService.ERROR_CODE_LOGIN_REQUIRED);
                    return;
                }
                onStartVPNFailed(message);
            }
        });
    }

    private void onStartVPNFailed(String message) {
        XLog.w(TAG, "onStartVPNFailed: " + message);
        // A null code marks a generic failure that has no specific error code.
        finishWithFailure(message, null);
    }

    private void onReceiveVPNConfig(VPNClientConfig vpnClientConfig) {
        this.vpnClientConfig = vpnClientConfig;
        // prepare returns null when this app already holds VPN consent, so the service starts
        // directly; otherwise the returned intent opens the system consent dialog through
        // launcher.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            launcher.launch(intent);
        } else {
            startRealVpn();
            XLog.e(TAG, "Prepare vpn failed. directly start it");
        }
    }

    private void startRealVpn() {
        Intent serviceIntent = new Intent(getApplicationContext(), GarteRixService.class);
        serviceIntent.setAction(GarteRixService.ACTION_VPN_CONNECT);
        // The config travels as an extra under the key vpn_config, which has to match the key the
        // service reads.
        serviceIntent.putExtra("vpn_config", vpnClientConfig);
        startService(serviceIntent);
        // Finishes with no pending failure, so onDestroy sends no failure broadcast.
        finish();
    }

    /**
     * Sends the disconnect action to the same service through startService.
     */
    private void stopVpn() {
        Intent serviceIntent = new Intent(getApplicationContext(), GarteRixService.class);
        serviceIntent.setAction(GarteRixService.ACTION_VPN_DISCONNECT);
        startService(serviceIntent);
    }
}
