/*
 * Shows the settings page and gives it a "settingApi" bridge. Through the bridge the page can read
 * version data, check for updates, open OutSidePageActivity by an int type, switch the app
 * language, log out, and ask whether more than one related account is stored. Language change and
 * logout both end by clearing the task stack and starting a fresh screen. The activity also
 * handles file-chooser results for request code FILE_CHOOSER_RESULT_CODE: each result goes to
 * whichever upload callback is pending, which is then cleared, so a callback is served only once.
 */
package com.fenveno.a313fm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fenveno.a313fm.setting.OutSidePageActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.LocalJsonResolutionUtils;
import com.fenveno.util.UpdateManager;
import com.fenveno.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */

public class SettingActivity extends InitActivity {

    // 上传图片的回调
    private ValueCallback mUploadMessage;
    /**
     * Multi-URI callback form; when both callbacks are set, onActivityResult serves this one.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Request code shared by openImageChooserActivity and onActivityResult; both must use the same
     * value.
     */
    private int FILE_CHOOSER_RESULT_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the swipe-to-refresh gesture on this page.
        relayout.setEnabled(false);

        // Uses the two-argument JsInterface constructor, so this bridge gets no refresh layout.
        thisWebView.addJavascriptInterface(new settingjsinterface(this,thisWebView),"settingApi");
        thisWebView.loadUrl(Constant.settingHtml);
    }

    private class settingjsinterface extends JsInterface{
        private Context context;


        settingjsinterface(Context context, WebView webView) {
            super(context, webView);
            this.context = context;
        }

        @JavascriptInterface
        @Override
        public void goback() {
            finish();
        }

        @JavascriptInterface
        public String getVerName(){
            return Util.getVersionName(context);
        }
        @JavascriptInterface
        public int getVerCode(){
            return Util.getVersionCode(context);
        }

        @JavascriptInterface
        public void checkUpdate(String versionCode,String version){
            //检查软件更新
            new UpdateManager(context).checkUpdate(versionCode,version);
        }

        @JavascriptInterface
        public void setUrl(int type){
            Intent intent = new Intent(context,OutSidePageActivity.class);
            intent.putExtra("type",type);
            // Started from the context, the one passed in onCreate, so it stacks on top of this
            // activity.
            context.startActivity(intent);
        }
        @JavascriptInterface
        public void changeLang(String loc) throws ClassNotFoundException {
            // The locale is applied first, then stored under "language"; commit writes it
            // synchronously, so the saved value is in place before the task is restarted.
            Util.setAppLang(context,loc);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("language",loc);
            ed.commit();
            // Clears the back stack and starts the index screen, so every page is rebuilt in the
            // new language.
            Util.clearTaskNStartActivity(context,"Index");// 返回首页
        }

        @JavascriptInterface
        public  String getCurrLang(){
            return LocalJsonResolutionUtils.getCurrLang(context);
        }

        @JavascriptInterface
        public String getLangList() throws JSONException {
            // Parsing and then re-serializing means non-array JSON throws JSONException to the
            // bridge instead of reaching the page.
            return new JSONArray(LocalJsonResolutionUtils.getJson(context,"language.json")).toString();
        }

        /**
         * 注销账号 直接清楚所有数据,跳转回登录界面
         */
        @JavascriptInterface
        public void logout() {
            // The peab, roleaccount and phone values must be copied before the editor below clears
            // them, or LoginActivity would receive only empty strings.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject account = new JSONObject();
            try {
                account.put("peab",sp.getString("peab",""));
                account.put("roleaccount",sp.getString("roleaccount",""));
                account.put("phone",sp.getString("phone",""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //删除推送的绑定关系
            Util.cloudPushUnbindAccount();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("hrid","");
            editor.putString("penum","");
            editor.putString("peab","");
            editor.putString("roleaccount","");
            editor.putString("phone","");
            editor.putString("rcwoRefreshTime","");
            editor.putString("displayName","");
            editor.putString("selfregister","");
            editor.putString("ispemgr","");
            // Marks the user as logged out and resets lastReminderTime to 0; every other listed
            // key is cleared to the empty string.
            editor.putBoolean("login",false);
            editor.putLong("lastReminderTime",0);
            // commit is synchronous, so the cleared values are stored before the task is restarted
            // below.
            editor.commit();
            Util.clearLocalData();
            Intent intent = new Intent(context,LoginActivity.class);
            // The saved account fields travel to LoginActivity as a JSON string under "account".
            intent.putExtra("account",account.toString());
            //删除表中关联账号的所有数据
            ParseJson.delAllRelAccount();
            // Clears the back stack, so back from the login screen cannot return to pages of the
            // old session.
            Util.clearTaskNStartActivityWithData(context,intent);
        }

        /**
         * 查询本机中的关联Account数据是否多于一条
         */
        @JavascriptInterface
        public boolean haveRelAccount(){
            // True only when at least two related-account records are stored locally.
            return GetJson.getRelAccountTotal() > 1;
        }
    }

    /**
     * Offers only openable sources of any image type, wrapped in a system chooser titled "Image
     * Chooser"; the pick returns through onActivityResult.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i,
                "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Returns early when no upload callback is pending, so a stray result does nothing.
            if (null == mUploadMessage && null == mUploadCallbackAboveL)
                return;
            // Null when the pick is cancelled or no intent comes back; the older callback receives
            // this single value.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                // Cleared after delivery so the next chooser request starts with no stale
                // callback.
                mUploadMessage = null;
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Guards direct calls; when called from onActivityResult the request code and callback
        // have already been checked.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Clip data carries multiple picks, one URI per item; for example, three selected
                // images give an array of three.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When a data string is present it replaces any clip-data array with a one-element
                // array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Delivered even when null, after a cancel or a non-OK result, so the WebView's file
        // request is answered.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }
}
