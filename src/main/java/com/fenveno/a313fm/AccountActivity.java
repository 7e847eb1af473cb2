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
 * Shows the account list page; edit and modify screens return with result code 1 to refresh it,
 * the search (request code 1) returns the picked account, and the scanner returns with request code 2.
 */
public class AccountActivity extends InitActivity {
    private accountjsinterface jsinterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsinterface=new accountjsinterface(this,thisWebView,relayout);
        thisWebView.addJavascriptInterface(jsinterface,"accountApi");
        thisWebView.loadUrl(Constant.accountListHtml);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Any child finishing with result code 1 refreshes the list, whatever the request code.
        if (resultCode == 1) {
            String script = "javascript:pullToRefresh()";
            thisWebView.loadUrl(script);
        }

        // Request code 2 is the one scan() passes. A missing "result" extra reaches the page as
        // the text "null".
        if(resultCode == RESULT_OK && data != null && requestCode == 2) {
            String scanResult = data.getStringExtra("result");
            // pass the scanned text as a quoted JS string literal
            String script = "javascript:getScanResult("+JSONObject.quote(String.valueOf(scanResult))+")";
            thisWebView.loadUrl(script);
        }
        // The account picked in the search opens for editing, as the list's own edit does.
        if (resultCode == RESULT_OK && data != null && requestCode == 1) {
            jsinterface.modify("account.EditAccount", data.getStringExtra("result"));
        }
    }
    private class accountjsinterface extends JsInterface{
        private Context context;
        accountjsinterface(Context context,WebView webView,SwipeRefreshLayout relayout){
            super(context,webView,relayout);
            this.context=context;
        }
        @Override
        @JavascriptInterface
        public void goback() {
            AccountActivity.this.finish();
        }
        @JavascriptInterface
        public void edit(String pageData) {
            Intent it=new Intent(context,QueryActivity.class);
            it.putExtra("pageData",pageData);
            AccountActivity.this.startActivityForResult(it,1);
        }
        @JavascriptInterface
        public void modify(String entity, String pageData){
            // The entity name is formatted into package_activity to build a class name. If no such
            // class exists, the error is only logged and no screen opens.
            String forClass = context.getString(R.string.package_activity,entity);
            try {
                Class<?> ourClass = Class.forName(forClass);
                Intent it = new Intent(context,ourClass);
                it.putExtra("pageData", pageData);
                AccountActivity.this.startActivityForResult(it, 1);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void scan(){
            // context is this activity, so the cast holds.
            ScanerActivity.gotoActivity((Activity) context,2);
        }
    }

}
