/*
 * Shows the login page in a full-screen WebView and exposes native calls to it as "android" and
 * "loginApi". The page can read the account passed in the launching Intent, store a server address
 * in the default SharedPreferences and open the forgotten-password screen. After a login it can
 * record the new account and switch to it. The isSetServer flag tracks whether the page is in
 * server-setting mode and decides what back does.
 */
package com.fenveno.a313fm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.Util;
import com.fenveno.view.Progress;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * The Intent that launched this activity, read by getLoginInfo.
     */
    Intent it;
    Dialog dialog;
    /**
     * Changed only by the page, through setIsSetServer.
     */
    boolean isSetServer;
    WebView LoginWebView;

    SwipeRefreshLayout relayout;
    public boolean isSetServer() {
        return isSetServer;
    }

    public void setSetServer(boolean isSetServer) {
        this.isSetServer = isSetServer;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setAppLang(this);
        it = this.getIntent();
        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LoginWebView = new WebView(this);
        dialog = Progress.createLoadingDialog(this, "", "big");
        dialog.show();
        LoginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { //使用WebView而不是默认浏览器显示页面
                // Only the app's own pages are loaded here, where the bridges are attached.
                if (url.startsWith("file:///android_asset/")) LoginWebView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) { //当页面加载完成时
                dialog.dismiss();
                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书错误时取消加载
            }
        });
        WebSettings webSettings = LoginWebView.getSettings();
        // Without JavaScript the page could not reach the android and loginApi objects.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //允许本地页面跨域访问
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layout.addView(LoginWebView, layoutParams);
        setContentView(layout);
        // Both bridges are added before loadUrl because WebView exposes them only from the next
        // page load.
        LoginWebView.addJavascriptInterface(new JsInterface(this, LoginWebView) {
            @Override
            public void goback() {
            }
        }, "android");
        LoginWebView.addJavascriptInterface(new Loginscriptinterface(this, LoginWebView), "loginApi");
        LoginWebView.loadUrl(Constant.loginHtml);
        FixWindowSoftInputMode.assistActivity(this); //解决软键盘遮盖被EditText的问题

    }

    @Override
    public void onBackPressed() {
        // In server-setting mode, back asks the page to leave that mode instead of closing the
        // activity. The flag is not changed here; only setIsSetServer from the page changes it.
        if (this.isSetServer()) {
            LoginWebView.loadUrl("javascript:setIsSetServer(false)");
        } else {
            super.onBackPressed();
        }
    }

    private class Loginscriptinterface extends JsInterface {
        private Context context;

        Loginscriptinterface(Context context, WebView webView) {
            super(context, webView);
            this.context = context;
        }

        @JavascriptInterface
        public String getLoginInfo() {
            // Returns "" when there is no Intent or when it asks for a new account. Otherwise it
            // returns the "account" extra, which is null if that extra was never set.
            if (it != null) {
                if (it.getBooleanExtra("addNewAccount", false)) return "";
                return it.getStringExtra("account");
            }
            return "";
        }

        @JavascriptInterface
        public void openForgetAct(String type) {
            // This local Intent shadows the field it, so the launching Intent is left untouched.
            Intent it = new Intent(context, ForgetPwActivity.class);
            it.putExtra("type", type);
            startActivity(it);
        }

        @JavascriptInterface
        public void setServer(String address) {
            // The address is stored under "serverAdd", and getCurrServer returns "" until an
            // address has been saved.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("serverAdd", address);
            editor.apply();
        }

        @JavascriptInterface
        public String getCurrServer() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            return sp.getString("serverAdd", "");
        }

        @JavascriptInterface
        public void setIsSetServer(boolean isSetServer) {
            LoginActivity.this.setSetServer(isSetServer);
        }

        @JavascriptInterface
        public void storageLoginInfo(String loginInfo, String subAccount) throws ClassNotFoundException, JSONException {
            // Malformed JSON, or a missing "hrid" or "penum" key, throws JSONException out of this
            // method.
            JSONObject loginJsonObj = new JSONObject(loginInfo);
            // An hrid already on record only shows a message; nothing is stored and the current
            // account stays as it is.
            if (GetJson.isAccountExisting(loginJsonObj.getString("hrid"))) {
                alert(context.getString(R.string.account_is_existing));
            } else {
                JSONObject subJsonObj = new JSONObject(subAccount);
                // The relaccount row and its check-time row are added before the switch, so the
                // new account is already in the tables when Util.switchCurrentAccount runs.
                ParseJson.addRelAccount(loginJsonObj, subJsonObj);
                ParseJson.addCheckUpdateTime(loginJsonObj.getString("hrid"), loginJsonObj.getString("penum"));
                Util.switchCurrentAccount(context, loginInfo, subAccount);
            }

        }

        @Override
        public void goback() {
        }
    }
}
