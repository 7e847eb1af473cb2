/*
 * Shows the statistics page with swipe-to-refresh off and a "statisticApi" bridge. The page can
 * close the activity or open StatisticDetailActivity, passing along its own type string.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.statistic.StatisticDetailActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

/**
 * 统计界面
 */

public class StatisticActivity extends InitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relayout.setEnabled(false);
        // Registered before loadUrl so the page can use statisticApi as soon as it loads.
        thisWebView.addJavascriptInterface(new Statisticscriptinterface(this,thisWebView,relayout),"statisticApi");
        thisWebView.loadUrl(Constant.statisticHtml);
    }

    private class Statisticscriptinterface extends JsInterface{
        private Context context;

        Statisticscriptinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout){
            super(context, webView, refreshLayout);
            this.context = context;

        }

        @JavascriptInterface
        @Override
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public void getDetail(String type) {
            Intent intent = new Intent(context,StatisticDetailActivity.class);
            // The page's string is forwarded unchanged as a String extra, unlike
            // SettingActivity.setUrl, which passes an int "type".
            intent.putExtra("type",type);
            // Uses startActivity with no result, so this page gets no notice when the detail
            // screen closes.
            startActivity(intent);
        }
    }
}
