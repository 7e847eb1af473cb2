/*
 * Shows the forgot-password page with pull-to-refresh turned off. Its forgetApi bridge gives the
 * page the type extra of the launching Intent and closes the screen on goback.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class ForgetPwActivity extends InitActivity {
    Intent it;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        relayout.setEnabled(false);

        it = this.getIntent();
        thisWebView.addJavascriptInterface(new forgetjsinterface(this,thisWebView,it),"forgetApi");
        thisWebView.loadUrl(Constant.forgetPwHtml);
    }
    private class forgetjsinterface extends JsInterface {
        private Intent it;

        forgetjsinterface(Context context, WebView webView,Intent it) {
            super(context, webView);
            this.it=it;
        }
        @Override
        @JavascriptInterface
        public void goback() {
            ForgetPwActivity.this.finish();
        }
        @JavascriptInterface
        public String getType(){
            // Null when the launcher set no type extra.
            return it.getStringExtra("type");
        }
    }
}
