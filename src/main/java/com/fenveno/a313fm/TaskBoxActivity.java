/*
 * Hosts the task-box web page in the inherited WebView and exposes a JavaScript bridge named
 * taskApi, through which the page reads and writes local work-order, location, step, event-report
 * and timestamp records. Page scripts call bridge methods, which mostly hand off to GetJson,
 * GetDetailJson and ParseJson or run where-clause queries on entity helpers, most of them scoped
 * by hrid and penum. Screens opened from the page return results through onActivityResult, which
 * pushes data back into the page by calling its JavaScript functions. One LoadingDialog field is
 * shared, so loadingDialog must run before the success, failed, hide or text calls touch it.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.TstampEntityHelper;
import com.fenveno.json.GetDetailJson;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskBoxActivity extends InitActivity {

  private LoadingDialog loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The bridge gets the shared WebView and refresh layout for its JsInterface base; it is
    // registered before loadUrl so the page's scripts can find taskApi once the page loads.
    thisWebView.addJavascriptInterface(new Taskboxscriptinterface(this, thisWebView, relayout), "taskApi");
    thisWebView.loadUrl(Constant.taskBoxHtml);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK results reach the page: a true refresh extra makes the page reload through
    // pullToRefresh, otherwise the returned pageData string is handed to updateSchedule.
    if (resultCode == RESULT_OK) {
      if (data.getBooleanExtra("refresh", false)){
        thisWebView.loadUrl("javascript:pullToRefresh()");
      }else{
        String result =  data.getStringExtra("pageData");
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters, so it arrives as one JavaScript string literal; for example a"b
        // becomes "a\"b".
        thisWebView.loadUrl("javascript:updateSchedule(" + JSONObject.quote(result) + ")");
      }
    }
  }

  /**
   * Builds a new dialog on each call and stores it in loading, replacing the earlier reference;
   * the later success, failed, hide and text calls all act on this stored instance.
   */
  public void loadingDialog() {
    loading = new LoadingDialog(this);
    loading.setSuccessText(getString(R.string.success_upload_rcwo))//显示加载成功时的文字
        .setFailedText(getString(R.string.syncrcwo_error))//显示加载失败时的文字
        .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)//设置loading速度
        .setDrawColor(Color.parseColor(getString(R.color.theme_orange)))
        .setInterceptBack(false)//是否截击返回线
        .closeSuccessAnim()//关闭成功动画
        .closeFailedAnim()//关闭失败动画
        .show();
  }

  /**
   * Dereferences loading, so loadingDialog must have run first.
   */
  public void successLoadingDialog() {
    loading.loadSuccess();
  }

  public void failedLoadingDialog() {
    loading.loadFailed();
  }

  public void hideLoadingDialog() {
    loading.close();
  }

  private class Taskboxscriptinterface extends JsInterface {
    private Context context;

    Taskboxscriptinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout) {
      super(context, webView, refreshLayout);
      this.context = context;
    }

    /**
     * String.valueOf turns null into the text null before escaping, so a null argument matches
     * that literal word rather than SQL NULL; sqlEscapeString wraps the value in single quotes and
     * doubles inner single quotes, e.g. O'Neil becomes 'O''Neil'.
     */
    private String quote(String value) {
      return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    @JavascriptInterface
    public void goback() {//////////////////////////////////////////////////////////////////////////////////////////////返回按钮
      TaskBoxActivity.this.finish();
    }

    @JavascriptInterface
    public void openActForResultWithData(String activityName, String params) {
      // Expands the short name through the package_activity format string into a fully qualified
      // class name; if no such class exists the exception is only printed and no screen opens.
      activityName = context.getString(R.string.package_activity, activityName);

      try {
        Class<?> activityClass = Class.forName(activityName);
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("pageData", params);
        // Request code 1 is the only one used here, and onActivityResult does not check it.
        TaskBoxActivity.this.startActivityForResult(intent, 1);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public String getRefreshTime(String hrid, String penum) {/////////////////////////////////////////////////////////////获取最后一次同步最新WO的时间
      // If a timestamp row exists for this hrid and penum its tstamp is returned; otherwise a row
      // with an empty tstamp is created, so saveTstamp later finds it, and an empty string is
      // returned.
      if (TstampEntityHelper.inst().hasEntity("tstamp", "hrid = " + quote(hrid) + " and penum = " + quote(penum)))
        return TstampEntityHelper.inst()
            .getEntity("tstamp", "hrid = " + quote(hrid) + " and penum = " + quote(penum)).get("tstamp");
      Entity TstampEntity = TstampEntityHelper.inst().newEntity("tstamp", true);
      TstampEntity.put("hrid", hrid);
      TstampEntity.put("penum", penum);
      TstampEntity.put("tstamp", "");
      TstampEntityHelper.inst().saveEntity(TstampEntity);
      return "";
    }

    @JavascriptInterface
    public String getRcwos(String hrid, String penum, int pageIndex, int pagesize) throws JSONException {//////////////分页读取wo列表
      // pageIndex is zero-based: pageIndex 2 with pagesize 20 gives limit 20 offset 40, i.e. rows
      // 41 to 60 ordered by wonum.
      String selection = "hrid = " + quote(hrid) + " and penum = " + quote(penum) + " order by wonum"
          + " limit " + pagesize + " offset " + pageIndex * pagesize;
      return GetJson.getRcwolist(selection);
    }

    @JavascriptInterface
    public String getAllRcwos(String hrid, String penum) throws JSONException {/////////////////////////////////////////// 读取所有wo列表
      return GetJson.getAllRcwolist(hrid, penum);
    }

    @JavascriptInterface
    public void saveNewRcwo(String paramsjson, String hrid, String penum) throws JSONException {/////////////////////////保存wo

      ParseJson.saveNewRcwos(paramsjson, hrid, penum);
    }

    @JavascriptInterface
    public void saveNewRcwolocs(String paramsjson, String hrid, String penum) throws JSONException {/////////////////////保存loc

      ParseJson.saveNewRcwoloc(paramsjson, hrid, penum);
    }

    @JavascriptInterface
    public void saveNewRcwoDetail(String paramsjson, String hrid, String penum) throws JSONException {///////////////////保存detail

      ParseJson.saveNewRcwoDetail(paramsjson, hrid, penum);
    }

    @JavascriptInterface
    public String removeRcwo(String rcwosJson, String hrid, String penum) throws JSONException {////////////////////////////删除wo
      // Counts only the work orders ParseJson.deleteRcwo reports as deleted and returns the count
      // as text; three entries with one not deleted give "2". Each element must be an object with
      // a wonum field or a JSONException is thrown.
      int count = 0;
      JSONArray jsonArray = new JSONArray(rcwosJson);
      int jsonArrayleng = jsonArray.length();
      for (int i = 0; i < jsonArrayleng; i++) {
        JSONObject js = (JSONObject) jsonArray.get(i);
        String wonum = js.getString("wonum");
        if (ParseJson.deleteRcwo(wonum, hrid, penum))
          count++;
      }
      return String.valueOf(count);
    }

    //    ============================================================================关于离线工单的操作
    @JavascriptInterface
    public String getLoc(String wonum) throws JSONException {
      return GetJson.getUploadRcwoloc(wonum);
    }

    @JavascriptInterface
    public String getDetail(String wonum, String location, String locsortid, String hrid, String penum) throws JSONException {//获取离线WO具体步骤
      return GetDetailJson.getUploadRcwodetail(wonum, location, locsortid, hrid, penum);
    }

    // Bridge calls run off the UI thread: the dialog is made and changed on it, in call order.
    @JavascriptInterface
    public void loadingDialog() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          TaskBoxActivity.this.loadingDialog();
        }
      });
    }

    @JavascriptInterface
    public void successLoadingDialog() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          TaskBoxActivity.this.successLoadingDialog();
        }
      });
    }

    @JavascriptInterface
    public void failedLoadingDialog() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          TaskBoxActivity.this.failedLoadingDialog();
        }
      });
    }

    @JavascriptInterface
    public void hideLoadingDialog() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          TaskBoxActivity.this.hideLoadingDialog();
        }
      });
    }

    @JavascriptInterface
    public String getImg(String ernum) throws JSONException {
      return GetJson.getEventReportImgList(ernum);
    }

    @JavascriptInterface
    public void uploadSucess(String type, String wonum, String hrid, String penum) {/////////////////////////////////////////////////////////离线工单上传返回
      // Removes the work order's rows from the list, location and step tables, matching wonum,
      // hrid and penum together.
      RcwolistEntityHelper.inst().deleteEntities("rcwolist",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
      RcwolocEntityHelper.inst().deleteEntities("rcwoloc",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
      RcwodetailEntityHelper.inst().deleteEntities("rcwodetail",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
    }

    @JavascriptInterface
    public void isTO(String type, String wonum, String hrid, String penum) {
      // Performs the same three deletes as uploadSucess.
      RcwolistEntityHelper.inst().deleteEntities("rcwolist",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
      RcwolocEntityHelper.inst().deleteEntities("rcwoloc",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
      RcwodetailEntityHelper.inst().deleteEntities("rcwodetail",
          "wonum = " + quote(wonum) + " and hrid = " + quote(hrid) + " and penum = " + quote(penum));
    }

    @JavascriptInterface
    public void deleteUploadRcwo(String wonumsJson, String hrid, String penum) throws JSONException {//////////////////////////////删除离线工单
      ParseJson.deleteRcwos(wonumsJson, hrid, penum);
    }

    @JavascriptInterface
    public void saveTstamp(String hrid, String penum, String tstamp) {//////////////////////////////////////////////////保存当前同步的最新一条WO的最新修改时间
      // An existing row for this hrid and penum gets its tstamp overwritten and saved; when none
      // exists, a new entity holding all three fields is passed to updateEntity.
      String where = "hrid = " + quote(hrid) + " and penum = " + quote(penum);
      if (TstampEntityHelper.inst().hasEntity("tstamp", where)) {

        Entity TstampUpdate = TstampEntityHelper.inst().getEntity("tstamp", where);
        TstampUpdate.put("tstamp", tstamp);
        TstampEntityHelper.inst().saveEntity(TstampUpdate);
      } else {
        Entity TstampInsert = TstampEntityHelper.inst().newEntity("tstamp");
        TstampInsert.put("hrid", hrid);
        TstampInsert.put("penum", penum);
        TstampInsert.put("tstamp", tstamp);
        TstampEntityHelper.inst().updateEntity(TstampInsert);
      }
    }

    @JavascriptInterface
    public String getTaskTotal(String hrid, String penum) throws JSONException {
      return GetJson.getTaskTotal(hrid, penum);
    }

    @JavascriptInterface
    public String getAllNewERWithWonum(String hrid, String penum, String wonum) throws JSONException {

      return GetJson.getAllNewEventReportWithWonum(hrid, penum, wonum);
    }

    @JavascriptInterface
    public int getAllNewERTotalWithWonum(String hrid, String penum, String wonum) {

      String where;
      if (wonum.isEmpty()) {//新ＥＲ的wonum并非为''
        where = "hrid = " + quote(hrid) + " and penum = " + quote(penum) + " and wonum !='' and syncstatus = 'UnSync'";
      } else {
        where =
            "hrid = " + quote(hrid) + " and penum = " + quote(penum) + " and wonum =" + quote(wonum) + " and syncstatus = 'UnSync'";
      }
      // An empty wonum counts unsynced reports for this user that carry any non-empty wonum;
      // otherwise only unsynced reports of that one work order are counted. The helper's total is
      // narrowed to int.
      return EventReportEntityHelper.inst().getTotal("eventreport", where).intValue();
    }

    @JavascriptInterface
    public String getEventReportDetail(String ernum, String hrid, String penum) {
      // On a JSON error the stack trace is printed and null is returned to the page.
      String deatilStr = null;
      try {
        deatilStr = GetDetailJson.getEventReportDetail(ernum, hrid, penum);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return deatilStr;
    }

    @JavascriptInterface
    public void syncEventReport(String oldERNum, String newERNum) {
      // The second argument is a set-style fragment that renames the report from oldERNum to
      // newERNum and marks its syncstatus with the Sync enum's text, both escaped by quote.
      EventReportEntityHelper.inst()
          .updateEntities("eventreport", "ernum = " + quote(newERNum) + ", syncstatus = " +
              quote(Entity.Sync.Sync.toString()), "ernum = " + quote(oldERNum));
    }

    @JavascriptInterface
    public void setTaskLoadingText() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Changes the text of the dialog created by loadingDialog, so it must be called after
          // that one.
          loading.setLoadingText(context.getString(R.string.uploading_rcwo));
        }
      });
    }

    @JavascriptInterface
    public void setERLoadingText() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loading.setLoadingText(context.getString(R.string.uploading_eventreport));
        }
      });
    }
  }
}
