/*
 * Opens the statistic-detail page in a WebView with pull-to-refresh turned off and lets the page
 * read the launching intent's "type" extra through the "statisticApi" bridge.
 */
package com.fenveno.a313fm.statistic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class StatisticDetailActivity extends InitActivity {

    private class Statisticscriptinterface extends JsInterface{
        private Intent intent;
        Statisticscriptinterface(Context c, WebView webView, SwipeRefreshLayout refreshLayout, Intent intent){
            super(c, webView, refreshLayout);
            this.intent = intent;
        }
        @Override
        @JavascriptInterface
        public void goback() {
            // Closes the activity outright instead of stepping back through WebView history.
            StatisticDetailActivity.this.finish();
        }

        @JavascriptInterface
        public String getPageData() {
            // Returns null when the launching intent carries no "type" extra.
            return intent.getStringExtra("type");
        }
    }
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // relayout is still handed to the bridge below, but it is disabled for pull gestures.
        relayout.setEnabled(false);
        Intent intent = getIntent();
        thisWebView.addJavascriptInterface(new Statisticscriptinterface(this, thisWebView, relayout, intent), "statisticApi");
        thisWebView.loadUrl(Constant.statisticDetailHtml);
    }
}
