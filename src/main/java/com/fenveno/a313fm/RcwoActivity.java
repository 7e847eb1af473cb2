/*
 * Shows the work-order page with an "rcwoApi" bridge; it scans the same way the task screen does.
 * scan() asks for permissions and opens ScanerActivity for a result. An OK result's "result" extra
 * is escaped and handed to the page's getScanResult; goback simply finishes.
 */
package com.fenveno.a313fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

import org.json.JSONObject;

/**
 * 工单界面
 */

public class RcwoActivity extends InitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisWebView.addJavascriptInterface(new Rcwoscriptinterface(this,thisWebView,relayout),"rcwoApi");
        thisWebView.loadUrl(Constant.rcwoHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with an intent reaches the page; a cancel or back press in the scanner
        // leaves the page untouched.
        if(resultCode == RESULT_OK && data !=null) {
            String result = data.getStringExtra("result");
            thisWebView.loadUrl("javascript:getScanResult(" + jsString(result) + ")");
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private class Rcwoscriptinterface extends JsInterface {
        private Context context;
        Rcwoscriptinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout) {
            super(context, webView, refreshLayout);
            this.context = context;
        }

        @JavascriptInterface
        @Override
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public void scan() {
            // Works only because context is this activity; the scanner's result comes back with
            // request code 1.
            ScanerActivity.gotoActivity((Activity)context,1);
        }
    }
}
