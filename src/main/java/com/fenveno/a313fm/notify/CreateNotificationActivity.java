/*
 * Shows a notification-composing web page in the inherited WebView and exposes a bridge to its
 * script as "createNotificationApi". Back presses are handed to the page. If the page has flagged
 * an open scope view through setishow, the key calls closeNoticeScope(). Otherwise it calls
 * back(), and the page later ends the activity through goback or the dialog's confirm button. The
 * page's query call opens QueryActivity for a result. On RESULT_OK the returned "result" extra is
 * stored in the bridge, and the page is told to run getNoticescope() so it can read that value
 * back.
 */
package com.fenveno.a313fm.notify;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.a313fm.QueryActivity;
import com.fenveno.a313fm.R;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;

public class CreateNotificationActivity extends InitActivity{
    /**
     * The page sets the flag through setishow, and the next back key clears it.
     */
    private boolean ishow = false;
    /**
     * Kept as a field because onActivityResult must write the returned scope into the same bridge
     * instance the page talks to.
     */
    private createNotificationjsinterface jsApi;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Pull-to-refresh is turned off for this page.
        relayout.setEnabled(false);
        jsApi = new createNotificationjsinterface(this, thisWebView, relayout);
        // The bridge is registered before loadUrl so the page's script finds it under this name
        // when the page loads.
        thisWebView.addJavascriptInterface(jsApi, "createNotificationApi");
        thisWebView.loadUrl(Constant.createNotificationHtml);
    }

    @Override
    public void onBackPressed() {
        // The activity does not finish itself here; the page's back() decides, and it ends the
        // activity through goback or the dialog.
        thisWebView.loadUrl("javascript:back()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == RESULT_OK){
            // The request code is not checked, so any OK result from a started activity lands
            // here. The value is stored before the script call so that getNoticescope() already
            // returns it when the page asks.
            jsApi.setNoticescope(intent.getStringExtra("result"));
            thisWebView.loadUrl("javascript:getNoticescope()");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(ishow){
                ishow = false;
                thisWebView.loadUrl("javascript:closeNoticeScope()");
                // Only the scope view is closed and the flag is cleared, so the next back key goes
                // to back().
                return false;
            }else{
                // Handled here, so the key does not reach onBackPressed, which calls back() again.
                thisWebView.loadUrl("javascript:back()");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bridge whose public annotated methods the page calls by name on the "createNotificationApi"
     * object.
     */
    private class createNotificationjsinterface extends JsInterface {

        private Context context;
        /**
         * Holds null until the page or onActivityResult sets it.
         */
        private String noticescope;

        createNotificationjsinterface(Context context, WebView thisWebView, SwipeRefreshLayout relayout){
            super(context, thisWebView, relayout);
            this.context = context;

        }

        @JavascriptInterface
        public void setNoticescope(String value){
            this.noticescope = value;
        }

        @JavascriptInterface
        public String getNoticescope(){
            return noticescope;
        }

        @Override
        @JavascriptInterface
        public void goback(){
            // Overrides the base bridge's goback so the page can close this activity.
            CreateNotificationActivity.this.finish();
        }

        @JavascriptInterface
        public void query(String pageData) {
            Intent intent = new Intent(context, QueryActivity.class);
            intent.putExtra("pageData", pageData);
            // The result comes back through onActivityResult, which reads the "result" extra.
            CreateNotificationActivity.this.startActivityForResult(intent, 1);
        }

        @JavascriptInterface
        public void dialog(String title, String msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // An empty title leaves the dialog untitled. The title must not be null, or equals
            // throws before the dialog is built.
            if (!title.equals("")) {
                builder.setTitle(title);
            }
            builder.setMessage(msg);
            builder.setPositiveButton(context.getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming leaves the page by finishing the activity.
                            CreateNotificationActivity.this.finish();
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only closes the dialog and keeps the page open.
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

        @JavascriptInterface
        public void setishow(){
            // Raised by the page when its scope view opens; onKeyDown reads and clears it.
            ishow = true;
        }
    }
}
