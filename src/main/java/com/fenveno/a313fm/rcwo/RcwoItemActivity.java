/*
 * Runs the web page for one work-order location and serves it through the "rcwoItemApi" bridge.
 * The page reads its data either as passed in, or rebuilt from the local rcwoloc row when the
 * intent sets "onlyLocation". The bridge also takes a camera photo and hands it to
 * CompressImgInit, shows a date picker whose choice is pushed back through inputDate, and records
 * a first arrival time. On save it writes detail and location rows through ParseJson and returns a
 * summary to the caller. Row lookups combine the hrid and penum values with the order and location
 * keys in where clauses built from escaped literals.
 */
package com.fenveno.a313fm.rcwo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.fenveno.a313fm.InitActivity;
import com.fenveno.a313fm.event.EventReportActivity;
import com.fenveno.common.CompressImgInit;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.common.TakePhoto;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.json.GetDetailJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RcwoItemActivity extends InitActivity {

    /**
     * Set in onCreate; getPageDataWithLocation reads "wonum" and "type" from it, so it must not
     * run before onCreate.
     */
    private Intent it;
    /**
     * Remembers the path of the photo file between camera() and onActivityResult, which reads it
     * back with getPhotoPath.
     */
    private TakePhoto takePhoto = new TakePhoto(this);
    private boolean ishow = false;
    /**
     * Built after the page starts loading and used by onActivityResult to compress a captured
     * photo.
     */
    private CompressImgInit compressImgInit;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        relayout.setEnabled(false);
        it = getIntent();

        RcwoItemjsinterface jsApi = new RcwoItemjsinterface(this, thisWebView, relayout, it);
        thisWebView.addJavascriptInterface(jsApi, "rcwoItemApi");
        thisWebView.loadUrl(Constant.rcwoItemHtml);

        compressImgInit = new CompressImgInit(this, thisWebView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the camera, is acted on. Results for code 2 from the event report
        // fall through to the default case and are ignored.
        switch (requestCode) {
            case 1://拍照获取结果
            {
                if (resultCode == RESULT_OK) {
                    String photoPath = takePhoto.getPhotoPath();
                    compressImgInit.lubanRun(photoPath);
                }
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(ishow){
                ishow = false;
                thisWebView.loadUrl("javascript:closeimage()");
                // Only the image view is closed and the flag is cleared; the activity stays open.
                return false;
            }else{
                // With no overlay open, the back key finishes the activity and then continues to
                // the default handling.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onTimeSelectCallback(String time){
        // The date is placed inside single quotes in the script URL, so it must not contain a
        // quote; the picker's yyyy-MM-dd text does not.
        thisWebView.loadUrl("javascript:inputDate('"+ time +"')");
    }

    /**
     * Looks up the row matching all five columns. hrid and penum come from the default shared
     * preferences and fall back to "" when absent.
     */
    private Entity getRcwoloc(String wonum, String location, String sortid) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        String hrid = sPref.getString("hrid", "");
        String penum = sPref.getString("penum", "");

        RcwolocEntityHelper helper = RcwolocEntityHelper.inst();
        return helper.getEntity("rcwoloc",
                "wonum = " + sqlString(wonum) + " and location = " + sqlString(location) +
                " and sortid = " + sqlString(sortid) + " and hrid = " + sqlString(hrid) +
                " and penum = " + sqlString(penum));
    }

    private static String sqlString(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so A'1
        // becomes 'A''1'. String.valueOf turns a null argument into the text null, which is then
        // matched literally instead of failing.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private JSONObject toLocJson(Entity rcwoloc) throws JSONException{
        JSONObject locJson = new JSONObject();
        locJson.put("wonum", rcwoloc.get("wonum"));
        locJson.put("rcwolocid", rcwoloc.get("rcwolocid"));
        locJson.put("sortid", rcwoloc.get("sortid"));
        locJson.put("location", rcwoloc.get("location"));
        locJson.put("locdesc", rcwoloc.get("locdesc"));
        // parseBoolean is true only for "true" in any letter case; any other text, or null, gives
        // false.
        locJson.put("uselabel", Boolean.parseBoolean(rcwoloc.get("uselabel")));
        locJson.put("labeltype", rcwoloc.get("labeltype"));
        locJson.put("bluetoothid", rcwoloc.get("bluetoothid"));
        locJson.put("patroldate", rcwoloc.get("patroldate"));

        locJson.put("description", rcwoloc.get("description"));
        locJson.put("abnormal", rcwoloc.get("abnormal"));
        locJson.put("status", rcwoloc.get("status"));

        return locJson;
    }

    public String getPageDataWithLocation(String location, String sortid) throws JSONException{
        String wonum = it.getStringExtra("wonum");
        Entity rcwoloc = getRcwoloc(wonum, location, sortid);
        JSONObject locJson = toLocJson(rcwoloc);

        JSONObject pageDataJson = new JSONObject();
        // "ongoing" is true only when the row's status text equals Status.New's string form.
        pageDataJson.put("ongoing", rcwoloc.get("status").equals(RcwolocEntityHelper.Status.New.toString()));
        pageDataJson.put("type", it.getStringExtra("type"));
        pageDataJson.put("item", locJson);

        return pageDataJson.toString();
    }

    private class RcwoItemjsinterface extends JsInterface {
        private  Context context;
        private Intent intent;
        private WebView webView;

        RcwoItemjsinterface(Context context, WebView webView, SwipeRefreshLayout relayout, Intent intent) {
            super(context, webView, relayout);
            this.context = context;
            this.intent = intent;
            this.webView = webView;
        }

        @Override
        @JavascriptInterface
        public void goback(){
            RcwoItemActivity.this.finish();
        }

        @JavascriptInterface
        public String getPageData() throws JSONException{
            // The "onlyLocation" flag defaults to false, in which case the caller's prepared
            // "pageData" is passed through unchanged.
            if (intent.getBooleanExtra("onlyLocation", false)) {
                return getPageDataWithLocation(intent.getStringExtra("location"),
                        intent.getStringExtra("sortid"));
            } else {
                return intent.getStringExtra("pageData");
            }
        }

        @JavascriptInterface
        public void addPic(){
            // Request code 1 matches the camera case in onActivityResult.
            takePhoto.camera((Activity)context, 1);
        }

        @JavascriptInterface
        public void save(String wodetailstr, String hrid, String penum) throws JSONException {
            JSONObject obj = new JSONObject(wodetailstr);
            JSONObject loc = obj.getJSONObject("loc");
            ParseJson.saveRcwoDetail(obj.getString("detail"), loc.getString("wonum"),
                    loc.getString("location"), loc.getString("sortid"));

            ParseJson.saveRcwoloc(obj.getString("loc"), hrid, penum);

            // This local intent shadows the field and carries only the result for the caller.
            Intent intent = new Intent();
            // getInt accepts a numeric string as well as a number. "abnormal" defaults to "0" when
            // absent, unlike description, whose absence throws.
            intent.putExtra("sortid", loc.getInt("sortid"));
            intent.putExtra("ongoing", loc.getBoolean("ongoing"));
            intent.putExtra("description", loc.getString("description"));
            intent.putExtra("abnormal", loc.optString("abnormal", "0"));

            // The result is set before goback finishes the activity so the caller receives it.
            RcwoItemActivity.this.setResult(RESULT_OK, intent);
            goback();
        }

        @JavascriptInterface
        public String getRcwoDetail(String wonum, String location, String sortid,
                                    String hrid, String penum) throws JSONException {
            return GetDetailJson.getRcwodetail(wonum, location, sortid, hrid, penum);
        }

        @JavascriptInterface
        public String getImgList(String wonum, String location, String sortid,
                                 String hrid, String penum) {
            return GetDetailJson.getRcwoLocImgs(wonum, location, sortid, hrid, penum);
        }

        @JavascriptInterface
        public void createEventReport(String data) {
            Intent intent = new Intent(context, EventReportActivity.class);
            intent.putExtra("pageData", data);
            RcwoItemActivity.this.startActivityForResult(intent, 2);
        }

        @JavascriptInterface
        public void showDatePicker(){
            // Bridge calls arrive off the UI thread, so the picker is built and shown inside a
            // task posted to the WebView.
            webView.post(new Runnable(){
                @Override
                public void run() {
                    TimePickerView pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View v) {//选中事件回调
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            onTimeSelectCallback(formatter.format(date));
                        }
                    }).build();
                    pvTime.show();

                }
            });
        }

        @JavascriptInterface
        public void setishow(){
            ishow = true;
        }

        @JavascriptInterface
        public void setArrivalTime(String wonum, String location, String sortid,
                                   String hrid, String penum, String time) {
            String whereClause = "hrid = " + sqlString(hrid) + " and penum = " + sqlString(penum) +
                    " and wonum = " + sqlString(wonum) + " and location = " + sqlString(location) +
                    " and sortid =" + sqlString(sortid);
            RcwolocEntityHelper helper = RcwolocEntityHelper.inst();
            Entity ent = helper.getEntity("rcwoloc", whereClause);
            // Only the first arrival time is kept; once the column is non-empty, later calls
            // change nothing.
            if (ent.get("actarrivaltime").equals("")) {
                ent.put("actarrivaltime", time);
                helper.updateEntity(ent);
            }
        }

        @JavascriptInterface
        public boolean getNeedPhoto(String wonum, String hrid, String penum) {
            String whereClause = "hrid = " + sqlString(hrid) + " and penum = " + sqlString(penum) +
                    " and wonum = " + sqlString(wonum);
            RcwolistEntityHelper helper = RcwolistEntityHelper.inst();
            Entity ent = helper.getEntity("rcwolist", whereClause);

            return Util.stringToBoolean(ent.get("needphoto"));
        }
    }
}
