/*
 * Runs once when the process starts. It creates a WebView and destroys it at once, then
 * initializes the push service and registers with it. The registration result is only logged.
 */
package com.fenveno.a313fm;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class MainApplication extends Application {

    private static final String TAG = "Init";

    @Override
    public void onCreate() {
        super.onCreate();
        WebView webview = new WebView(this);
        // The WebView is destroyed right after it is built, so no instance outlives onCreate.
        webview.destroy();
        // 初始化云推送通道
        initCloudChannel(this);
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudChannel(Context ctx) {
        PushServiceFactory.init(ctx);
        // Registration reports back later; both callbacks only write a debug log, so a failure
        // does not stop start-up.
        PushServiceFactory.getCloudPushService().register(ctx, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }
}
