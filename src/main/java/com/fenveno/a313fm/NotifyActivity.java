/*
 * Shows the notification list page in the inherited WebView and exposes a "notifyApi" bridge to
 * it. The page can close the activity, open CreateNotificationActivity, and read the "notifynum"
 * extra from the intent that launched this screen. When the create screen returns, the list is
 * told to refresh; the back key is handed to the page's own back() instead of closing the
 * activity.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.notify.CreateNotificationActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

/**
 * 通知列表界面
 */

public class NotifyActivity extends InitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launching intent is captured here so the bridge can read its extras later.
        thisWebView.addJavascriptInterface(new Notifyjsinterface(this,thisWebView,relayout,intent),"notifyApi");
        thisWebView.loadUrl(Constant.notifyListHtml);
    }



    private class Notifyjsinterface extends JsInterface {
        private Intent intent;
        private Context context;

        Notifyjsinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout,Intent intent) {
            super(context, webView, refreshLayout);
            this.context = context;
            this.intent = intent;
        }

        @JavascriptInterface
        @Override
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public void createNotification() {
            Intent notifyIntent = new Intent(context, CreateNotificationActivity.class);
            // Request code 1 is never checked; any return from this child activity triggers the
            // refresh in onActivityResult.
            startActivityForResult(notifyIntent, 1);
        }

        @JavascriptInterface
        public String getNotifyNum(){
            // Returns null when the launcher did not set "notifynum".
            return intent.getStringExtra("notifynum");
        }
    }

    @Override
    public void onBackPressed() {
        // Re-enables swipe-to-refresh and leaves closing to the page, which must call goback to
        // finish the activity.
        relayout.setEnabled(true);
        thisWebView.loadUrl("javascript:back()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including a cancelled one, so the list reloads whenever the
        // create screen closes.
        thisWebView.loadUrl("javascript:pullToRefresh()");
    }
}
