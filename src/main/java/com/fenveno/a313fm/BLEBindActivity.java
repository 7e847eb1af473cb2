/*
 * Hosts the Bluetooth binding web page and bridges it to a BLE scanner and to the local
 * bleofflineloc table. The page's searchBLE calls the controller's openBluetooth with
 * REQUEST_ENABLE_BT. Scan hits are moved to the UI thread, where matching addresses are cut down
 * to IDs and collected in a set. When the controller reports that the scan stopped, the collected
 * IDs go to the page's setBLEList and the set is emptied. The page sets two flags through
 * setisshow and setSearching, and back() checks them before it finishes the screen; the other
 * bridge methods read and write the offline location rows of one penum.
 */
package com.fenveno.a313fm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.BLEController;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.entity.BleofflinelocEntityHelper;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BLEBindActivity extends InitActivity {
    private LoadingDialog dialog;
    /**
     * Set by the page through setisshow; while it is true, back() calls the page's hideMulteseBox
     * instead of finishing.
     */
    private boolean ishow=false;
    /**
     * Set through setSearching; back() checks it only when ishow is false.
     */
    private boolean isSearching = false;
    private BLEController bleController;
    private Handler loadingHandler = new Handler();
    private Runnable showdialog;
    private Runnable hidedialog;
    /**
     * IDs found since the last hand-off to the page; being a set, a device reported many times is
     * sent once. scanResultHandler fills it and BLEMacSetToJSONArr empties it, both on the UI
     * thread in the shown code.
     */
    private Set<String> BLEMacSet;

    public final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pull-to-refresh is turned off for this page.
        relayout.setEnabled(false);
        BLEMacSet = new HashSet<>();
        initBLE();

        thisWebView.loadUrl(Constant.bleBindHtml);

        BLEBindJsInterface bleBindJsInterface=new BLEBindJsInterface(this,thisWebView,relayout);
        thisWebView.addJavascriptInterface(bleBindJsInterface,"bleBindApi");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key goes to back() and super is not called for it, so the page's open states
        // are handled before the screen closes.
        if(keyCode ==KeyEvent.KEYCODE_BACK) {
            return this.back();
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // When the enable request comes back OK, openBluetooth is called again with the same
        // request code; any other result is ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            bleController.openBluetooth(this,REQUEST_ENABLE_BT);
        }
    }

    private void initBLE() {
        // stopScanCallback posts to the WebView's thread and sends the IDs found so far as JSON
        // array text inside a single-quoted JS string. Building that text also clears the set, so
        // the next scan starts empty.
        bleController = new BLEController(this){
            @Override
            public void stopScanCallback() {
                thisWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        thisWebView.loadUrl("javascript:setBLEList('"+
                                BLEMacSetToJSONArr().toString()+"'"
                                +")"
                        );
                    }
                });
            }
        };

        showdialog =new Runnable() {
            @Override
            public void run() {
                loadingDialog();
            }
        };
        hidedialog =new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
            }
        };
        // The controller gets loadingHandler and the two dialog runnables as its scanning and
        // failure UI. The Handler is created with the activity on its thread, so runnables posted
        // to it run where the dialog may be touched.
        bleController.setHandler(loadingHandler)
                .setScanningUi(showdialog)
                .setFailedUi(hidedialog);

        // Up to API level M the legacy LeScanCallback is used, and the ScanCallback API above it;
        // both forward each hit to the UI thread before BLEMacSet is touched.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            bleController.setmLeScanCallback(new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanResultHandler(device);

                        }
                    });
                }
            });
        }else {
            bleController.setScanCallback(new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothDevice device = result.getDevice();
                            scanResultHandler(device);
                        }
                    });
                }
            });
        }
    }

    private void scanResultHandler(BluetoothDevice btDevice) {

        // Only addresses containing 40:F3:85 are kept. The ID is everything from index 10 with
        // colons removed: 40:F3:85:12:34:56 gives "2:34:56", then "23456".
        if (btDevice.getAddress().contains("40:F3:85")) {
            String[] addressParts = btDevice.getAddress().substring(10).split(":");
            StringBuilder sb = new StringBuilder();
            for (String part : addressParts) {
                sb.append(part);
            }
            BLEMacSet.add(sb.toString());
        }

    }

    /**
     * Copies the set into a JSONArray and then clears it, so each call returns only IDs added
     * since the previous call; an empty set gives [].
     */
    private JSONArray BLEMacSetToJSONArr(){
        JSONArray jsonArray = new JSONArray();
        for(String macID:BLEMacSet){
            jsonArray.put(macID);
        }
        BLEMacSet.clear();
        return jsonArray;
    }

    /**
     * Builds a new dialog on each call; hideLoadingDialog closes the one made last.
     */
    public void loadingDialog() {
        dialog=new LoadingDialog(this);
        dialog.setLoadingText(getString(R.string.matching_bluetooth))
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .setDrawColor(Color.parseColor(getString(R.color.theme_orange)))
                .closeSuccessAnim()
                .closeFailedAnim()
                .show();
    }
    /**
     * Needs loadingDialog to have run first, because dialog is null until then.
     */
    public void hideLoadingDialog() {
        dialog.close();
    }
    /**
     * ishow is checked before isSearching, so with both set only hideMulteseBox runs; the screen
     * finishes only when both are false. The false result goes back to onKeyDown as "not
     * consumed".
     */
    public boolean back(){
        if(ishow){
            thisWebView.loadUrl("javascript:hideMulteseBox()");
        }else if(isSearching){
            thisWebView.loadUrl("javascript:setSearching()");
        }else{
            BLEBindActivity.this.finish();
        }
        return false;
    }

    private class BLEBindJsInterface extends JsInterface {
        private Context context;
        private WebView webView;

        BLEBindJsInterface(Context context, WebView webView, SwipeRefreshLayout relayout) {
            super(context, webView, relayout);
            this.context = context;
            this.webView = webView;
        }

        @Override
        @JavascriptInterface
        public void goback() {
            // Bridge calls arrive off the UI thread, and back() loads URLs into the WebView and
            // may finish the activity, so the call is posted to the WebView's thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    BLEBindActivity.this.back();
                }
            });

        }

        @JavascriptInterface
        public void setisshow(boolean show){
            ishow=show;
        }
        @JavascriptInterface
        public void setSearching(boolean searching){
            isSearching = searching;
        }
        @JavascriptInterface
        public void searchBLE(){
            // REQUEST_ENABLE_BT links this request to the check in onActivityResult.
            bleController.openBluetooth(BLEBindActivity.this,REQUEST_ENABLE_BT);
        }

        @JavascriptInterface
        public void updateLocList(String penum, String locListJson) throws JSONException {
            ParseJson.updateBLEOfflineLoc(penum, locListJson);
        }

        @JavascriptInterface
        public String getLocList(String penum) throws JSONException {
            return GetJson.getBLELocList(penum);
        }

        @JavascriptInterface
        public void updateLocBleId(String penum, String locNum, String bleId) {
            String tableName = "bleofflineloc";
            // Stores the new ID on the row for this penum and location and sets done to 1; every
            // value passes through sqlText first.
            String updateQuery = "newbleid = '" + sqlText(bleId) + "', done='1'";
            String whereQuery = "penum = '" + sqlText(penum) + "' and location = '" + sqlText(locNum) + "'";
            BleofflinelocEntityHelper.inst().updateEntities(tableName, updateQuery, whereQuery);
        }

        @JavascriptInterface
        public int getLocTotal(String penum) {
            String tableName = "bleofflineloc";
            // Counts the rows for this penum, narrowing the helper's number to int.
            String whereQuery = "penum = '" + sqlText(penum) + "'";
            return BleofflinelocEntityHelper.inst().getTotal(tableName, whereQuery).intValue();
        }

        @JavascriptInterface
        public void clearSyncLoc(String penum, String locations) throws JSONException {
            String tableName = "bleofflineloc";
            String whereQuery = "penum = '" + sqlText(penum) + "' and location = ";
            BleofflinelocEntityHelper helper = BleofflinelocEntityHelper.inst();
            // Malformed locations text throws JSONException before any row changes, and an empty
            // array updates nothing. Each element is turned into text, so numbers and strings both
            // match location, with one update per element.
            JSONArray locArr = new JSONArray(locations);
            String updateQuery = "newbleid = ''";
            for (int i = 0; i < locArr.length(); i++) {
                helper.updateEntities(tableName, updateQuery, whereQuery + "'" + sqlText(locArr.get(i)) + "'");
            }

        }

        // doubles single quotes so the value stays inside its SQL string literal
        private String sqlText(Object value) {
            return String.valueOf(value).replace("'", "''");
        }

    }
}
