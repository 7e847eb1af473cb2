/*
 * Shows the account-edit page in the web view that InitActivity provides, and attaches an
 * "editAccountApi" bridge built around the launching Intent. The page reads its input through
 * getPageData, which returns that Intent's "pageData" extra, and closes the activity through
 * goback, either with or without a result code.
 */
package com.fenveno.a313fm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class EditAccountActivity extends InitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Pull-to-refresh is turned off for this page.
        relayout.setEnabled(false);
        thisWebView.addJavascriptInterface(new editAccountjsinterface(this, thisWebView, relayout, intent), "editAccountApi");
        thisWebView.loadUrl(Constant.editAccountHtml);
    }

    private class editAccountjsinterface extends JsInterface {

        private Intent intent;

        editAccountjsinterface(Context context, WebView webView, SwipeRefreshLayout relayout, Intent intent) {
            super(context, webView, relayout);
            this.intent = intent;
        }

        @Override
        @JavascriptInterface
        public void goback() {
            EditAccountActivity.this.finish();
        }

        @JavascriptInterface
        public String getPageData(){
            return intent.getStringExtra("pageData");
        }
        @JavascriptInterface
        public void goback(String index){
            // The page passes the result code as text. For example, "3" gives setResult(3), while
            // text that is not a decimal int throws NumberFormatException before finish, so the
            // activity stays open.
            EditAccountActivity.this.setResult(Integer.parseInt(index));
            EditAccountActivity.this.finish();
        }
    }
}
