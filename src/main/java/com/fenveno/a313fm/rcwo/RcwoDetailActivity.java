/*
 * Shows one patrol work order's locations in a WebView page and lets the user check in at each
 * location by NFC tag, QR code or Bluetooth beacon, then either opens that location's items or
 * marks it complete. onCreate reads the order number and autoscan flag from the launching intent's
 * pageData JSON, loads the route and first-location rules from the local rcwolist row, and exposes
 * a JavaScript bridge named rcwodetailApi to the page. The NFC, QR, Bluetooth and filterResult
 * paths apply the same gates: sortid "1" first when calsigntime is set, and lower sortids first
 * when needroute is "1". They then reach RcwoItemActivity or, through checkRcwoItem and
 * completeLoc, set the rcwoloc row to Complete and tell the page through javascript:refresh. The
 * bridge stores location, sortid and locData before a scanner or Bluetooth search starts, and the
 * activity reads them back when the result arrives.
 */
package com.fenveno.a313fm.rcwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenveno.a313fm.InitActivity;
import com.fenveno.a313fm.R;
import com.fenveno.a313fm.ScanerActivity;
import com.fenveno.common.BLEController;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.common.NFCHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.json.GetDetailJson;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.Util;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RcwoDetailActivity extends InitActivity {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_ENABLE_BT is
     * also handed to BLEController.openBluetooth.
     */
    private static final int OPEN_LOC_CODE = 1;
    public static final int SCAN_CODE = 2;
    public static final int QRCODE = 3;
    public static final int REQUEST_ENABLE_BT = 4;
    /**
     * True while the page shows its list of rows that share one location; handleGoback closes that
     * list before doing anything else.
     */
    private boolean ShowSameLocations;
    /**
     * Runnables that BLEController posts to loadingHandler to show, close or fail the matching
     * dialog; they are built only in initBLE, so they stay null when the order has no Bluetooth
     * locations.
     */
    private Runnable hidedialog, showdialog, failedialog;
    /**
     * Set by the page through completedFirstLoc; while calsigntime is on, every location whose
     * sortid is not "1" is refused until this becomes true.
     */
    private boolean completedFirstLoc;
    private Handler loadingHandler = new Handler();
    private BLEController bleController;
    private boolean haveNFC = false;
    private boolean haveBluetooth;
    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mPendingIntent;
    private String type;
    Intent intent;
    /**
     * Makes onNewIntent ignore a tag that arrives while another is still being handled; each exit
     * path of that method, and the finally block of locationOpenRcwoloc, sets it back to false.
     */
    private boolean processingNfc = false;
    private SharedPreferences sp;
    private Ringtone ringtone;
    private String hrid;
    private String penum;
    private String currWonum;
    /**
     * "1" means locations must be checked in by ascending sortid; filled in setCurrWonum from the
     * rcwolist row.
     */
    private String needroute;
    /**
     * Raw pageData JSON from the launching intent; setCurrWonum reads wonum and autoscan from it
     * and locationOpenRcwoloc reads type.
     */
    private String pageDataStr;
    /**
     * When true, a successful check-in at a location with no items completes it at once instead of
     * opening it; it also decides whether onCreate loads the notification ringtone.
     */
    private boolean autoscan;
    private LoadingDialog ld;
    /**
     * Lets the "NFC unusable" toast appear only on the first onStart of this instance.
     */
    private boolean firstTime = true;
    /**
     * Static, so every instance shares one target beacon id; openbluetooth sets it and
     * scanResultHandler compares found devices against it.
     */
    private static String mbluetoothid;
    private RcwoDetailscriptinterface jsinterface;
    private boolean showAccountList = false;
    /**
     * Parsed from rcwolist.calsigntime; turns on the rule that the sortid "1" location must be
     * done first.
     */
    private boolean calsigntime;

    public boolean isShowSameLocations() {
        return ShowSameLocations;
    }

    public void setShowSameLocations(boolean showSameLocations) {
        ShowSameLocations = showSameLocations;
    }

    public boolean isCompletedFirstLoc() {
        return completedFirstLoc;
    }

    public void setCompletedFirstLoc(boolean completedFirstLoc) {
        this.completedFirstLoc = completedFirstLoc;
    }

    /**
     * setCurrWonum runs first because setRcwolocList queries by currWonum, and both run before the
     * Bluetooth and ringtone steps because they fill haveBluetooth and autoscan. If either throws
     * JSONException, the trace is printed and any flag not yet set keeps its default of false, so
     * BLE setup and the ringtone are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        pageDataStr = intent.getStringExtra("pageData");

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        hrid = sp.getString("hrid", "");
        penum = sp.getString("penum", "");

        try {
            setCurrWonum();
            setRcwolocList();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (haveBluetooth) {
            initBLE();
        }

        if(autoscan) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // The bridge gets this activity's intent so that getPageData can return the same pageData
        // to the page.
        jsinterface = new RcwoDetailscriptinterface(this, thisWebView, relayout, intent);

        thisWebView.loadUrl(Constant.rcwoDetailHtml);
        thisWebView.addJavascriptInterface(jsinterface, "rcwodetailApi");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so the adapter state is read again and mPendingIntent exists
        // before onResume hands it to foreground dispatch.
        initNFC();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch routes tags read while this screen is in front to onNewIntent; the
        // null filter and tech lists let any tag through.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch is switched off in onPause because the platform allows foreground dispatch only
        // while the activity is resumed.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }
    }

    /**
     * Only RESULT_OK results are acted on; cancelled scans or item screens leave the page
     * unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPEN_LOC_CODE :
                    // Clears the stored location JSON so a later QR or Bluetooth match cannot
                    // reopen the location that just returned.
                    jsinterface.setLocData("");
                    int sortid = data.getIntExtra("sortid", 0);
                    boolean ongoing = data.getBooleanExtra("ongoing", false);
                    String description = data.getStringExtra("description");
                    String abnormal = data.getStringExtra("abnormal");
                    // JSONObject.quote turns each value into a JavaScript string literal. For
                    // example, sortid 3, ongoing true, description a"b and a null abnormal become
                    // refresh(3, true, "a\"b", "").
                    thisWebView.loadUrl("javascript:refresh(" + sortid + ", " + ongoing + ", " + JSONObject.quote(description) + ", " + JSONObject.quote(abnormal) + ")");
                    break;
                case SCAN_CODE :
                    if(data != null) {
                        String result = data.getStringExtra("result");
                        thisWebView.loadUrl("javascript:getScanResult(" + JSONObject.quote(result) + ")");
                    }
                    break;
                // The scanned text only has to contain the location stored by openqrcode; a stored
                // "B-12" matches a code that reads "SITE/B-12". With autoscan, checkRcwoItem runs
                // with needOpenRcwoloc false, so a location with items opens from the stored
                // locData.
                case QRCODE :
                    String qrresult = data.getStringExtra("result");
                    String targetStr = jsinterface.getLocation();
                    if(qrresult.contains(targetStr)) {
                        if(autoscan) {
                            checkRcwoItem(jsinterface.location, jsinterface.sortid, false);
                        }
                        else {
                            jsinterface.openLoc(jsinterface.getLocData());
                        }
                    } else {
                        jsinterface.showToast(getString(R.string.qrcode_location_not_same));
                    }

                    break;
                // Once the user has turned Bluetooth on, openBluetooth is called again so the
                // search requested by openbluetooth can go ahead.
                case REQUEST_ENABLE_BT :
                    bleController.openBluetooth(this, REQUEST_ENABLE_BT);
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The guard is set before any work, so a tag that arrives during handling is dropped
        // rather than queued.
        if(!haveNFC || processingNfc) {
            return;
        } else {
            processingNfc = true;
        }

        // An empty string from readNfcTag is treated as a blank tag.
        String nfcData = NFCHelper.readNfcTag(intent);

        if(nfcData.equals("")) {
            Toast.makeText(this, R.string.blank_nfc, Toast.LENGTH_SHORT).show();
            processingNfc = false;
            return;
        }

        // The tag text must contain the tag's uid, and the location is what follows the uid's
        // length. For example, uid "04AB" and text "04ABPUMP-3" give location "PUMP-3".
        if(nfcData.contains(NFCHelper.getuid(intent))){
            String location = nfcData.substring(NFCHelper.getuid(intent).length(), nfcData.length());

            // Finds this user's New rows for the order at that location. No row gives a toast, one
            // row goes through the checks below, and several rows are left to the page's
            // sameLocationHandler.
            String where = "hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "' and wonum = '" + escapeSql(currWonum) + "' and location = '" + escapeSql(location) + "' and status='New'";
            List<Entity> rcwolocList = RcwolocEntityHelper.inst().getEntitys("rcwoloc", where);
            if(rcwolocList.size() == 0) {
                Toast.makeText(this, R.string.do_not_have_this_rcwoloc, Toast.LENGTH_SHORT).show();
                processingNfc = false;
                return;
            } else if (rcwolocList.size() == 1){
                Entity rcwoloc = rcwolocList.get(0);

                // A row without a location, or one whose labeltype is not "NFC", counts as not
                // found, so a QR or Bluetooth location cannot be checked in with a tag.
                if(rcwoloc.get("location") == null || !rcwoloc.get("labeltype").equals("NFC")) {
                    Toast.makeText(this, R.string.do_not_have_this_rcwoloc, Toast.LENGTH_SHORT).show();
                    processingNfc = false;
                    return;
                }

                // First-location rule: with calsigntime on, any sortid other than "1" needs
                // completedFirstLoc.
                if(calsigntime) {
                    if(!rcwoloc.get("sortid").equals("1")) {
                        if (!completedFirstLoc) {
                            processingNfc = false;
                            Toast.makeText(this, R.string.check_first_loc, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                // Route-order rule; checknfcsortid fails when needroute is "1" and an earlier
                // sortid is still New.
                if(!checknfcsortid(rcwoloc)) {
                    processingNfc = false;
                    Toast.makeText(RcwoDetailActivity.this, R.string.com_taskloc_order, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The location is opened or completed only when getRcwoLocTotal reports exactly
                // one; for any other count, the tag only resets the guard.
                int total = GetJson.getRcwoLocTotal(hrid, penum, currWonum, location);
                if(total == 1) {
                    if(autoscan) {
                        checkRcwoItem(location, rcwoloc.get("sortid"), true);
                    } else {
                        locationOpenRcwoloc(location, rcwoloc.get("sortid"));
                    }
                }
                processingNfc = false;
            } else {
                // Several New rows share this location, so the page chooses among them; the second
                // argument is false here and true in filterResult.
                thisWebView.loadUrl("javascript:sameLocationHandler(" + JSONObject.quote(location) + ", false)");
                processingNfc = false;
            }
        } else {
            Toast.makeText(this, R.string.not_match_nfc_type, Toast.LENGTH_SHORT).show();
            processingNfc = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through handleGoback, so open overlays on the page close before the
        // screen is left.
        handleGoback(false);
    }

    /**
     * Throws JSONException when pageData lacks wonum or autoscan. needroute and calsigntime come
     * from the rcwolist row whose wonum matches.
     */
    private void setCurrWonum() throws JSONException {
        JSONObject jsonObject = new JSONObject(pageDataStr);
        currWonum = jsonObject.getString("wonum");
        autoscan = jsonObject.getBoolean("autoscan");

        Entity rcwolist = RcwolistEntityHelper.inst().getEntity("rcwolist", "wonum='" + escapeSql(currWonum) + "'");
        needroute = rcwolist.get("needroute");
        calsigntime = Util.stringToBoolean(rcwolist.get("calsigntime"));
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal; a'b becomes a''b, and a null
     * value becomes the text "null" through String.valueOf.
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    public boolean isShowAccountList() {
        return showAccountList;
    }

    public void setShowAccountList(boolean showAccountList) {
        this.showAccountList = showAccountList;
    }

    /**
     * Order of checks: the same-locations overlay closes first, even for a forward request. Then,
     * for a plain back, an open account list closes. Only after that does the screen finish with
     * refresh set to forwardRequest.
     */
    private void handleGoback(boolean forwardRequest) {
        if(isShowSameLocations()) {
            // loadUrl is posted because goback and finishForward arrive on the WebView's bridge
            // thread, while page calls must run on the UI thread.
            thisWebView.post(new Runnable() {
                @Override
                public void run() {
                    thisWebView.loadUrl("javascript:setShowSameLocations(false)");
                }
            });
        } else if(!forwardRequest) {
            if(isShowAccountList()) {
                setShowAccountList(false);
                thisWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        thisWebView.loadUrl("javascript:setShowAccountList(false)");
                    }
                });
            } else {
                Intent intent = new Intent();
                intent.putExtra("refresh", forwardRequest);
                setResult(RESULT_OK, intent);
                this.finish();
            }
        } else {
            // Forward request: the order's local copy for the current user is removed through
            // ParseJson.deleteRcwo, and the caller gets refresh true.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            ParseJson.deleteRcwo(currWonum, sp.getString("hrid", ""), sp.getString("penum", ""));
            Intent intent = new Intent();
            intent.putExtra("refresh", forwardRequest);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    private class RcwoDetailscriptinterface extends JsInterface {
        private Context context;
        private Intent intent;
        /**
         * Location page JSON saved by openqrcode, openbluetooth or opennfc; after a QR or beacon
         * match, it is used to open RcwoItemActivity, and it is cleared when that screen returns.
         */
        private String locData;
        public String location; //手机扫二维码、手机nfc使用
        public String sortid;

        public String getSortid() {
            return sortid;
        }

        public void setSortid(String sortid) {
            this.sortid = sortid;
        }

        RcwoDetailscriptinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout, Intent intent) {
            super(context, webView, refreshLayout);
            this.context = context;
            this.intent = intent;
        }

        String getLocData() {
            return locData;
        }

        void setLocData(String locData) {
            this.locData = locData;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getLocation() {
            return location;
        }

        @JavascriptInterface
        public String getPageData() {
            return intent.getStringExtra("pageData");
        }

        @Override
        @JavascriptInterface
        public void goback() {
            handleGoback(false);
        }

        @JavascriptInterface
        public void finishForward() {
            handleGoback(true);
        }

        /**
         * Opens the full location page with the given JSON; its result comes back under
         * OPEN_LOC_CODE.
         */
        @JavascriptInterface
        public void openLoc(String locData) {
            Intent in = new Intent(context, RcwoItemActivity.class);
            in.putExtra("pageData", locData);
            startActivityForResult(in, OPEN_LOC_CODE);
        }

        @JavascriptInterface
        public void scan() {
            ScanerActivity.gotoActivity((Activity) context, SCAN_CODE);
        }

        /**
         * Returns the location list JSON for the current order and user, the same source
         * setRcwolocList reads the nfc and bluetooth flags from.
         */
        @JavascriptInterface
        public String getRcwoloc() throws JSONException {
            return GetJson.getRcwoloc(currWonum, hrid, penum).toString();
        }

        @JavascriptInterface
        public String getDefaultName() {
            return sp.getString("defaultSignature", "");
        }

        /**
         * A non-empty displayName is stored as defaultSignature with a synchronous commit, so
         * getDefaultName offers it next time. The schedule is then updated through ParseJson, and
         * its returned JSON goes to goback.
         */
        @JavascriptInterface
        public void completeRcwo(String wonum, String type, String actionid, String remarks, String displayName, String reasonnocomp, String index, String hrid, String penum)
                throws JSONException {
            if(!displayName.isEmpty()) {
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("defaultSignature", displayName);
                spe.commit();
            }

            goback(ParseJson.updateRcwoSchedule(wonum, type, actionid, remarks, displayName, reasonnocomp, hrid, penum), actionid, remarks, index, displayName, reasonnocomp);
        }

        /**
         * Builds the result pageData from the returned schedule and actcompdate, where optString
         * gives "" when a key is absent, plus the values the page submitted. It then sets
         * RESULT_OK and finishes this screen.
         */
        public void goback(JSONObject jsonObject, String actionid, String remarks, String index, String displayName, String reasonnocomp) throws JSONException {
            Intent in = new Intent();

            JSONObject pageData = new JSONObject();
            pageData.put("schedule", jsonObject.optString("schedule"));
            pageData.put("actcompdate", jsonObject.optString("actcompdate"));
            pageData.put("uploadActionid", actionid);
            pageData.put("remarks", remarks);
            pageData.put("index", index);
            pageData.put("displayName", displayName);
            pageData.put("reasonnocomp", reasonnocomp);

            in.putExtra("pageData", pageData.toString());
            setResult(RESULT_OK, in);

            RcwoDetailActivity.this.finish();
        }

        /**
         * A JSONException is thrown before any check if pageData is not valid JSON. Otherwise the
         * first-location and route gates run, and only if both pass are the location, sortid and
         * JSON stored for the QRCODE result.
         */
        @JavascriptInterface
        public void openqrcode(String location, String sortid, String pageData) throws JSONException {
            JSONObject pObject = new JSONObject(pageData);

            if(!sortid.equals("1")) {
                if(calsigntime) {
                    if (!completedFirstLoc) {
                        Toast.makeText(RcwoDetailActivity.this, R.string.check_first_loc, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            if(jsinterface.checkneedroute().equals("1")) {
                if(jsinterface.checkcom(sortid).equals("false")) {
                    Toast.makeText(RcwoDetailActivity.this, R.string.com_taskloc_order, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            jsinterface.setLocData(pageData);
            jsinterface.setLocation(location);
            jsinterface.setSortid(sortid);
            ScanerActivity.gotoActivity((Activity) context, QRCODE);
        }

        /**
         * Same gates as openqrcode. The target id and location data are stored before
         * openBluetooth, because scanResultHandler needs them when a beacon is found.
         */
        @JavascriptInterface
        public void openbluetooth(String bluetoothid, String location, String sortid, String pageData) {
            JSONObject pObject = null;
            try {
                pObject = new JSONObject(pageData);

                if(!sortid.equals("1")) {
                    if(calsigntime) {
                        if (!completedFirstLoc) {
                            Toast.makeText(RcwoDetailActivity.this, R.string.check_first_loc, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                if(jsinterface.checkneedroute().equals("1")) {
                    if(jsinterface.checkcom(sortid).equals("false")) {
                        Toast.makeText(RcwoDetailActivity.this, R.string.com_taskloc_order, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                jsinterface.setLocData(pageData);
                mbluetoothid = bluetoothid;
                jsinterface.setLocation(location);
                jsinterface.setSortid(sortid);
                bleController.openBluetooth(RcwoDetailActivity.this, REQUEST_ENABLE_BT);
            } catch (JSONException e) {

            }
        }

        /**
         * Returns the string "false" when any New row of this order has a sortid below the given
         * one, and "true" otherwise.
         */
        @JavascriptInterface
        public String checkcom(String sortid) {
            String where = "wonum='" + escapeSql(currWonum) + "' and sortid<'" + escapeSql(sortid) + "' and status='" + RcwolocEntityHelper.Status.New.toString() + "'";
            List<Entity> rcwoloc = RcwolocEntityHelper.inst().getEntitys("rcwoloc", where);
            if(rcwoloc.size() > 0) {
                return "false";
            }
            return "true";
        }

        @JavascriptInterface
        public String checkneedroute() {
            return needroute;
        }

        @JavascriptInterface
        public boolean getCalsigntime() {
            return calsigntime;
        }

        @JavascriptInterface
        public String getLoc(String wonum) throws JSONException {
            return GetJson.getUploadRcwoloc(wonum);
        }

        @JavascriptInterface
        public String getDetail(String wonum, String location, String locsortid, String hrid, String penum) throws JSONException {
            return GetDetailJson.getUploadRcwodetail(wonum, location, locsortid, hrid, penum);
        }

        /**
         * Only stores the location and its JSON; it does not start a tag read, which arrives on
         * its own through onNewIntent.
         */
        @JavascriptInterface
        public void opennfc(String location, String data) {
            jsinterface.setLocData(data);
            jsinterface.setLocation(location);
        }

        /**
         * Runs checkRcwoItem with needOpenRcwoloc true on the UI thread, without the
         * first-location or route gates.
         */
        @JavascriptInterface
        public void autoscanture(final String location, final String sortid) {
            thisWebView.post(new Runnable() {
                @Override
                public void run() {
                    checkRcwoItem(location, sortid, true);
                }
            });
        }

        /**
         * Checks in a location chosen on the page. With exactly one match, it applies the same two
         * gates as the scanner paths, then completes or opens the location. Any other count, zero
         * included, sends the location to sameLocationHandler with true.
         */
        @JavascriptInterface
        public void filterResult(final String location) {
            int total = GetJson.getRcwoLocTotal(hrid, penum, currWonum, location);
            if(total == 1) {
                // Loads the single New row for this user, order and location to get its sortid.
                Entity rcwoloc = RcwolocEntityHelper.inst().getEntity("rcwoloc", "hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "' and wonum = '" + escapeSql(currWonum) + "' and location = '" + escapeSql(location) + "' and status='New'");
                final String sortid = rcwoloc.get("sortid");

                if(!sortid.equals("1")) {
                    if(calsigntime) {
                        if (!completedFirstLoc) {
                            Toast.makeText(RcwoDetailActivity.this, R.string.check_first_loc, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                if(jsinterface.checkneedroute().equals("1")) {
                    if(jsinterface.checkcom(sortid).equals("false")) {
                        Toast.makeText(RcwoDetailActivity.this, R.string.com_taskloc_order, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if(autoscan) {
                    thisWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            checkRcwoItem(location, sortid, true);
                        }
                    });
                } else {
                    locationOpenRcwoloc(location, rcwoloc.get("sortid"));
                }
            } else {
                thisWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        thisWebView.loadUrl("javascript:sameLocationHandler(" + JSONObject.quote(location) + ", true)");
                    }
                });
            }
        }

        @JavascriptInterface
        public void setShowAccountList(boolean show) {
            showAccountList = show;
        }

        @JavascriptInterface
        public String getForwardAccountList(String hrid, String penum) throws JSONException {
            return GetJson.getForwardAccountList(hrid, penum);
        }

        @JavascriptInterface
        public void completedFirstLoc(boolean completedFirstLoc) {
            setCompletedFirstLoc(completedFirstLoc);
        }

        @JavascriptInterface
        public void completeLoc(String location, String sortid) {
            RcwoDetailActivity.this.completeLoc(location, sortid);
        }

        @JavascriptInterface
        public void setShowSameLocations(boolean showSameLocations) {
            RcwoDetailActivity.this.setShowSameLocations(showSameLocations);
        }
    }

    /**
     * True when the order has no route rule, or when no New row of this order has a lower sortid.
     * For example, with needroute "1" and sortid 1 still New, a tag for sortid 2 returns false.
     * needroute is read again from rcwolist here rather than from the field.
     */
    private Boolean checknfcsortid(Entity rcwoloc) {
        String where = "wonum='" + escapeSql(currWonum) + "' and sortid<'" + escapeSql(rcwoloc.get("sortid")) + "' and status='" + RcwolocEntityHelper.Status.New.toString() + "'";
        List<Entity> rcwolocList = RcwolocEntityHelper.inst().getEntitys("rcwoloc", where);
        Entity rcwo = RcwolistEntityHelper.inst().getEntity("rcwolist", "wonum='" + escapeSql(currWonum) + "'");
        String needroute = rcwo.get("needroute");
        return !needroute.equals("1") || rcwolocList.size() <= 0;
    }

    /**
     * Reads the nfc and bluetooth flags from the location list JSON; haveNFC controls onNewIntent,
     * and haveBluetooth controls initBLE.
     */
    private void setRcwolocList() throws JSONException {
        JSONObject pageData = GetJson.getRcwoloc(currWonum, hrid, penum);
        haveNFC = pageData.getBoolean("nfc");
        haveBluetooth = pageData.getBoolean("bluetooth");
    }

    /**
     * Builds the dialog runnables and a BLEController whose stopScanCallback does nothing. Scan
     * results are then sent to scanResultHandler.
     */
    private void initBLE() {
        showdialog = new Runnable() {
            public void run() {
                loadingDialog();
            }
        };

        hidedialog = new Runnable() {
            public void run() {
                hideLoadingDialog();
            }
        };

        failedialog = new Runnable() {
            public void run() {
                failedLoadingDialog();
            }
        };

        bleController = new BLEController(this) {
            @Override
            public void stopScanCallback() {

            }
        };

        bleController.setHandler(loadingHandler)
                .setScanningUi(showdialog)
                .setFailedUi(failedialog);

        // Up to API 23 the legacy LeScanCallback is used, and newer releases use ScanCallback.
        // Both move each result onto the UI thread, because scanResultHandler starts activities
        // and posts to the dialog.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            bleController.setmLeScanCallback(new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanResultHandler(device);
                        }
                    });

                }
            });
        } else {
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

    private void initNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // With no adapter the toast shows once per instance. With the adapter switched off, the
        // settings prompt shows on every onStart until NFC is enabled.
        if (mNfcAdapter == null) {
            if(firstTime) {
                Toast.makeText(this, getString(R.string.nfc_unuseable), Toast.LENGTH_LONG).show();
                firstTime = false;
            }
        } else {
            if (!mNfcAdapter.isEnabled()) {
                new AlertDialog.Builder(this).setMessage(R.string.open_nfc).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent setNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(setNfc);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        // The PendingIntent targets this activity class and is rebuilt on every onStart; onResume
        // gives it to enableForegroundDispatch.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, RcwoDetailActivity.class), 0);
    }

    /**
     * Creates a new dialog each time the scan starts; hideLoadingDialog and failedLoadingDialog
     * act on the latest one, so they need this to have run first.
     */
    public void loadingDialog() {
        ld = new LoadingDialog(this);
        ld.setLoadingText(getString(R.string.matching_bluetooth))
                .setFailedText(getString(R.string.match_bluetooth_failed))
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .setDrawColor(Color.parseColor(getString(R.color.theme_orange)))
                .closeSuccessAnim()
                .closeFailedAnim()
                .show();
    }

    public void hideLoadingDialog() {
        ld.close();
    }

    public void failedLoadingDialog() {
        ld.loadFailed();
    }

    /**
     * If getRcwoItemTotal reports items at the location, it opens them: with only the location
     * when needOpenRcwoloc is true, or from the stored locData when false. With zero items the
     * location is completed directly through completeLoc.
     */
    private void checkRcwoItem(String location, final String sortid, boolean needOpenRcwoloc) {
        if (GetJson.getRcwoItemTotal(hrid, penum, currWonum, location, sortid) > 0) {
            if(needOpenRcwoloc) {
                locationOpenRcwoloc(location, sortid);
            } else {
                jsinterface.openLoc(jsinterface.getLocData());
            }
        } else {
            completeLoc(location, sortid);
        }
    }

    /**
     * Opens RcwoItemActivity limited to one location, taking type from pageDataStr. The finally
     * block frees the NFC guard even when that JSON cannot be parsed.
     */
    private void locationOpenRcwoloc(String location, String sortid) {
        Intent intent = new Intent(this, RcwoItemActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("sortid", sortid);
        intent.putExtra("wonum", currWonum);
        intent.putExtra("onlyLocation", true);

        try {
            JSONObject jsonObject = new JSONObject(pageDataStr);
            intent.putExtra("type", jsonObject.getString("type"));
            startActivityForResult(intent, OPEN_LOC_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            processingNfc = false;
        }
    }

    /**
     * Only addresses containing the fixed fragment are considered. The address from index 10
     * onward, with its colons removed, is compared with mbluetoothid.
     */
    private void scanResultHandler(BluetoothDevice device) {
        if (device.getAddress().contains("40:F3:85")) {
            String bluetoothId = device.getAddress().substring(10);
            String[] idParts = bluetoothId.split(":");
            StringBuilder sb = new StringBuilder();
            for(String part : idParts) {
                sb.append(part);
            }
            if (mbluetoothid.equals(sb.toString())) {
                // Scanning stops before anything else, so further results for the same beacon do
                // not start a second item screen.
                bleController.stopScan();

                loadingHandler.post(hidedialog);
                if(autoscan) {
                    checkRcwoItem(jsinterface.location, jsinterface.sortid, false);
                } else {
                    Intent in = new Intent(RcwoDetailActivity.this, RcwoItemActivity.class);
                    in.putExtra("pageData", jsinterface.getLocData());
                    startActivityForResult(in, OPEN_LOC_CODE);
                }
            }
        }
    }

    /**
     * Marks the matching row Complete and stamps patroldate and actarrivaltime with the current
     * time as yyyy-MM-dd HH:mm:ss. ongoing is computed before the overwrite, so it is true only
     * when the row was not already Complete.
     */
    public void completeLoc(String location, String sortid) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        RcwolocEntityHelper rcwoHelper = RcwolocEntityHelper.inst();
        Entity rcwoloc = rcwoHelper.getEntity("rcwoloc", "wonum = '" + escapeSql(currWonum) + "' and location = '" + escapeSql(location) + "'" + " and sortid = '" + escapeSql(sortid) + "' and hrid = '" + escapeSql(hrid) + "' and penum = '" + escapeSql(penum) + "'");

        boolean ongoing = !rcwoloc.get("status").equals(RcwolocEntityHelper.Status.Complete.toString());
        rcwoloc.put("status", RcwolocEntityHelper.Status.Complete.toString());
        rcwoloc.put("patroldate", simpleDateFormat.format(new Date()));
        rcwoloc.put("actarrivaltime", simpleDateFormat.format(new Date()));
        rcwoHelper.updateEntity(rcwoloc);

        // Tells the page about the change in the same form as the OPEN_LOC_CODE result, then plays
        // the notification ringtone and names the location in a toast.
        thisWebView.loadUrl("javascript:refresh(" + rcwoloc.get("sortid") + ", " + ongoing + ", " + JSONObject.quote(rcwoloc.get("description")) + ", " + JSONObject.quote(rcwoloc.get("abnormal")) + ")");
        ringtone.play();
        Toast.makeText(RcwoDetailActivity.this, getString(R.string.complete_rcwoloc) + ": " + rcwoloc.get("locdesc"), Toast.LENGTH_LONG).show();
    }
}
