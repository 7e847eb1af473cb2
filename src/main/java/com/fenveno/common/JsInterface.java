/*
 * Bridges JavaScript in a WebView to Android. Page scripts call these methods to read string
 * resources, account preferences and request URLs, show toasts and dialogs, open activities, drive
 * a pull-to-refresh layout, check for unsynced records, and read or delete files under the app
 * folder. Methods reached from JavaScript run off the UI thread, so the ones that touch views post
 * a Runnable to the WebView. Dialog buttons send their answer back by loading a javascript: URL.
 * Subclasses supply goback, and only instances built with the three-argument constructor can use
 * the refresh methods.
 */
package com.fenveno.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenveno.a313fm.R;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.util.LocalJsonResolutionUtils;
import com.fenveno.util.Util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsInterface {

    private Context context;
    /**
     * Null when the two-argument constructor is used; setRefresh, refreshComplete, isRefresing and
     * the enable toggles all need it set.
     */
    private SwipeRefreshLayout refreshLayout;
    private WebView webView;

    protected JsInterface(Context context, WebView webView){
        this.context = context;
        this.webView = webView;
    }

    protected JsInterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout){
        this.context = context;
        this.webView = webView;
        this.refreshLayout = refreshLayout;
    }

    @JavascriptInterface
    public String getString(String stringName){
        // Resolves a resource name such as compressing_img to its id at run time. A name with no
        // matching string gives id 0, and getString then throws.
        int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return context.getString(id);
    }

    @JavascriptInterface
    public String getCustomString(String stringName,String extraString){
        int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        String format = context.getString(id);
        // The resource text is a format string taking one argument; for a text containing %s and
        // an extraString of X, the result has X in place of %s.
        return String.format(format,extraString);
    }

    @JavascriptInterface
    public boolean isNetworkAvailable(){
        return Util.isNetworkAvailable(context);
    }

    @JavascriptInterface
    public void showToast(String msg){
        Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String getAccountInfo(){
        JSONObject accountInfoObj = new JSONObject();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            accountInfoObj.put("hrid", pref.getString("hrid", ""));
            accountInfoObj.put("penum", pref.getString("penum", ""));
            // selfregister falls back to N, and the other three fields fall back to empty strings.
            accountInfoObj.put("selfregister", pref.getString("selfregister", "N"));//default is N
            accountInfoObj.put("ispemgr", pref.getString("ispemgr", ""));
        }catch (JSONException e){
            Toast.makeText(context,context.getString(R.string.account_info_error),Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("hrid", "");
            editor.putString("penum", "");
            editor.putString("selfregister", "N");
            editor.putString("ispemgr", "");
            editor.putBoolean("login", false);
            e.printStackTrace();
        }
        // A JSON object string with up to four fields, e.g.
        // {"hrid":"","penum":"","selfregister":"N","ispemgr":""} when nothing is stored.
        return accountInfoObj.toString();
    }

    @JavascriptInterface
    public void alert(String content){
        // The confirm button only closes the dialog, and nothing is reported back to the page.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(content);
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * confirm and cancel are JavaScript source, run in the page when their button is pressed; an
     * empty string means that button only closes the dialog. The dialog cannot be dismissed with
     * back or an outside tap, so the user must choose a button.
     */
    @JavascriptInterface
    public void dialog(final String title, final String msg, final String confirm, final String cancel){
        final WebView mWebView = webView;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An empty title leaves the dialog untitled; a null title throws here.
        if(!title.equals("")){
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(!confirm.equals("")){
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:"+confirm);
                        }
                    };
                    // Queued on the WebView's thread, so the script runs after this click handler
                    // returns and the dialog has been dismissed.
                    mWebView.post(runnable);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(!cancel.equals("")){
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:"+cancel);
                        }
                    };
                    mWebView.post(runnable);
                }
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Single-button form of the dialog above, with the same title, message and confirm rules and
     * no cancel button.
     */
    @JavascriptInterface
    public void dialog(final String title, final String msg, final String confirm){
        final WebView mWebView = webView;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(!title.equals("")){
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(!confirm.equals("")){
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:"+confirm);
                        }
                    };
                    mWebView.post(runnable);
                }
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    @JavascriptInterface
    public String getsyslang(){
        return LocalJsonResolutionUtils.getCurrLang(context);
    }

    @JavascriptInterface
    public void openAct(String actName){
        // package_activity is a format string that places the short name into its argument to form
        // a class name. A name that resolves to no class is only logged, and no activity opens.
        String fullActName = context.getString(R.string.package_activity,actName);
        try {
            Intent intent = new Intent(context, Class.forName(fullActName));
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openActWithData(String actName,String data){
        String fullActName = context.getString(R.string.package_activity,actName);
        try {
            Intent intent = new Intent(context, Class.forName(fullActName));
            // Stored as a String under the pageData extra.
            intent.putExtra("pageData", data);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setRefresh(){
        // refreshLayout is a view, so the change is posted to the WebView's thread instead of
        // being made on the JavaScript bridge thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        };
        webView.post(runnable);
    }

    @JavascriptInterface
    public void refreshComplete(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        };
        webView.post(runnable);
    }

    @JavascriptInterface
    public boolean isRefresing(){
        // Read directly on the calling thread, without posting.
        return refreshLayout.isRefreshing();
    }

    @JavascriptInterface
    public abstract void goback();

    //get string resource formatted with a parameter
    @JavascriptInterface
    public String getString(String stringName,String param){
        int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return context.getString(id,param);
    }

    @JavascriptInterface
    public String getReqUrl(String pageName){
        // Looks up the string named pageName plus Url, e.g. login gives loginUrl, which holds the
        // request path.
        int id = context.getResources().getIdentifier(pageName+"Url", "string", context.getPackageName());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no serverAdd saved, the path is formatted into release_requestUrl. Otherwise the
        // result is serverAdd, then /rest/, then the path, e.g. S/rest/P.
        if(pref.getString("serverAdd","").equals("")){
            return context.getString(R.string.release_requestUrl,context.getString(id));
        }else{
            return pref.getString("serverAdd","")+"/rest/"+context.getString(id);
        }
    }

    @JavascriptInterface
    public String getJsonFromFile(final String pageName) throws JSONException {
        // Reads pageName plus .json, e.g. index.json, through LocalJsonResolutionUtils.
        return LocalJsonResolutionUtils.getPageText(context,pageName+".json");
    }

    @JavascriptInterface
    public void setRefreshDisable(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshLayout.setEnabled(false);
            }
        };
        webView.post(runnable);
    }

    @JavascriptInterface
    public void setRefreshEnabled(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshLayout.setEnabled(true);
            }
        };
        webView.post(runnable);
    }

    @JavascriptInterface
    public void openWirelessSetting(){
        Intent intent = new Intent( Settings.ACTION_WIRELESS_SETTINGS);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public boolean checkCanSync(String hrid, String penum){
        // escape single quotes so the values stay inside the SQL string literals
        String safeHrid = String.valueOf(hrid).replace("'", "''");
        String safePenum = String.valueOf(penum).replace("'", "''");
        // Example: an hrid of O'Neil becomes O''Neil, so the condition reads hrid = 'O''Neil'. A
        // null argument becomes the text null.
        String whereCondition = "hrid = '"+safeHrid+"' and penum = '"+safePenum+"'";
        BigInteger completedTotal = RcwolistEntityHelper.inst().getTotal("rcwolist",whereCondition+" and schedule = 'Completed'");
        BigInteger unsyncTotal = EventReportEntityHelper.inst().getTotal("eventreport",whereCondition+" and syncstatus = 'UnSync'");
        // True when, for this account, at least one rcwolist row is Completed or at least one
        // eventreport row is UnSync.
        return completedTotal.intValue()>0 || unsyncTotal.intValue()>0;
    }

    @JavascriptInterface
    public boolean checkCanSync(){
        // The same test as above across all accounts, with no hrid or penum filter.
        BigInteger completedTotal = RcwolistEntityHelper.inst().getTotal("rcwolist","schedule = 'Completed'");
        BigInteger unsyncTotal = EventReportEntityHelper.inst().getTotal("eventreport","syncstatus = 'UnSync'");
        return completedTotal.intValue()>0 || unsyncTotal.intValue()>0;
    }

    @JavascriptInterface
    public void deleteFile(String filePath){
        File file = new File(filePath);
        // Paths that resolve outside ROOTPATH are ignored without any report.
        if(!isUnderRootPath(file)){
            return;
        }
        if(file.exists()){
            file.delete();
        }
    }

    @JavascriptInterface
    public String fileToBase64(String filePath) {
        File file = new File(filePath);
        // Returns an empty string for paths outside ROOTPATH and for missing files.
        if(!isUnderRootPath(file) || !file.exists()){
            return "";
        }
        return Util.fileToBase64(file);
    }

    private static boolean isUnderRootPath(File file) {
        try {
            // Canonical forms resolve .. segments and symbolic links before the comparison, so
            // ROOTPATH/picture/../../x resolves outside the root and is rejected.
            String base = new File(Constant.ROOTPATH).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling folder from passing the prefix test:
            // ROOTPATH2/x starts with ROOTPATH but not with ROOTPATH/.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // Any failure to resolve a path counts as outside.
            return false;
        }
    }
}
