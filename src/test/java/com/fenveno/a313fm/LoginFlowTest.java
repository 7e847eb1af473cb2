/*
 * Robolectric tests follow a user from the login page to the home screen and the settings page,
 * calling each page's JavaScript bridge by name. They check the stored records, shared
 * preferences, dialogs, toasts and started activities that result. signIn logs in through the
 * login bridge and drains the queue of started activities, so next and started only see what a
 * test starts afterwards. row inserts database rows for the home counts. serve runs a local HTTP
 * server whose one answer feeds the picture and package downloads, and stopServer shuts that
 * server after each test.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenveno.common.Constant;
import com.fenveno.entity.CheckUpdateTimeEntityHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EntityHelper;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.json.GetJson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Account extras given with each login; roleaccount, phone and peab are expected back in the
     * stored account and preferences.
     */
    static final String SUB = "{roleaccount:'r1', phone:'138', peab:'PEA'}";
    /**
     * Masking the Index intent's flags with CLEAR and comparing to CLEAR checks that both bits are
     * set.
     */
    static final int CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * For example, info("H1", "PE1") gives the displayname NH1, which the login test reads back;
     * callers may replace the ZH language.
     */
    static String info(String hrid, String penum) {
        return "{hrid:'" + hrid + "', penum:'" + penum + "', displayname:'N" + hrid + "', selfregister:'0', ispemgr:'1', language:'ZH'}";
    }

    /** Logs in through the login page's bridge as the server answered, and drops the started Index. */
    static void signIn(String hrid, String penum) throws Exception {
        LoginActivity login = open(LoginActivity.class, null).get();
        call(bridge(login.LoginWebView, "loginApi"), "storageLoginInfo", info(hrid, penum), SUB);
        while (next() != null) ;
    }

    /**
     * Returns null once no started activity is left, which the loop in signIn and assertNull rely
     * on.
     */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Throws NullPointerException when nothing was started, which fails the test.
     */
    static String started() {
        return next().getComponent().getClassName();
    }

    /**
     * kv holds alternating column names and values, such as "wonum", "W1", "hrid", "H1"; an odd
     * count throws at the missing value, and unsync goes to newEntity unchanged.
     */
    static void row(EntityHelper helper, String table, boolean unsync, String... kv) {
        Entity e = helper.newEntity(table, unsync);
        for (int i = 0; i < kv.length; i += 2) e.put(kv[i], kv[i + 1]);
        helper.saveEntity(e);
    }

    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and the field lets stopServer shut the server
        // after the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so any path, /files/f included, gets the same 200 answer
        // with the whole body.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/f";
    }

    @Test
    public void serverAddressMakesRequestUrls() throws Exception {
        LoginActivity login = open(LoginActivity.class, null).get();
        Object api = bridge(login.LoginWebView, "loginApi");
        Object android = bridge(login.LoginWebView, "android");
        assertEquals("http://localhost:8090/rest/login", call(android, "getReqUrl", "login"));

        call(api, "setServer", "http://10.0.0.5:9000");

        assertEquals("http://10.0.0.5:9000", call(api, "getCurrServer"));
        assertEquals("http://10.0.0.5:9000/rest/login", call(android, "getReqUrl", "login"));

        // a link away from the app's pages is not loaded where the bridges are
        shadowOf(login.LoginWebView).getWebViewClient().shouldOverrideUrlLoading(login.LoginWebView, "https://example.com/");
        assertEquals("file:///android_asset/pages/login/login.html", shadowOf(login.LoginWebView).getLastLoadedUrl());
    }

    @Test
    public void loginStoresTheAccountOnceAndOpensIndex() throws Exception {
        startApp();
        LoginActivity login = open(LoginActivity.class, null).get();
        Object api = bridge(login.LoginWebView, "loginApi");

        // Logging in with EN shows that the language in the login answer is what lands in
        // preferences.
        call(api, "storageLoginInfo", info("H1", "PE1").replace("ZH", "EN"), SUB);

        Entity rel = RelaccountEntityHelper.inst().getEntity("relaccount", "hrid = 'H1'");
        assertEquals("PE1 NH1 r1 138", rel.get("penum") + " " + rel.get("displayname") + " " + rel.get("roleaccount") + " " + rel.get("phone"));
        // A new account starts with an update-check timestamp of 0.
        assertEquals("0", CheckUpdateTimeEntityHelper.inst().getEntity("checkupdatetime", "hrid = 'H1' and penum = 'PE1'").get("timestamp"));
        assertEquals("H1 PE1 EN PEA 1", prefs().getString("hrid", "") + " " + prefs().getString("penum", "") + " "
                + prefs().getString("language", "") + " " + prefs().getString("peab", "") + " " + prefs().getString("ispemgr", ""));
        assertTrue(prefs().getBoolean("login", false));
        Intent index = next();
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        assertEquals(CLEAR, index.getFlags() & CLEAR);

        // The same hrid with another PE is refused: an alert appears, no screen starts, one
        // account row remains and the stored PE is unchanged.
        call(api, "storageLoginInfo", info("H1", "PE2"), SUB);

        assertEquals(login.getString(R.string.account_is_existing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(next());
        assertEquals(1, GetJson.getRelAccountTotal());
        assertEquals("PE1", prefs().getString("penum", ""));
    }

    @Test
    public void forgotPasswordOpensForgetPwWithItsType() throws Exception {
        LoginActivity login = open(LoginActivity.class, null).get();
        call(bridge(login.LoginWebView, "loginApi"), "openForgetAct", "forget");

        Intent it = next();
        assertEquals(ForgetPwActivity.class.getName(), it.getComponent().getClassName());
        ForgetPwActivity forget = open(ForgetPwActivity.class, it).get();
        assertEquals("forget", call(bridge(forget.thisWebView, "forgetApi"), "getType"));
    }

    @Test
    public void homeCountsChecksOncePerDayAndOpensTiles() throws Exception {
        startApp();
        signIn("H1", "PE1");
        // For tasks only W1 matches H1 and PE1; of the events only NEW1 counts, since NEW2 is
        // stored as synced and NEW3 belongs to PE2.
        row(RcwolistEntityHelper.inst(), "rcwolist", false, "wonum", "W1", "hrid", "H1", "penum", "PE1");
        row(RcwolistEntityHelper.inst(), "rcwolist", false, "wonum", "W2", "hrid", "H2", "penum", "PE1");
        row(EventReportEntityHelper.inst(), "eventreport", true, "ernum", "NEW1", "hrid", "H1", "penum", "PE1");
        row(EventReportEntityHelper.inst(), "eventreport", false, "ernum", "NEW2", "hrid", "H1", "penum", "PE1");
        row(EventReportEntityHelper.inst(), "eventreport", true, "ernum", "NEW3", "hrid", "H1", "penum", "PE2");
        IndexActivity index = open(IndexActivity.class, null).get();
        Object api = bridge(index.thisWebView, "indexApi");

        JSONObject total = new JSONObject((String) call(api, "getTotal", "H1", "PE1"));
        assertEquals(1, total.getInt("taskTotal"));
        assertEquals(1, total.getInt("eventReportTotal"));
        // The first call reports no check yet and records one, so an immediate second call returns
        // true.
        assertEquals(false, call(api, "hadChecked", "H1", "PE1"));
        assertEquals(true, call(api, "hadChecked", "H1", "PE1"));

        // The TaskBox tile starts TaskBoxActivity, and showNotification passes its number on as
        // the notifynum extra.
        call(api, "openUrlForResult", "TaskBox");
        assertEquals(TaskBoxActivity.class.getName(), started());
        call(api, "showNotification", "3");
        Intent notify = next();
        assertEquals(NotifyActivity.class.getName(), notify.getComponent().getClassName());
        assertEquals("3", notify.getStringExtra("notifynum"));
    }

    @Test
    public void homeKeepsProfilePeAndPicture() throws Exception {
        startApp();
        signIn("H1", "PE1");
        IndexActivity index = open(IndexActivity.class, null).get();
        Object api = bridge(index.thisWebView, "indexApi");

        call(api, "saveDisplayName", "Ann");
        call(api, "saveIspemgr", "0");
        call(api, "savePeDesc", "Plant");
        // After changepe the current PE is PE2, which names the thumbnail file saved below.
        call(api, "changepe", "PE2");

        Entity rel = RelaccountEntityHelper.inst().getEntity("relaccount", "hrid = 'H1'");
        // Each change lands both in the account row and in preferences.
        assertEquals("PE2 Ann 0 Plant", rel.get("penum") + " " + rel.get("displayname") + " " + rel.get("ispemgr") + " " + rel.get("peDesc"));
        assertEquals("PE2 Ann 0 Plant", prefs().getString("penum", "") + " " + prefs().getString("displayName", "") + " "
                + prefs().getString("ispemgr", "") + " " + prefs().getString("peDesc", ""));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A valid 4x4 PNG is served, and saveThumb downloads it into THUMBPATH as PE2_thumb.jpg.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        call(api, "saveThumb", serve(png.toByteArray()));

        File thumb = new File(Constant.THUMBPATH, "PE2_thumb.jpg");
        assertTrue(thumb.length() > 0);
        assertEquals("file:///" + thumb.getPath(), call(api, "getThumb"));
        JSONObject offline = new JSONObject((String) call(api, "getOffLineData"));
        assertEquals("file:///" + thumb.getPath() + " Plant Ann", offline.getString("thumb") + " " + offline.getString("peDesc") + " " + offline.getString("displayName"));

        // An empty address clears the picture, after which getThumb returns "".
        call(api, "saveThumb", "");
        assertEquals("", call(api, "getThumb"));
    }

    @Test
    public void updateNoticeDownloadsAndInstalls() throws Exception {
        startApp();
        signIn("H1", "PE1");
        SettingActivity setting = open(SettingActivity.class, null).get();
        Object settingApi = bridge(setting.thisWebView, "settingApi");

        // checkUpdate with 2 and 1.1 reports the app as current with a toast; with 3 and 1.2 it
        // shows a dialog naming 1.2.
        call(settingApi, "checkUpdate", "2", "1.1");
        assertEquals(setting.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());
        call(settingApi, "checkUpdate", "3", "1.2");
        assertEquals(setting.getString(R.string.update_content, "1.2"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        byte[] apk = "new package".getBytes();
        IndexActivity index = open(IndexActivity.class, null).get();
        // update shows a confirm dialog, and its positive button starts the download from the
        // local server.
        call(bridge(index.thisWebView, "indexApi"), "update", serve(apk), "a313fm 1.2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The install intent is awaited rather than read at once, since it follows the download.
        Intent install = awaitStartedActivity(10000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package saved at APKFILEPATH must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(Constant.APKFILEPATH).toPath()));
    }
}
