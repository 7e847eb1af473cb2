/*
 * Shows a task detail web page, handing it the launching intent's "pageData" extra through the
 * "rctaskApi" bridge. When the page opens an item with openLoc, the activity's own launching
 * intent object is rewritten with the item's data, retargeted at RctaskItemActivity and started
 * for a result. A back key first closes a mask that the page has flagged through setishow;
 * otherwise it finishes the activity.
 */
package com.fenveno.a313fm.rctask;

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

public class RctaskDetailActivity extends InitActivity {
    private boolean ishow = false;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The intent is read before super.onCreate and passed to the bridge, which reads and later
        // mutates this same object.
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        Rctaskdetailscriptinterface jsApi = new Rctaskdetailscriptinterface(this, thisWebView, relayout, intent);
        thisWebView.addJavascriptInterface(jsApi, "rctaskApi");
        thisWebView.loadUrl(Constant.rctaskDetailHtml);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(ishow){
                ishow = false;
                thisWebView.loadUrl("javascript:closeMask()");
                // Only the mask is closed and the flag is cleared; the activity stays open.
                return false;
            }else{

                // The activity finishes, and the key still continues to the default handling
                // below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class Rctaskdetailscriptinterface extends JsInterface {
        private Context context;
        /**
         * This is the same object the activity was started with, so after openLoc("X") a later
         * getPageData returns "X".
         */
        private Intent it;
        Rctaskdetailscriptinterface(Context context, WebView thisWebView, SwipeRefreshLayout relayout, Intent it){
            super(context, thisWebView, relayout);
            this.context = context;
            this.it = it;
        }

        @Override
        @JavascriptInterface
        public void goback(){
            RctaskDetailActivity.this.finish();
        }

        @JavascriptInterface
        public String getPageData(){
            return it.getStringExtra("pageData");
        }

        @JavascriptInterface
        public void openLoc(String item){
            this.it.putExtra("pageData", item);
            this.it.setClass(this.context, RctaskItemActivity.class);
            // The reused intent keeps any other extras it was launched with, and request code 1 is
            // not handled in this class.
            RctaskDetailActivity.this.startActivityForResult(this.it, 1);
        }

        @JavascriptInterface
        public void setishow(){
            ishow = true;
        }
    }
}
