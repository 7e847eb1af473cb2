/*
 * Base activity that builds the screen for its subclasses: a WebView inside a SwipeRefreshLayout
 * inside a LinearLayout. Subclasses reach these through the protected fields thisWebView,
 * relayout, layout and dialog. They must call super.onCreate first, because that is where the
 * fields are created. A loading dialog shows at start and whenever an asset page is opened, and
 * onPageFinished hides it. A pull-down runs the page's pullToRefresh function, but only when the
 * WebView is scrolled to its top.
 */
package com.fenveno.a313fm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenveno.common.JsInterface;
import com.fenveno.util.Util;
import com.fenveno.view.Progress;
import com.fenveno.view.SystemBarTintManager;

public class InitActivity extends Activity {

    protected Dialog dialog;
    protected IWebView thisWebView;
    protected LinearLayout layout;
    protected SwipeRefreshLayout relayout;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setAppLang(this);
        thisWebView = new IWebView(this);
        dialog = Progress.createLoadingDialog(this, "", "big");
        dialog.show();

        thisWebView.setWebViewClient(new WebViewClient() {
            // The framework calls this WebResourceRequest overload only on API 24 and later.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the app's own pages are loaded, where the bridges are attached; the loading
                // dialog shows until that page has finished.
                String url = request.getUrl().toString();
                if (url.startsWith("file:///android_asset/")) {
                    dialog.show();
                    view.loadUrl(url);
                }
                // Returning true for every URL stops the WebView from navigating on its own, so
                // every page change goes through the loadUrl call above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) { //当页面加载完成时
                dialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书错误时取消加载
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is turned on only for debuggable builds, and only
            // from KitKat, where this call first exists.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        layout = new LinearLayout(this);
        layout.setFitsSystemWindows(true);
        relayout = new SwipeRefreshLayout(this);

        LinearLayout.LayoutParams relp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layout.addView(relayout, relp);

        LinearLayout.LayoutParams webp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView is the only child of the SwipeRefreshLayout, which drives both the pull
        // gesture and the scroll-up check below.
        relayout.addView(thisWebView, webp);

        relayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            /** 处理刷新动作. */
            public void onRefresh() {
                // Posting queues the JavaScript call on the WebView's message queue instead of
                // running it inside the refresh callback.
                thisWebView.post(new Runnable() {
                    public void run() {
                        thisWebView.loadUrl("javascript:pullToRefresh()");
                    }
                });
            }
        });

        relayout.setOnChildScrollUpCallback(
                new SwipeRefreshLayout.OnChildScrollUpCallback() {
                    // A false result means the page is at its top, so a downward drag starts a
                    // refresh instead of scrolling the page.
                    @Override
                    public boolean canChildScrollUp(SwipeRefreshLayout relayout,
                                                    View child) {

                        // 如果Y轴位置大于0, 说明webview还可以向上滚动
                        return thisWebView.getScrollY() > 0;
                    }
                });

        relayout.setColorSchemeResources(R.color.theme_orange);

        changeStatusBarColor();

        setContentView(layout);
        // A default "android" bridge whose goback does nothing, so every subclass page has one
        // even if the subclass adds none of its own.
        thisWebView.addJavascriptInterface(new JsInterface(this, thisWebView, relayout) {
            @Override
            public void goback() {
            }
        }, "android");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window when a page never
        // finished loading.
        dialog.dismiss();
    }

    public void changeStatusBarColor() {
        // Translucent status and bar tinting need KitKat or later; on older versions the bars keep
        // their default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Util.setTranslucentStatus(this, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.theme_orange);//通知栏所需颜色
        }
    }
}
