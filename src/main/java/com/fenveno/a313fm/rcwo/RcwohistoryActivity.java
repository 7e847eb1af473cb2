/*
 * Shows a history web page for work orders through the "rcwohistoryApi" bridge. It passes the
 * launching intent's "pageData" extra to the page and lets the page close the activity. A back key
 * first closes a mask the page has flagged through setishow, and otherwise finishes the activity.
 */
package com.fenveno.a313fm.rcwo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class RcwohistoryActivity extends InitActivity {
    /**
     * The page sets the flag through setishow, and the next back key clears it.
     */
    private boolean ishow = false;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        rcwohistoryjsinterface jsApi = new rcwohistoryjsinterface(this, thisWebView, relayout, intent);
        thisWebView.addJavascriptInterface(jsApi, "rcwohistoryApi");
        thisWebView.loadUrl(Constant.rcwohistoryHtml);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(ishow){
                ishow = false;
                // Only the mask is closed and the activity stays open.
                thisWebView.loadUrl("javascript:closeMask()");
                return false;
            }else{
                // With no mask open, the activity finishes, and the key then continues to the
                // default handling below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class rcwohistoryjsinterface extends JsInterface {
        Intent intent;
        rcwohistoryjsinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout, Intent intent){
            super(context, webView, refreshLayout);
            this.intent = intent;
        }

        @Override
        @JavascriptInterface
        public void goback(){
            // Lets the page close this activity directly.
            RcwohistoryActivity.this.finish();
        }

        @JavascriptInterface
        public String getWonum(){

            // Despite the method name, this returns the whole "pageData" extra unchanged, or null
            // when the caller did not set it.
            return intent.getStringExtra("pageData");
        }

        @JavascriptInterface
        public void setishow(){
            // Called by the page when its mask opens, so the next back key closes the mask instead
            // of the activity.
            ishow = true;
        }
    }
}
