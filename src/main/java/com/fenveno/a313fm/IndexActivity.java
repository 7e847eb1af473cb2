/*
 * Hosts the home page in the WebView built by InitActivity and exposes native calls to its script
 * as "android" and "indexApi". The bridge methods read and write the current account in two
 * stores. One is the default SharedPreferences, under keys such as "hrid", "penum", "displayName"
 * and "peDesc". The other is the "relaccount" table row matched by the stored hrid and penum.
 * Native code calls back into the page through "javascript:" URLs on resume and on back press.
 * Only the page sets homeListShow, and only onBackPressed clears it.
 */
package com.fenveno.a313fm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Bitmap2Base64;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.entity.CheckUpdateTimeEntityHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.json.GetJson;
import com.fenveno.util.UpdateManager;
import com.fenveno.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends InitActivity {
    /**
     * One instance serves every launch from Indexscriptinterface, so extras put on it earlier,
     * such as "notifynum", stay on it for later launches.
     */
    Intent intent = new Intent();
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * True while the page's list box is open; it decides whether back closes the box or the
     * activity.
     */
    private boolean homeListShow = false;

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sp and editor must exist before the page loads, because the bridge methods use them on
        // every call.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        thisWebView.addJavascriptInterface(new JsInterface(this, thisWebView, relayout) {
            @Override
            public void goback() {
            }
        }, "android");
        // Both bridges are added before loadUrl because WebView exposes injected objects only from
        // the next page load.
        thisWebView.addJavascriptInterface(new Indexscriptinterface(this, thisWebView, intent, relayout), "indexApi");
        thisWebView.loadUrl(Constant.indexHtml);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from activities the bridge started, so the page
        // refreshes its totals after them.
        thisWebView.loadUrl("javascript:refreshTotal()");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the list box the page reported as open; a back press with the box
        // closed finishes the activity.
        if (homeListShow) {
            thisWebView.loadUrl("javascript:hideMulteseBox()");
            homeListShow = false;
        } else {
            finish();
        }
    }

    // 转义单引号，使其可安全放入 SQL 字符串常量
    private static String escapeSql(String value) {
        // Doubles each single quote so the value cannot end the quoted SQL literal it is pasted
        // into, so O'Neil becomes O''Neil. Null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private class Indexscriptinterface extends JsInterface {

        private Context context;
        private Intent intent;

        Indexscriptinterface(Context context, WebView webView, Intent intent, SwipeRefreshLayout refreshLayout) {
            super(context, webView, refreshLayout);
            this.context = context;
            this.intent = intent;
        }

        @JavascriptInterface
        public void openUrlForResult(String packageRef) {
            // The string resource is used as a format with packageRef as its argument to build a
            // class name; if no such class exists, the error is only printed and nothing starts.
            String className = context.getString(R.string.package_activity, packageRef);
            Class<?> target;
            try {
                target = Class.forName(className);
                intent.setClass(context, target);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showNotification(String notifyNum) {
            intent.putExtra("notifynum", notifyNum);
            intent.setClass(context, NotifyActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void isnotifyon() {

            if (!Util.isNotificationEnabled(IndexActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.notify_title));
                builder.setMessage(context.getString(R.string.notify_content));
                builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startnotify();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        void startnotify() {
            Util.requestPermission(IndexActivity.this);
        }


        @Override
        public void goback() {
        }

        @JavascriptInterface
        public void saveDisplayName(String displayName) {
            // Both writes are skipped when the name equals the stored one, where an absent stored
            // name counts as "". The row is matched by the hrid and penum now in preferences.
            if (!sp.getString("displayName", "").equals(displayName)) {
                editor.putString("displayName", displayName);
                editor.apply();
                RelaccountEntityHelper.inst().updateEntities("relaccount", "displayname = '" + escapeSql(displayName) + "'", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            }

        }

        @JavascriptInterface
        public void saveIspemgr(String ispemgr) {
            // Uses the same change check and row match as saveDisplayName, for the "ispemgr"
            // value.
            if (!sp.getString("ispemgr", "").equals(ispemgr)) {
                editor.putString("ispemgr", ispemgr);
                editor.apply();
                RelaccountEntityHelper.inst().updateEntities("relaccount", "ispemgr = '" + escapeSql(ispemgr) + "'", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            }
        }

        @JavascriptInterface
        public String getTotal(String hrid, String penum) throws JSONException {
            return GetJson.getIndexPageData(hrid, penum);
        }

        @JavascriptInterface
        public void update(String downUrl, String softName) {
            new UpdateManager(context).showNoticeDialog(downUrl, softName);
        }

        @JavascriptInterface
        public int getVerCode() {
            return Util.getVersionCode(context);
        }

        @JavascriptInterface
        public boolean hadChecked(String hrid, String penum) {
            Entity checkTime;
            Long now = new Date().getTime(); //当前日期时间戳
            // Integer division drops the time of day, giving midnight UTC of the current date; for
            // example 90,000,000 ms / 86,400,000 = 1, times 86,400,000 = 86,400,000.
            Long todayStart = now / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000); //当前日期凌晨时间戳
            Long lastCheck;
            try {
                checkTime = CheckUpdateTimeEntityHelper.inst().getEntity("checkupdatetime", "hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "'");
                lastCheck = Long.parseLong(checkTime.get("timestamp"));
                // If the stored timestamp already equals today's midnight, a check was recorded
                // today. Otherwise today's midnight is written and false is returned, so a second
                // call on the same day returns true.
                if ((todayStart - lastCheck) == 0) {
                    return true;
                } else {
                    CheckUpdateTimeEntityHelper.inst().updateEntities("checkUpdateTime", "timestamp = '" + todayStart.toString() + "'", "hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "'");
                    return false;
                }
            } catch (Exception e) {
                CheckUpdateTimeEntityHelper.inst().updateEntities("checkUpdateTime", "timestamp = '" + todayStart.toString() + "'", "hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "'");
                return true;
            }
        }

        @JavascriptInterface
        public void changepe(String penum) {
            // The update must run while preferences still hold the old penum, because the WHERE
            // clause finds the row by it. The new penum and the emptied "rcwoRefreshTime" are
            // stored only after that.
            RelaccountEntityHelper.inst().updateEntities("relaccount", "penum = '" + escapeSql(penum) + "'", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            editor.putString("penum", penum);
            editor.putString("rcwoRefreshTime", "");
            editor.apply();
        }

        @JavascriptInterface
        public void setHomeListShow() {
            homeListShow = true;
        }

        @JavascriptInterface
        public void savePeDesc(String peDesc) {
            // Unlike saveDisplayName, this writes both stores on every call, even when the value
            // is unchanged.
            RelaccountEntityHelper.inst().updateEntities("relaccount", "peDesc = '" + escapeSql(peDesc) + "'", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            editor.putString("peDesc", peDesc);
            editor.apply();
        }

        @JavascriptInterface
        public void saveThumb(String thumb) {
            // An empty string clears the thumb column. Any other value is loaded into a Bitmap by
            // Bitmap2Base64.getImgFromUrl and written by saveBitmap.
            if (thumb.equals("")) {
                RelaccountEntityHelper.inst().updateEntities("relaccount", "thumb=''", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            } else {
                Bitmap bitmap = Bitmap2Base64.getImgFromUrl(thumb);
                saveBitmap(bitmap);
            }

        }

        @JavascriptInterface
        public String getThumb() {
            Entity en = RelaccountEntityHelper.inst().getEntity("relaccount", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
            if (!en.get("thumb").equals("")) {
                return "file:///" + en.get("thumb");
            }
            return "";
        }

        @JavascriptInterface
        public void deleteThumb(){
            // Util.deleteThumb gets the editor and the current penum, and apply then commits what
            // it put on the editor.
            Util.deleteThumb(editor,sp.getString("penum", ""));
            editor.apply();
        }

        @JavascriptInterface
        public String getPeDesc() {
            return sp.getString("peDesc", "");
        }

        @JavascriptInterface
        public String getOffLineData() throws JSONException {
            // putOpt skips a null value, so such a key is left out rather than set to null.
            JSONObject obj = new JSONObject();
            obj.putOpt("thumb", getThumb());
            obj.putOpt("peDesc", sp.getString("peDesc", ""));
            obj.putOpt("displayName", sp.getString("displayName", ""));
            return obj.toString();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into Constant.THUMBPATH, in a file named from the
     * current penum. It then stores the path from getPeThumbPath in the relaccount row. An
     * IOException is printed and leaves the row unchanged, because the update comes after the
     * write.
     */
    public void saveBitmap(Bitmap bitmap) {
        File dir = new File(Constant.THUMBPATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            File file = new File(dir, Util.getPeThumbName(sp.getString("penum", "")));
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Closing in finally releases the file even when compress or flush throws.
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            editor.apply();
            RelaccountEntityHelper.inst().updateEntities("relaccount", "thumb = '" + escapeSql(Util.getPeThumbPath(sp.getString("penum", ""))) + "'", "hrid = '" + escapeSql(sp.getString("hrid", "")) + "' and penum = '" + escapeSql(sp.getString("penum", "")) + "'");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
