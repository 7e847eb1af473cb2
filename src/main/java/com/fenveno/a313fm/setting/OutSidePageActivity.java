/*
 * Hosts a WebView page that reads a launch type from the intent's "type" extra and calls back
 * through the "extApi" bridge. When the type is 1, a chrome client is installed so that file
 * inputs on the page open a system image picker. The picker result comes back through
 * onActivityResult, which answers whichever WebView callback is pending and then clears it. Back
 * presses and the page's goback both step back through WebView history before closing the
 * activity.
 */
package com.fenveno.a313fm.setting;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class OutSidePageActivity extends InitActivity {
    /**
     * Pending single-URI callback from the older openFileChooser hooks; set when a picker opens
     * and nulled once answered.
     */
    private ValueCallback mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private int FILE_CHOOSER_RESULT_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so only an explicit type of 1 enables file choosing; the
        // same value is exposed to the page through getType.
        int type = getIntent().getIntExtra("type", 0);
        if( type == 1){
            //打开上传文件的页面时开启
            allowChooseFile();
        }
        thisWebView.addJavascriptInterface(new extApi(this, thisWebView, type), "extApi");
        thisWebView.loadUrl(Constant.functionalHtml);
    }
    private void allowChooseFile(){

        thisWebView.setWebChromeClient(new WebChromeClient(){
            // These overloads carry no @Override because they are not part of the public
            // WebChromeClient API; older WebViews look them up by name.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });
    }

    private void openImageChooserActivity() {
        // Asks for any openable image content; the request code lets onActivityResult tell this
        // result apart from others.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no pending callback there is no page request to answer, so the result is
            // dropped.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // A cancelled picker or a missing intent yields null, which tells the page no file was
            // chosen.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-select pickers return clip data, so three picked images give a
                // three-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent also carries a single data URI, it replaces the clip array and
                // the callback gets exactly one URI.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        // Clearing after answering keeps a later result from reaching a request that was already
        // answered.
        mUploadCallbackAboveL = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed and routed to goBack; other keys return false as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }
    /**
     * 点击返回键触发，会退页面
     */
    public void goBack() {
        // Closes the activity only when no earlier page remains in the WebView history.
        if(thisWebView.canGoBack()){
            thisWebView.goBack();
        }else{
            finish();
        }
    }

    private class extApi extends JsInterface {
        private WebView webview;
        private int type;
        extApi(Context c, WebView webView, int type){
            super(c, webView);
            this.type = type;
            this.webview = webView;
        }
        @JavascriptInterface
        public int getType(){
            return this.type;
        }
        @Override
        @JavascriptInterface
        public void goback() {
                // Bridge methods are called off the UI thread, so the navigation is posted to the
                // WebView's thread.
                webview.post(new Runnable(){
                    @Override
                    public void run() {
                        goBack();
                    }
                });
        }
        @JavascriptInterface
        public void refresh() {
            // Posted for the same reason as goback; reload reruns the current page.
            thisWebView.post(new Runnable(){
                @Override
                public void run() {
                    thisWebView.reload();
                }
            });
        }
    }
}
