/*
 * Robolectric tests for the work-order task box. They fill the local tables through the taskApi
 * bridge with server-shaped JSON built here, then read the data back, open the detail screen and
 * complete, forward or upload work orders. download logs in, opens TaskBoxActivity and makes the
 * save calls in the order the page does. Most tests therefore start from two orders, WO1 and WO2,
 * for exec01/PE01, with seven locations and six check items on WO1. Results are checked both
 * through the bridges and directly in the entity tables.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenveno.a313fm.rcwo.RcwoDetailActivity;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.TstampEntityHelper;
import com.fenveno.json.ParseJson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TaskBoxTest {

    /**
     * Executor hrid and penum passed to every bridge call as the current account.
     */
    static final String H = "exec01", P = "PE01";
    /** WO1's locations as the server's rcwo answer has them: sortid, location, labeltype, bluetoothid. */
    static final String[][] LOCS = {{"1", "PE01-QR-001", "QRCode", ""}, {"2", "PE01-NFC-001", "NFC", ""},
            {"3", "PE01-BLE-001", "Bluetooth", "23456"}, {"4", "PE01-LOC-004", "", ""}, {"5", "PE01-NFC-002", "NFC", ""},
            {"6", "PE01-NFC-003", "NFC", ""}, {"7", "PE01-NFC-003", "NFC", ""}};

    /**
     * Turns every single quote into a double quote so the JSON here can be written without
     * escapes; values built through it must therefore contain no apostrophe.
     */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    /**
     * Two orders that differ only in wonum and autoscan: WO2 with autoscan true is sent first and
     * WO1 with false second. role becomes roleid, and the reviewer test expects REVIEWER orders to
     * be stored as type 2.
     */
    static String rcwos(String role) {
        String wo = "{'wonum':'%s','scheddate':'2024-06-03 09:00:00','description':'Round','status':'ASSIGNED','statusdesc':'Assigned',"
                + "'actionid1':'4','actionid2':'5','needroute':false,'calsigntime':false,'autoscan':%s,'needphoto':true,'actexecutor':'',"
                + "'ownerid':'exec01','roleid':'" + role + "','reasonreturn':'','actcompdate':'2024-06-02 08:00:00','reasoncancel':'','reasonnocomp':''}";
        return q("[" + String.format(wo, "WO2", true) + "," + String.format(wo, "WO1", false) + "]");
    }

    /** Sent in reverse sortid order; location 4 was patrolled and has a photo. */
    static String locs(String pic) {
        StringBuilder b = new StringBuilder();
        // Walks LOCS from the end so locations are sent as sortid 7 down to 1, which lets the
        // tests check that getLoc returns them sorted; rows 6 and 7 share the location
        // PE01-NFC-003.
        for (int i = LOCS.length - 1; i >= 0; i--) {
            String[] l = LOCS[i];
            // Only sortid 4 gets a patroldate and pic1; uselabel is true exactly when a labeltype
            // is set, so location 4 has none.
            boolean done = l[0].equals("4");
            b.append(",{'wonum':'WO1','rcwolocid':'WO1-").append(l[0]).append("','sortid':'").append(l[0]).append("','location':'")
                    .append(l[1]).append("','locdesc':'Place','uselabel':'").append(!l[2].isEmpty()).append("','labeltype':'").append(l[2])
                    .append("','bluetoothid':'").append(l[3]).append("','patroldate':'").append(done ? "2024-06-03 10:00:00" : "")
                    .append("','description':'','actarrivaltime':'','needphoto':true,'abnormal':'','pic1':'").append(done ? pic : "")
                    .append("','pic2':'','pic3':''}");
        }
        // substring(1) drops the comma written before the first entry.
        return q("[" + b.substring(1) + "]");
    }

    static String details() {
        // Each row holds locsortid, location, item sortid, inputtype, defvalue and then the
        // options; location 1 gets four items and locations 2 and 3 one each, six in all. The
        // MULTISELECT row has an empty option between Leaking and Stopped.
        String[][] items = {{"1", "PE01-QR-001", "1", "EITHEROR", "Normal", "Normal", "Fault"},
                {"1", "PE01-QR-001", "2", "MULTISELECT", "", "Running", "Leaking", "", "Stopped"},
                {"1", "PE01-QR-001", "3", "DATE", ""}, {"1", "PE01-QR-001", "4", "INPUTDATA", ""},
                {"2", "PE01-NFC-001", "1", "INPUTDATA", ""}, {"3", "PE01-BLE-001", "1", "INPUTDATA", ""}};
        StringBuilder b = new StringBuilder();
        for (String[] it : items) {
            b.append(",{'wonum':'WO1','location':'").append(it[1]).append("','locsortid':'").append(it[0])
                    .append("','rcwolistid':'WO1','sortid':'").append(it[2]).append("','description':'Item','needfeedback':'true'");
            // option1 to option9 are always written; option k takes it[k + 4] when the row is long
            // enough, else empty. For the EITHEROR row, of length 7, option1 is Normal, option2 is
            // Fault and option3 onward are empty.
            for (int k = 1; k < 10; k++) {
                b.append(",'option").append(k).append("':'").append(k + 4 < it.length ? it[k + 4] : "").append("'");
            }
            b.append(",'inputtype':'").append(it[3]).append("','restriction':'','defvalue':'").append(it[4]).append("','feedback':''}");
        }
        return q("[" + b.substring(1) + "]");
    }

    /** A new user logs in, opens TaskBox and downloads as the page does. */
    static TaskBoxActivity download(String pic, String role) throws Exception {
        startApp();
        login(H, P);
        // The phone's notification sound, which RcwoDetail plays when autoscan completes a location.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TaskBoxActivity box = open(TaskBoxActivity.class, new Intent()).get();
        Object api = api(box, "taskApi");
        // Same order as the page: read the refresh stamp, delete already-uploaded orders (none
        // here), save orders, then locations, then check items, and store 42 as the new stamp.
        call(api, "getRefreshTime", H, P);
        call(api, "deleteUploadRcwo", "[]", H, P);
        call(api, "saveNewRcwo", rcwos(role), H, P);
        call(api, "saveNewRcwolocs", locs(pic), H, P);
        call(api, "saveNewRcwoDetail", details(), H, P);
        call(api, "saveTstamp", H, P, "42");
        return box;
    }

    /**
     * Default download with no photo address and the executor role.
     */
    static TaskBoxActivity download() throws Exception {
        return download("", "EXECUTOR");
    }

    static String locData(String sortid) {
        // sortid is 1-based and picks the LOCS row, so locData("3") carries the Bluetooth location
        // with id 23456.
        String[] l = LOCS[Integer.parseInt(sortid) - 1];
        return q("{'ongoing':true,'type':'1','item':{'wonum':'WO1','sortid':'" + sortid + "','location':'" + l[1]
                + "','labeltype':'" + l[2] + "','bluetoothid':'" + l[3] + "','status':'New'}}");
    }

    static String pageData(String wonum, boolean autoscan) {
        // actionList [4,5] matches the actionid1 and actionid2 given to the orders built by rcwos.
        return q("{'wonum':'" + wonum + "','autoscan':" + autoscan + ",'type':'1','index':0,'actionList':[4,5],'description':'Round'}");
    }

    /** TaskBox opens a work order as its page does; the started RcwoDetail is returned. */
    static RcwoDetailActivity openDetail(TaskBoxActivity box, String wonum, boolean autoscan) throws Exception {
        // The intent TaskBox started is handed to a new RcwoDetailActivity, so the detail screen
        // gets exactly what openActForResultWithData put in it; the tests later pass that intent
        // back to receiveResult on the box.
        call(api(box, "taskApi"), "openActForResultWithData", "rcwo.RcwoDetail", pageData(wonum, autoscan));
        return Robolectric.buildActivity(RcwoDetailActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
    }

    static Object api(Activity activity, String name) {
        // Each activity passed here is cast to InitActivity, whose thisWebView carries the
        // bridges.
        return bridge(((InitActivity) activity).thisWebView, name);
    }

    static Entity loc(String sortid) {
        // Returns null when no row matches, which the removal tests rely on.
        return RcwolocEntityHelper.inst().getEntity("rcwoloc", "wonum = 'WO1' and sortid = '" + sortid + "'");
    }

    static Entity wo(String wonum) {
        return RcwolistEntityHelper.inst().getEntity("rcwolist", "wonum = '" + wonum + "'");
    }

    @Test
    public void downloadStoresTheServersWorkOrders() throws Exception {
        // An 8 by 8 JPEG is served on a free local port so that location 4's pic1 can be fetched
        // during download. The server is stopped in finally before any assertion, so the fetch
        // must be done by the time download returns.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/p.jpg", x -> {
            x.sendResponseHeaders(200, jpeg.size());
            x.getResponseBody().write(jpeg.toByteArray());
            x.close();
        });
        server.start();
        Object api;
        try {
            api = api(download("http://127.0.0.1:" + server.getAddress().getPort() + "/files/p.jpg", "EXECUTOR"), "taskApi");
        } finally {
            server.stop(0);
        }

        // The stamp saved as 42 reads back. getAllRcwos keeps the sent order, WO2 first, while
        // getRcwos with 0,1 yields WO1 and with 1,1 yields WO2, so the two queries order
        // differently; both orders count as not started.
        assertEquals("42", call(api, "getRefreshTime", H, P));
        JSONArray all = new JSONArray((String) call(api, "getAllRcwos", H, P));
        assertEquals("WO2", all.getJSONObject(0).getString("wonum"));
        assertTrue(all.getJSONObject(0).getBoolean("autoscan"));
        assertFalse(all.getJSONObject(1).getBoolean("autoscan"));
        assertEquals("[4,5]", all.getJSONObject(1).getJSONArray("actionList").toString());
        assertEquals("WO1", new JSONArray((String) call(api, "getRcwos", H, P, 0, 1)).getJSONObject(0).getString("wonum"));
        assertEquals("WO2", new JSONArray((String) call(api, "getRcwos", H, P, 1, 1)).getJSONObject(0).getString("wonum"));
        assertEquals(2, new JSONObject((String) call(api, "getTaskTotal", H, P)).getInt("Notstarted"));
        assertEquals("New", loc("1").get("status"));
        // Location 4, sent with a patroldate, is stored as Complete and its fetched photo is
        // stored inline as a base64 data URL; the other locations stay New.
        assertEquals("Complete", loc("4").get("status"));
        assertTrue(loc("4").get("pic1url").startsWith("data:image/jpeg;base64,"));
        assertEquals(6, RcwodetailEntityHelper.inst().getEntitys("rcwodetail", "wonum = 'WO1'").size());

        // An account with no stored stamp reads as empty, and the read creates a tstamp row for
        // it.
        assertEquals("", call(api, "getRefreshTime", H, "PE02"));
        assertTrue(TstampEntityHelper.inst().hasEntity("tstamp", "hrid = 'exec01' and penum = 'PE02'"));
    }

    @Test
    public void reviewerWorkOrdersKeepTheirDatesAndPhotoAddresses() throws Exception {
        // A reviewer order is stored as type 2 with its server actcompdate. Its photo address is
        // kept as sent rather than turned into a data URL, and abnormal, empty in the server data,
        // is stored as 0.
        download("http://127.0.0.1:9/files/p.jpg", "REVIEWER");

        assertEquals("2", wo("WO1").get("type"));
        assertEquals("2024-06-02 08:00:00", wo("WO1").get("actcompdate"));
        assertEquals("http://127.0.0.1:9/files/p.jpg", loc("4").get("pic1url"));
        assertEquals("0", loc("4").get("abnormal"));
    }

    @Test
    public void executorPhotoThatCannotBeFetchedKeepsItsAddress() throws Exception {
        // Port 9 is expected to refuse the connection, and an executor photo that cannot be
        // fetched keeps its original address as pic1url.
        download("http://127.0.0.1:9/files/p.jpg", "EXECUTOR");
        assertEquals("http://127.0.0.1:9/files/p.jpg", loc("4").get("pic1url"));
    }

    @Test
    public void completingAWorkOrderUpdatesTheTaskBox() throws Exception {
        TaskBoxActivity box = download();
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        // Arguments as used here are wonum, type, action id, remarks, executor name, reason for
        // not completing, list index, and then the account. Type 1 with action 4 marks the order
        // Completed with a completion date. The executor name also becomes the default name, and
        // the screen finishes with a result.
        call(api, "completeRcwo", "WO1", "1", "4", "Tenant's key missing", "Li Lei", "", "3", H, P);

        assertEquals("Completed", wo("WO1").get("schedule"));
        assertEquals("4", wo("WO1").get("actionid"));
        assertEquals("Li Lei", wo("WO1").get("actexecutor"));
        assertFalse(wo("WO1").get("actcompdate").isEmpty());
        assertEquals("Li Lei", call(api, "getDefaultName"));
        assertTrue(detail.isFinishing());
        // Delivering the result back to TaskBox by hand makes it call the page's updateSchedule
        // with a JSON string argument.
        shadowOf(box).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        String js = lastJs(box.thisWebView);
        assertTrue(js, js.startsWith("javascript:updateSchedule(\"{"));
        // substring(26, length - 1) cuts the 26 characters of "javascript:updateSchedule(" and the
        // closing parenthesis, leaving a quoted string; wrapping it in brackets lets JSONArray
        // unescape it, and getString(0) gives the inner object text.
        JSONObject result = new JSONObject(new JSONArray("[" + js.substring(26, js.length() - 1) + "]").getString(0));
        assertEquals("Tenant's key missing", result.getString("remarks"));
        assertEquals("3", result.getString("index"));
        assertEquals("Completed", result.getString("schedule"));
        assertEquals(wo("WO1").get("actcompdate"), result.getString("actcompdate"));

        // Action 5 with a reason leaves actcompdate empty and records reasonnocomp; with type 2
        // the remarks are stored as reasonreturn instead.
        call(api, "completeRcwo", "WO2", "1", "5", "", "Li Lei", "pump broken", "4", H, P);
        assertEquals("", wo("WO2").get("actcompdate"));
        assertEquals("pump broken", wo("WO2").get("reasonnocomp"));
        call(api, "completeRcwo", "WO2", "2", "7", "redo it", "Li Lei", "", "4", H, P);
        assertEquals("redo it", wo("WO2").get("reasonreturn"));
    }

    @Test
    public void forwardingRemovesTheWorkOrder() throws Exception {
        TaskBoxActivity box = download();
        // Three linked accounts: the current one, another hrid on the same PE and one on another
        // PE; the only forward target expected is exec02 on PE01, excluding the current user and
        // the other PE.
        for (String[] a : new String[][]{{H, P}, {"exec02", P}, {"exec03", "PE02"}}) {
            ParseJson.addRelAccount(new JSONObject(q("{'hrid':'" + a[0] + "','penum':'" + a[1]
                    + "','displayname':'N','selfregister':'0','ispemgr':'0','language':'EN'}")));
        }
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        JSONArray accounts = new JSONArray((String) call(api, "getForwardAccountList", H, P));
        assertEquals(1, accounts.length());
        assertEquals("exec02", accounts.getJSONObject(0).getString("hrid"));
        // With the account list shown, goback only asks the page to hide it and keeps the screen
        // open; finishForward then deletes WO1 with its locations and leaves WO2.
        call(api, "setShowAccountList", true);
        call(api, "goback");
        assertEquals("javascript:setShowAccountList(false)", lastJs(detail.thisWebView));
        assertFalse(detail.isFinishing());
        call(api, "finishForward");

        assertNull(wo("WO1"));
        assertNull(loc("1"));
        assertNotNull(wo("WO2"));
        // Delivering the forward result makes TaskBox ask its page to pullToRefresh.
        shadowOf(box).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("javascript:pullToRefresh()", lastJs(box.thisWebView));
    }

    @Test
    public void uploadReadsTheAnswersThenClearsTheWorkOrder() throws Exception {
        Object api = api(download(), "taskApi");

        // Locations come back in sortid order although they were sent reversed, so index 3 is
        // sortid 4 with its patroldate. The four items of PE01-QR-001 come back, the first with
        // feedback Normal taken from its defvalue, since the sent feedback was empty.
        JSONArray locs = new JSONArray((String) call(api, "getLoc", "WO1"));
        assertEquals(7, locs.length());
        assertEquals("1", locs.getJSONObject(0).getString("sortid"));
        assertEquals("2024-06-03 10:00:00", locs.getJSONObject(3).getString("patroldate"));
        JSONArray answers = new JSONArray((String) call(api, "getDetail", "WO1", "PE01-QR-001", "1", H, P));
        assertEquals(4, answers.length());
        assertEquals("Normal", answers.getJSONObject(0).getString("feedback"));

        // uploadSucess removes WO1 together with its locations and check items but leaves WO2;
        // isTO, called the same way, removes WO2.
        call(api, "uploadSucess", "1", "WO1", H, P);
        assertNull(wo("WO1"));
        assertNull(loc("1"));
        assertTrue(RcwodetailEntityHelper.inst().getEntitys("rcwodetail", "wonum = 'WO1'").isEmpty());
        assertNotNull(wo("WO2"));
        call(api, "isTO", "1", "WO2", H, P);
        assertNull(wo("WO2"));

        // After both orders are saved again, removeRcwo reports the number removed as the string
        // "2" and leaves exec01 with no orders.
        call(api, "saveNewRcwo", rcwos("EXECUTOR"), H, P);
        assertEquals("2", call(api, "removeRcwo", q("[{'wonum':'WO1'},{'wonum':'WO2'}]"), H, P));
        assertTrue(RcwolistEntityHelper.inst().getEntitys("rcwolist", "hrid = 'exec01'").isEmpty());
    }

    @Test
    public void uploadSendsTheWorkOrdersEventReports() throws Exception {
        TaskBoxActivity box = download();
        Object api = api(box, "taskApi");
        // One report tied to WO1 and one with an empty wonum; queries with WO1 or with an empty
        // wonum each find one.
        ParseJson.saveNewEventReport(q("{'ernum':'NEW1','wonum':'WO1','hrid':'exec01','penum':'PE01','description':'Leak','pic1':'data:a'}"));
        ParseJson.saveNewEventReport(q("{'ernum':'NEW2','wonum':'','hrid':'exec01','penum':'PE01','description':'Other'}"));

        // loadingDialog creates the dialog; the latest AlertDialog is captured once, and its
        // message is checked after each text change because the same dialog is updated.
        callFromPage(api, "loadingDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        callFromPage(api, "setTaskLoadingText");
        assertEquals(box.getString(R.string.uploading_rcwo), shadowOf(dialog).getMessage());
        callFromPage(api, "setERLoadingText");
        assertEquals(box.getString(R.string.uploading_eventreport), shadowOf(dialog).getMessage());
        JSONArray reports = new JSONArray((String) call(api, "getAllNewERWithWonum", H, P, "WO1"));
        assertEquals(1, reports.length());
        assertEquals("NEW1", reports.getJSONObject(0).getString("ernum"));
        assertEquals(1, call(api, "getAllNewERTotalWithWonum", H, P, ""));
        assertEquals("data:a", new JSONObject((String) call(api, "getImg", "NEW1")).getString("pic1"));
        assertEquals("Leak", new JSONObject((String) call(api, "getEventReportDetail", "NEW1", H, P)).getString("description"));
        // syncEventReport renames local NEW1 to the server number ER7, after which it no longer
        // counts as new for WO1 but keeps its wonum.
        call(api, "syncEventReport", "NEW1", "ER7");
        assertEquals(0, call(api, "getAllNewERTotalWithWonum", H, P, "WO1"));
        assertEquals("WO1", new JSONObject((String) call(api, "getEventReportDetail", "ER7", H, P)).getString("wonum"));
        callFromPage(api, "successLoadingDialog");
        assertEquals(box.getString(R.string.success_upload_rcwo), shadowOf(dialog).getMessage());
        // After showing the success text, the dialog closes by itself within two seconds of
        // main-looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }
}
