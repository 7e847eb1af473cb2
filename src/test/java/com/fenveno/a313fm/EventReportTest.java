/*
 * Robolectric tests that drive the event report screens through their JavaScript bridges the way
 * the pages do: each test logs in account H1/PE1, runs the app start, opens the activity, calls
 * bridge methods by reflection and checks the stored rows, the last javascript: URL loaded into
 * the page, started intents and dialogs. Rows are read back through EventReportEntityHelper, and
 * form supplies a complete report that the assertions compare against. Media tests use a
 * registered camera activity, synthetic touches and ShadowMediaPlayer data in place of hardware.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenveno.a313fm.event.EventReportActivity;
import com.fenveno.a313fm.rcwo.RcwoItemActivity;
import com.fenveno.common.Constant;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.json.ParseJson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    /**
     * Account used by every test; form and the list queries use it too.
     */
    private static final String H = "H1", P = "PE1";

    /**
     * Login is stored before startApp so the app starts with this account already signed in.
     */
    @Before
    public void setUp() {
        login(H, P);
        startApp();
    }

    @Test
    public void newReportIsStoredAndPrependedToTheList() throws Exception {
        EventListActivity list = open(EventListActivity.class, new Intent()).get();
        // The list page's create call starts EventReportActivity for a result; the captured intent
        // is replayed to open it as the system would.
        call(bridge(list.thisWebView, "eventListApi"), "createEventReport", "{}");
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        EventReportActivity report = open(EventReportActivity.class, started.intent).get();
        Object api = bridge(webOf(report), "eventReportApi");

        // Local numbers come from the ernum preference: the first is NEW1, and saving moves the
        // counter on to 2, checked below.
        assertEquals("NEW1", call(api, "getNewErnum"));
        call(api, "save", form("NEW1", "", "").toString());

        // save stores the form as given, picture data included, and marks the row UnSync.
        assertEquals("leak", row("NEW1").get("description"));
        assertEquals("data:image/jpeg;base64,AAAA", row("NEW1").get("pic1"));
        assertEquals(1, unsynced("ernum = 'NEW1'"));
        assertEquals(2, prefs().getInt("ernum", 0));
        assertTrue(report.isFinishing());
        // Handing the report's result back to the list makes it prepend the new row to its page.
        shadowOf(list).receiveResult(started.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        JSONObject shown = arg(lastJs(list.thisWebView), "javascript:prependEventReport(");
        assertEquals("NEW1", shown.getString("ernum"));
        // The page's copy carries an empty pic1 even though the stored row holds the picture data.
        assertEquals("", shown.getString("pic1"));
        assertEquals("UnSync", shown.getString("sync"));

        // from a location: RcwoItem hands its wonum and locdesc to the report
        RcwoItemActivity item = open(RcwoItemActivity.class, new Intent()).get();
        // RcwoItem passes wonum and locdesc through its intent; getPageData exposes them to the
        // report page, which copies them into the saved form.
        call(bridge(item.thisWebView, "rcwoItemApi"), "createEventReport",
                "{\"wonum\":\"WO7\",\"locdesc\":\"Pump room\",\"location\":\"L1\"}");
        Intent fromLoc = shadowOf(item).getNextStartedActivityForResult().intent;
        Object api2 = bridge(webOf(open(EventReportActivity.class, fromLoc).get()), "eventReportApi");
        JSONObject pageData = new JSONObject((String) call(api2, "getPageData"));
        // The counter continues from the first report, so this one is NEW2.
        assertEquals("NEW2", call(api2, "getNewErnum"));
        call(api2, "save", form("NEW2", pageData.getString("wonum"), pageData.getString("locdesc")).toString());
        assertEquals("WO7", row("NEW2").get("wonum"));
        assertEquals("Pump room", row("NEW2").get("locdesc"));
    }

    @Test
    public void editChangesOnlyEditableFieldsAndCancelReturnsNothing() throws Exception {
        String audio = Constant.AUDIOPATH + "/a.mp3";
        // Seeds a stored report directly, bypassing the screens, with an audio path under
        // Constant.AUDIOPATH.
        ParseJson.saveNewEventReport(form("NEW1", "WO7", "Pump room").put("audio", audio).toString());
        EventListActivity list = open(EventListActivity.class, new Intent()).get();
        Object listApi = bridge(list.thisWebView, "eventListApi");

        // The detail exposes the stored audio path as audioSrc.
        JSONObject detail = new JSONObject((String) call(listApi, "getEventReportDetail", "NEW1", H, P));
        assertEquals("leak", detail.getString("description"));
        assertEquals(audio, detail.getString("audioSrc"));
        // index 3 is the row's position in the page list; it comes back as the last argument of
        // updateEventReport below.
        call(listApi, "updateEventReport", detail.put("ernum", "NEW1").put("index", 3).toString());
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        EventReportActivity report = open(EventReportActivity.class, started.intent).get();
        // Changes locdesc and description, and also tries to change createbyname and hrid, which
        // update has to ignore.
        JSONObject changed = form("NEW1", "WO7", "Hall").put("description", "flood").put("createbyname", "Eve").put("hrid", "H9");
        call(bridge(webOf(report), "eventReportApi"), "update", changed.toString(), "3");

        Entity row = row("NEW1");
        assertEquals("flood", row.get("description"));
        assertEquals("Hall", row.get("locdesc"));
        // Author and account keep their stored values: only editable fields are written.
        assertEquals("Ann", row.get("createbyname"));
        assertEquals(H, row.get("hrid"));
        shadowOf(list).receiveResult(started.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        String js = lastJs(list.thisWebView);
        // The list page is called with the edited object and the same index, as in
        // updateEventReport({...}, 3).
        assertTrue(js, js.endsWith(", 3)"));
        assertEquals("flood", arg(js, "javascript:updateEventReport(").getString("description"));

        // Reopens the editor, this time to check the cancel path.
        call(listApi, "updateEventReport", detail.toString());
        started = shadowOf(list).getNextStartedActivityForResult();
        report = open(EventReportActivity.class, started.intent).get();
        call(bridge(webOf(report), "eventReportApi"), "cancel");
        assertTrue(report.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(report).getResultCode());
        shadowOf(list).receiveResult(started.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        // A cancelled edit returns nothing, so the page gets no new javascript: call and the last
        // one is unchanged.
        assertEquals(js, lastJs(list.thisWebView));
    }

    @Test
    public void listShowsThisAccountsUnsyncedNewReportsNewestFirstAndDeletes() throws Exception {
        // Six reports: NEW3 and NEW4 belong to other accounts, NEW5 is marked Sync below and ER6
        // lacks the NEW prefix, leaving only NEW1 and NEW2 for this list.
        ParseJson.saveNewEventReport(form("NEW1", "", "").toString());
        ParseJson.saveNewEventReport(form("NEW2", "", "").toString());
        ParseJson.saveNewEventReport(form("NEW3", "", "").put("hrid", "H2").toString());
        ParseJson.saveNewEventReport(form("NEW4", "", "").put("penum", "PE2").toString());
        ParseJson.saveNewEventReport(form("NEW5", "", "").toString());
        ParseJson.saveNewEventReport(form("ER6", "", "").toString());
        EventReportEntityHelper.inst().updateEntities("eventreport", "syncstatus = 'Sync'", "ernum = 'NEW5'");
        Object api = bridge(open(EventListActivity.class, new Intent()).get().thisWebView, "eventListApi");

        // Newest first means highest local number first: NEW2 before NEW1.
        assertEquals("[NEW2, NEW1]", ernums(api));
        // deleteRow answers true and the row is gone from the next query.
        assertEquals(true, call(api, "deleteRow", "NEW2"));
        assertEquals("[NEW1]", ernums(api));
    }

    @Test
    public void syncReadsPicturesAndFilesThenMarksTheReportSynced() throws Exception {
        // One audio file inside the app's audio folder and one in the system temp folder, to check
        // the bridge only reads and deletes files within its own storage.
        File audio = write(new File(Constant.AUDIOPATH, "s.mp3"), "abc");
        File outside = write(File.createTempFile("out", ".mp3"), "abc");
        ParseJson.saveNewEventReport(form("NEW1", "", "").put("audio", audio.getPath()).toString());
        EventListActivity list = open(EventListActivity.class, new Intent()).get();
        Object api = bridge(list.thisWebView, "eventListApi");
        Object android = bridge(list.thisWebView, "android");

        JSONObject pics = new JSONObject((String) call(api, "getImg", "NEW1"));
        assertEquals("data:image/jpeg;base64,AAAA", pics.getString("pic1"));
        // Empty picture slots come back as empty strings, not missing keys.
        assertEquals("", pics.getString("pic3"));
        String encoded = (String) call(android, "fileToBase64", audio.getPath());
        assertEquals("abc", new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
        // Files outside the app folder and files that don't exist both encode to an empty string.
        assertEquals("", call(android, "fileToBase64", outside.getPath()));
        assertEquals("", call(android, "fileToBase64", Constant.ROOTPATH + "/audio/none.mp3"));

        // loadingDialog is called from a non-UI thread as the page would; callFromPage then drains
        // the dialog work it posted.
        callFromPage(api, "loadingDialog");
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.uploading_eventreport), shadowOf(loading).getMessage());
        // Syncing replaces the local number NEW1 with the server's ER100 and sets the status to
        // Sync, so the report leaves the unsynced list.
        call(api, "syncEventReport", "NEW1", "ER100");
        callFromPage(api, "successLoadingDialog");
        // The same dialog is reused: its message changes to the success text rather than a new
        // dialog opening.
        assertEquals(list.getString(R.string.success_upload_eventreport), shadowOf(loading).getMessage());
        assertEquals("[]", ernums(api));
        assertEquals(1, EventReportEntityHelper.inst().getTotal("eventreport", "ernum = 'ER100' and syncstatus = 'Sync'").intValue());
        call(android, "deleteFile", audio.getPath());
        // deleteFile removes the file in the audio folder but leaves the outside file untouched.
        call(android, "deleteFile", outside.getPath());
        assertFalse(audio.exists());
        assertTrue(outside.exists());
        // The temp file lives outside the app's folders, so the test removes it itself.
        outside.delete();
    }

    @Test
    public void linksLoadOnlyTheAppsPagesUnderTheLoadingDialog() throws Exception {
        EventListActivity list = open(EventListActivity.class, new Intent()).get();
        EventReportActivity report = open(EventReportActivity.class, new Intent()).get();
        // EventListActivity exposes its dialog through InitActivity; the report's dialog field is
        // read by reflection.
        Dialog[] dialogs = {((InitActivity) list).dialog, ReflectionHelpers.getField(report, "dialog")};
        WebView[] webs = {list.thisWebView, webOf(report)};
        for (int i = 0; i < 2; i++) {
            WebView web = webs[i];
            WebViewClient client = shadowOf(web).getWebViewClient();
            Dialog loading = dialogs[i];
            String page = shadowOf(web).getLastLoadedUrl();
            // Finishing the first page closes the loading dialog, so the checks below start with
            // it hidden.
            client.onPageFinished(web, page);

            // An outside web address is consumed: the page stays where it was and no loading
            // dialog appears.
            assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
            assertFalse(loading.isShowing());
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            // An app asset page is loaded in place and shows the loading dialog while it loads.
            client.shouldOverrideUrlLoading(web, request("file:///android_asset/pages/index/index.html"));
            assertTrue(loading.isShowing());
            assertEquals("file:///android_asset/pages/index/index.html", shadowOf(web).getLastLoadedUrl());
        }
    }

    private static WebResourceRequest request(String url) {
        // Builds a WebResourceRequest from a dynamic proxy that answers only getUrl; every other
        // method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void photoFromTheCameraReachesThePage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Registers a camera activity for ACTION_IMAGE_CAPTURE with the default category so addPic
        // finds something to start.
        ComponentName camera = new ComponentName("com.cam", "com.cam.Camera");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
        EventReportActivity report = open(EventReportActivity.class, new Intent()).get();

        call(bridge(webOf(report), "eventReportApi"), "addPic");
        IntentForResult shot = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // addPic creates the output file before launching the camera, so exactly one file exists
        // in the pictures folder.
        File[] taken = report.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, taken.length);
        try (FileOutputStream out = new FileOutputStream(taken[0])) {
            // Writes a small real JPEG into that file, as a camera would, so the activity can
            // decode it once the result arrives.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(report).receiveResult(shot.intent, Activity.RESULT_OK, null);

        String js = "";
        // The picture reaches the page asynchronously, so the last javascript: URL is polled for
        // up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !js.startsWith("javascript:getImg"); Thread.sleep(50)) {
            js = lastJs(webOf(report));
        }
        assertTrue(js, js.startsWith("javascript:getImg('data:image/jpeg;base64,"));
    }

    @Test
    public void heldRecordingReachesThePageAndPlays() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EventReportActivity report = open(EventReportActivity.class, new Intent()).get();
        Object api = bridge(webOf(report), "eventReportApi");
        // The controller holding the record button is hidden until audioRecord shows it.
        View parent = report.findViewById(R.id.audio_record_controller_parent);

        call(api, "audioRecord");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, parent.getVisibility());
        // Held 1.5 s, past the one-second minimum, so the recording is kept.
        hold(report, 1500, false);

        String js = lastJs(webOf(report));
        assertTrue(js, js.startsWith("javascript: setAudioSrc('" + Constant.AUDIOPATH + "/AUD_"));
        // Takes the path between the first and last single quotes of setAudioSrc('...').
        String path = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        assertTrue(new File(path).isFile());
        assertEquals(View.GONE, parent.getVisibility());

        // ShadowMediaPlayer needs media info registered for the path before it can prepare and
        // play it.
        playable(report, path);
        call(api, "playAudio", path);
        assertEquals("javascript:startPlayAudio()", lastJs(webOf(report)));
        // Advancing 1.5 s passes the 1000 ms duration, so completion fires and the page gets
        // completePlayAudio.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:completePlayAudio()", lastJs(webOf(report)));
    }

    @Test
    public void shortOrSlidOutRecordingSendsNothingAndStopEndsPlayback() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EventReportActivity report = open(EventReportActivity.class, new Intent()).get();
        Object api = bridge(webOf(report), "eventReportApi");
        String before = lastJs(webOf(report));
        new File(Constant.AUDIOPATH).mkdirs();
        // Counts existing audio files so the test can show no file is left behind.
        int files = new File(Constant.AUDIOPATH).list().length;

        // 300 ms is under the one-second minimum: the tip shows the voice_short warning and the
        // page gets no call.
        hold(report, 300, false);
        PopupWindow tip = shadowOf(app()).getLatestPopupWindow();
        assertEquals(report.getString(R.string.voice_short), ((TextView) tip.getContentView().findViewById(R.id.rc_audio_state_text)).getText().toString());
        assertEquals(before, lastJs(webOf(report)));
        // The warning closes about a second later; 1100 ms leaves room for that delay.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertFalse(tip.isShowing());

        // Sliding far outside the button before release cancels: no page call, and the file count
        // is unchanged.
        hold(report, 1500, true);
        assertEquals(before, lastJs(webOf(report)));
        assertEquals(files, new File(Constant.AUDIOPATH).list().length);

        // The content is irrelevant; playback is driven by the registered media info.
        String path = write(new File(Constant.AUDIOPATH, "p.mp3"), "x").getPath();
        playable(report, path);
        call(api, "playAudio", path);
        // With the page marked as playing, Back stops playback instead of closing the screen.
        call(api, "setPlayingAudio", true);
        report.onBackPressed();
        assertEquals("javascript:stopPlayAudio()", lastJs(webOf(report)));
        assertFalse(report.isFinishing());

        call(api, "playAudio", path);
        // An explicit stop reports stopPlayAudio, and the 1.5 s idle after it produces no
        // completePlayAudio.
        call(api, "stopPlayAudio");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:stopPlayAudio()", lastJs(webOf(report)));
        call(api, "setPlayingAudio", false);
        // Once the page reports playback over, Back finishes the activity.
        report.onBackPressed();
        assertTrue(report.isFinishing());
    }

    @Test
    public void recordedVideoReachesThePageAndPlays() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        EventReportActivity report = open(EventReportActivity.class, new Intent()).get();
        Object api = bridge(webOf(report), "eventReportApi");

        call(api, "videoRecord");
        IntentForResult rec = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
        // The camera is asked to write to a file URI under /a313fm/video/ whose name starts with
        // VID_.
        Uri out = rec.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString(), out.getPath().startsWith("/a313fm/video/VID_"));
        // No data comes back; the activity relies on the output path it chose itself.
        shadowOf(report).receiveResult(rec.intent, Activity.RESULT_OK, null);
        String js = lastJs(webOf(report));
        assertTrue(js, js.startsWith("javascript: setVideoSrc('" + Constant.VIDEOPATH + "/VID_"));
        String path = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        assertTrue(new File(path).isFile());

        // A local path is opened straight away with ACTION_VIEW on that exact path, typed
        // video/mp4.
        call(api, "playVideo", path, "", 0);
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(path), view.getData());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void serverVideoIsDownloadedOnceAndOnlyIntoItsFolder() throws Exception {
        // The one-element array lets the handler lambda see body changes made between requests.
        final String[] body = {"12345"};
        // Port 0 binds any free local port; the real one is read back when building the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/v.mp4";
            EventReportActivity report = open(EventReportActivity.class, new Intent()).get();
            Object api = bridge(webOf(report), "eventReportApi");
            // The expected cache file in the movies folder, named from VID, the ER5 argument and
            // the 1 argument as VIDER5-1.mp4.
            File target = new File(report.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VIDER5-1.mp4");

            call(api, "playVideo", url, "ER5", 1);
            assertEquals(Uri.parse(target.getPath()), shadowOf(report).getNextStartedActivity().getData());
            assertEquals("12345", read(target));
            body[0] = "abcde";
            // The second body has the same length as the cached 12345 and the file is kept; the
            // six-byte body next replaces it, so a differing size brings a fresh download.
            call(api, "playVideo", url, "ER5", 1);
            assertNotNull(shadowOf(report).getNextStartedActivity());
            assertEquals("12345", read(target));
            body[0] = "abcdef";
            call(api, "playVideo", url, "ER5", 1);
            assertNotNull(shadowOf(report).getNextStartedActivity());
            assertEquals("abcdef", read(target));

            // A number whose path segments would climb out of the movies folder starts nothing.
            call(api, "playVideo", url, "/../../x", 0);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(report).getNextStartedActivity());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /** Presses the record button, holds it for millis (sliding out when asked) and lets go. */
    private static void hold(Activity activity, long millis, boolean slideOut) {
        View button = activity.findViewById(R.id.btnVoice);
        // Events go to the button directly; the move to -500,-500 lies far outside it, which the
        // record button treats as slide-to-cancel.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling the main looper for millis advances the clock, so the recorder's timer sees a
        // hold of that length.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        if (slideOut) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, -500, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void playable(Activity activity, String path) {
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static JSONObject form(String ernum, String wonum, String locdesc) throws Exception {
        // A complete report for account H1/PE1 with one picture and empty media; callers override
        // single keys with put.
        return new JSONObject().put("ernum", ernum).put("hrid", H).put("penum", P).put("wonum", wonum)
                .put("locdesc", locdesc).put("description", "leak").put("priority", "HIGH").put("createbyname", "Ann")
                .put("createdate", "2024-05-01 10:00:00").put("pic1", "data:image/jpeg;base64,AAAA").put("pic2", "")
                .put("pic3", "").put("audio", "").put("video", "");
    }

    private static Entity row(String ernum) {
        // Reads the stored row by ernum through the same helper the app uses.
        return EventReportEntityHelper.inst().getEntity("eventreport", "ernum = '" + ernum + "'");
    }

    private static int unsynced(String where) {
        // Counts rows matching where that are still UnSync.
        return EventReportEntityHelper.inst().getTotal("eventreport", where + " and syncstatus = 'UnSync'").intValue();
    }

    private static String ernums(Object listApi) throws Exception {
        // Uses the list page's own query, so the order and filtering checked are exactly what the
        // page sees.
        JSONArray list = new JSONArray((String) call(listApi, "getNewEventReport", H, P));
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < list.length(); i++) {
            s.append(i > 0 ? ", " : "").append(list.getJSONObject(i).getString("ernum"));
        }
        return s.append("]").toString();
    }

    /** The JSON object a javascript: call was given. */
    private static JSONObject arg(String js, String prefix) throws Exception {
        assertTrue(js, js.startsWith(prefix));
        // Takes the text after the call prefix up to the last closing brace, so trailing arguments
        // such as , 3) are dropped.
        return new JSONObject(js.substring(prefix.length(), js.lastIndexOf('}') + 1));
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static WebView webOf(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first WebView under view, or null when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
