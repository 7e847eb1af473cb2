/*
 * Hosts the query page and acts as a picker for whoever started it. The page reads the "pageData"
 * string from the launching intent, then calls setResultData, which returns RESULT_OK with the
 * page's text under "result" and closes the activity. Closing through goback finish()es without
 * calling setResult, so the caller sees no result.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

/**
 * 查询界面
 */

public class QueryActivity extends InitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        thisWebView.addJavascriptInterface(new queryjsinterface(this,thisWebView,relayout,intent),"queryApi");
        thisWebView.loadUrl(Constant.queryHtml);
    }



    private class queryjsinterface extends JsInterface {
        private Intent intent;
        /**
         * Cached after the first non-null read; if the extra is missing, every call reads the
         * intent again and returns null.
         */
        private String pageData = null;

        queryjsinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout,Intent intent) {
            super(context, webView, refreshLayout);
            this.intent = intent;
        }

        @JavascriptInterface
        @Override
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public String getPageData(){
            if(pageData == null){
                pageData = intent.getStringExtra("pageData");
            }
            return pageData;
        }

        @JavascriptInterface
        public void setResultData(String result){
            Intent intent = new Intent();
            intent.putExtra("result", result);
            // setResult must come before finish for the caller's onActivityResult to receive
            // "result".
            setResult(RESULT_OK,intent);
            finish();
        }
    }
}
