/*
 * Shows a task item web page and gives it the launching intent's "pageData" extra through the
 * "rctaskItemApi" bridge, with goback closing the activity.
 */
package com.fenveno.a313fm.rctask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class RctaskItemActivity extends InitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Pull-to-refresh stays enabled, but the listener stops the spinner at once and reloads
        // nothing.
        relayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                relayout.setRefreshing(false);
            }
        });
        Rctaskitemscriptinterface jsApi = new Rctaskitemscriptinterface(this,thisWebView, relayout, intent);
        thisWebView.addJavascriptInterface(jsApi, "rctaskItemApi");
        thisWebView.loadUrl(Constant.rctaskItemHtml);
    }

    private class Rctaskitemscriptinterface extends JsInterface {
        private Intent it;
        Rctaskitemscriptinterface(Context context, WebView thisWebView, SwipeRefreshLayout relayout, Intent it) {
            super(context, thisWebView, relayout);
            this.it = it;
        }

        @Override
        @JavascriptInterface
        public void goback(){
            RctaskItemActivity.this.finish();
        }

        @JavascriptInterface
        public String getPageData(){
            // Returns whatever the caller put in "pageData", or null if the extra is absent.
            return it.getStringExtra("pageData");
        }
    }
}
