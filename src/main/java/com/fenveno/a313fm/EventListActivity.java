/*
 * Hosts the event report list page and links it to the report editor and to the local eventreport
 * table. The page opens EventReportActivity through createEventReport (request 1) or
 * updateEventReport (request 2). On an OK result, onActivityResult parses the returned pageData
 * and calls the page's prependEventReport, or its updateEventReport with the returned index. The
 * other bridge methods read report JSON and images, rename a synced report, delete rows and drive
 * one loading dialog, whose success or failure calls must come after loadingDialog.
 */
package com.fenveno.a313fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.a313fm.event.EventReportActivity;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.json.GetDetailJson;
import com.fenveno.json.GetJson;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class EventListActivity extends InitActivity {
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every long press is consumed, so the WebView never acts on it.
        thisWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        Eventscriptinterface jsinterface=new Eventscriptinterface(this,thisWebView,relayout);
        thisWebView.addJavascriptInterface(jsinterface,"eventListApi");
        thisWebView.loadUrl(Constant.eventListHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        JSONObject new_data;
        // Only OK results are handled, and data is read without a null check, so an OK result must
        // carry an Intent.
        if(Activity.RESULT_OK == resultCode){
            if (requestCode == 1) {
                String pageData = data.getStringExtra("pageData");
                new_data = null;
                try {
                    // The parsed object goes into the script as a JS object literal through its
                    // toString; if pageData is not valid JSON, new_data stays null and the page
                    // receives null.
                    new_data = new JSONObject(pageData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                thisWebView.loadUrl("javascript:prependEventReport("+new_data+")");
            }
            //update (list)
            if (requestCode == 2) {
                String pageData = data.getStringExtra("pageData");
                // The editor must return index as decimal text, such as "3"; any other text makes
                // parseInt throw NumberFormatException.
                int index = Integer.parseInt(data.getStringExtra("index"));
                new_data = null;
                try {
                    new_data = new JSONObject(pageData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Builds, for example, javascript:updateEventReport({...}, 3), so the page changes
                // the entry at that position.
                thisWebView.loadUrl("javascript:updateEventReport("+new_data+", " + index +")");
            }
        }
    }

    //LoadingDialog
    public  void loadingDialog() {
        dialog = new LoadingDialog(this);
        // Each call makes a new dialog; successLoadingDialog and failedLoadingDialog act on the
        // latest one and need it to exist.
        dialog.setLoadingText(getString(R.string.uploading_eventreport))
                .setSuccessText(getString(R.string.success_upload_eventreport))
                .setFailedText(getString(R.string.syncevent_error))
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .setDrawColor(Color.parseColor(getString(R.color.theme_orange)))
                .setInterceptBack(false)
                .closeSuccessAnim()
                .closeFailedAnim()
                .show();

    }
    public void successLoadingDialog() {
        dialog.loadSuccess();
    }
    public void failedLoadingDialog() {
        dialog.loadFailed();
    }


    public class Eventscriptinterface extends JsInterface {
        private Context context;

        Eventscriptinterface(Context context, WebView webView, SwipeRefreshLayout relayout) {
            super(context, webView, relayout);
            this.context = context;
        }

        @Override
        @JavascriptInterface
        public void goback() {
            EventListActivity.this.finish();
        }

        @JavascriptInterface
        public void createEventReport(String pageData) {
            Intent it = new Intent(context, EventReportActivity.class);
            it.putExtra("pageData", pageData);
            EventListActivity.this.startActivityForResult(it, 1);
        }

        @JavascriptInterface
        public void updateEventReport(String pageData) {
            Intent it = new Intent(context, EventReportActivity.class);
            it.putExtra("pageData", pageData);
            EventListActivity.this.startActivityForResult(it, 2);
        }

        @JavascriptInterface
        public String getEventReportDetail(String ernum, String hrid, String penum) {
            // The page gets null when the detail JSON cannot be built.
            String result = null;
            try {
                result = GetDetailJson.getEventReportDetail(ernum, hrid, penum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        //sync newEventReport
        @JavascriptInterface
        public void syncEventReport(String oldErnum,String newErnum) {

            EventReportEntityHelper helper = EventReportEntityHelper.inst();
            String table = "eventreport";
            // One update replaces the report's key oldErnum with newErnum and sets syncstatus to
            // the Sync value; if no row has oldErnum, no row changes.
            String updatestr = "ernum = '" + sqlText(newErnum) + "', " + "syncstatus = '" + Entity.Sync.Sync.toString() + "'";
            String wherestr = "ernum = '" + sqlText(oldErnum) + "'";
            helper.updateEntities(table,updatestr,wherestr);
        }

        @JavascriptInterface
        public String getNewEventReport(String pacct, String penum) {
            // The page gets an empty string rather than null when the JSON cannot be built.
            String newEventReport_data="";
            try {
                newEventReport_data = GetJson.getNewEventReportJson(pacct,penum);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newEventReport_data;
        }

        @JavascriptInterface
        public Boolean deleteRow(String ernum) {
            EventReportEntityHelper helper = EventReportEntityHelper.inst();
            String table="eventreport";
            String wherestr="ernum = '";
            wherestr=wherestr+sqlText(ernum)+"'";
            // Passes on the helper's result for deleting the rows whose ernum matches.
            if(helper.deleteTable(table,wherestr)){
                return true;
            }else{
                return false;
            }
        }

        // Bridge calls run off the UI thread: the dialog is made and changed on it, in call order.
        @JavascriptInterface
        public void loadingDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventListActivity.this.loadingDialog();
                }
            });

        }
        @JavascriptInterface
        public void successLoadingDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventListActivity.this.successLoadingDialog();
                }
            });
        }
        @JavascriptInterface
        public void failedLoadingDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventListActivity.this.failedLoadingDialog();
                }
            });
        }

        @JavascriptInterface
        public String getImg(String ernum) throws JSONException {
            // Unlike the detail getters, this one does not catch JSONException; it goes up to the
            // bridge call.
            return GetJson.getEventReportImgList(ernum);
        }

        // doubles single quotes so the value stays inside its SQL string literal
        private String sqlText(String value) {
            // String.valueOf turns null into the text null before quoting, and a value such as
            // it's becomes it''s.
            return String.valueOf(value).replace("'", "''");
        }
    }
}
