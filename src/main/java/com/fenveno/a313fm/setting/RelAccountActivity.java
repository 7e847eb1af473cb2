/*
 * Shows the related-account page in a WebView and exposes account operations to it through the
 * "relAccountApi" bridge. The hrid and penum of the current account are read from default
 * preferences once in onCreate and later decide whether a deletion hits the current account. In
 * that case nextAccount either switches to the most recent remaining account or clears the login
 * flag and passes "Login" to Util.clearTaskNStartActivity.
 */
package com.fenveno.a313fm.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.a313fm.LoginActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RelAccountActivity extends InitActivity {
    private String currHrid,currPenum;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys read as empty strings; these values are not refreshed while the activity
        // lives.
        currHrid = preferences.getString("hrid","");
        currPenum = preferences.getString("penum","");
        relayout.setEnabled(false);
        thisWebView.addJavascriptInterface(new RelAccountJsInterface(this, thisWebView), "relAccountApi");
        thisWebView.loadUrl(Constant.relAccountHtml);
    }

    private class RelAccountJsInterface extends JsInterface{
        private Context context;
        RelAccountJsInterface(Context c, WebView webView){
            super(c,webView);
            context = c;
        }
        @Override
        @JavascriptInterface
        public void goback() {
            RelAccountActivity.this.finish();
        }
        @JavascriptInterface
        public void logout(String hrid, String penum, boolean removeAccount) throws ClassNotFoundException{
            if ( removeAccount ){
                ParseJson.delRelAccount(hrid, penum);
            }
            // commit writes the login flag synchronously, so it is stored before the task is
            // handed to Util.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("login", false).commit();
            Util.clearTaskNStartActivity(context,"Login");
        }
        @JavascriptInterface
        public void deleteRelAccount(String hridpenum)throws JSONException, ClassNotFoundException {
            // The argument must be a JSON object with string keys hrid and penum; a missing key
            // throws JSONException before anything is deleted.
            JSONObject obj =new JSONObject(hridpenum);
            String hrid = obj.getString("hrid");
            String penum = obj.getString("penum");

            ParseJson.delRelAccount(hrid,penum);
            Util.deleteThumb(context, penum);

            // Only deleting the account that was current when this page opened triggers a switch.
            if ( hrid.equals(currHrid) && penum.equals(currPenum)){
                //删除的是当前账号，则切换账号
                nextAccount();
            }
        }

        @JavascriptInterface
        public String getRelAccountList() throws JSONException {
            return GetJson.getRelAccountList();
        }
        @JavascriptInterface
        public void addNewAccount(){
            Intent intent = new Intent(context, LoginActivity.class);
            // Marks the login page as adding another account; this activity stays underneath it.
            intent.putExtra("addNewAccount", true);
            startActivity(intent);
        }
        @JavascriptInterface
        public void switchAccount(String hridpenum)throws JSONException,ClassNotFoundException {
            RelAccountActivity.this.switchAccount(hridpenum);
        }
    }
    private void switchAccount(String hridpenum)throws JSONException,ClassNotFoundException{
        // The same hridpenum string sets the current account and refreshes its last-login time
        // before "Index" is passed to Util.clearTaskNStartActivity.
        Util.switchCurrentAccount(this, hridpenum);
        ParseJson.updateLastLoginTime(hridpenum);
        Util.clearTaskNStartActivity(this,"Index");
    }
    private void nextAccount() throws JSONException, ClassNotFoundException{
        String nextAccount = GetJson.getRecentAccount();
        // An empty string from getRecentAccount means no other account remains.
        if ( nextAccount.equals("") ){
            //无次要账号，跳转至登陆页
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("login", false).commit();
            Util.clearTaskNStartActivity(this, "Login");
        }else{
            //有次要账号，切换至此账号的主页
            switchAccount(nextAccount);
        }
    }
}
