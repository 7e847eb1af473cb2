/*
 * Robolectric tests drive the NFC tag writing screen and the Bluetooth beacon binding screen
 * through the JavaScript bridge objects their web views expose, after setUp logs in as H1 at PE1.
 * Each test opens a screen with api or bluetooth and calls bridge methods by name. It then checks
 * the JSON that getLocList returns, using values, or the javascript: URLs the screen loads back
 * into its page. RecordingWebView keeps every one of those URLs, not just the last. Tags come from
 * tagIntent, whose proxy tag service captures writes; scans run on Robolectric's Bluetooth
 * shadows, with time advanced through ShadowLooper.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.webkit.WebView;

import com.yanzhenjie.permission.PermissionActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTagsTest.RecordingWebView.class)
public class LocationTagsTest {

    /** Keeps every URL the Activity loads, so callbacks before the last one can be checked. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Kept in load order, so the last entry is the newest URL and an earlier callback such as
         * finishedLoc can still be found with contains.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recording before delegating keeps the base shadow's own last-URL tracking working as
            // well.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Two NFC locations to download; Gate, the description of L2, is what the page is told after a
     * tag is written for L2.
     */
    private static final String NFC = "[{\"location\":\"L1\",\"description\":\"Hall\"},{\"location\":\"L2\",\"description\":\"Gate\"}]";
    /**
     * Two beacon locations; their bluetoothid values come back as bleid in getLocList rows.
     */
    private static final String BLE = "[{\"location\":\"B1\",\"description\":\"Roof\",\"bluetoothid\":\"11111\"},"
            + "{\"location\":\"B2\",\"description\":\"Pump\",\"bluetoothid\":\"22222\"}]";
    /**
     * Tag id bytes; the tag tests expect them as the 0x0ab1 prefix of the text written to or read
     * from a tag.
     */
    private static final byte[] ID = {0x0A, (byte) 0xB1};

    @Before
    public void setUp() {
        // Every test starts logged in at PE1, the PE whose lists the tests read.
        startApp();
        login("H1", "PE1");
    }

    @Test
    public void nfcLocationsKeepDoneOnesAcrossDownloads() throws Exception {
        Object api = api(NfcWriterActivity.class, "nfcWriterApi").bridge;
        call(api, "updateLocList", "PE1", NFC);
        assertEquals("", values(call(api, "getLocList", "PE1"), "finishedList", "value"));
        assertEquals("L1,L2", values(call(api, "getLocList", "PE1"), "unfinishedList", "value"));

        // Marking L1 done and then downloading a list that renames L1 and swaps L2 for L3 shows
        // the merge: L1 stays finished under its new description, L2 is dropped and only L3 is
        // left to do.
        call(api, "finishedLoc", "L1");
        call(api, "updateLocList", "PE1", "[{\"location\":\"L1\",\"description\":\"Hall 2\"},{\"location\":\"L3\",\"description\":\"Yard\"}]");

        String list = (String) call(api, "getLocList", "PE1");
        assertEquals("Hall 2", values(list, "finishedList", "name"));
        assertEquals("L3", values(list, "unfinishedList", "value"));
        // The total counts finished and unfinished rows of one PE: L1 plus L3 gives 2, and PE2
        // never had a download, so it gives 0.
        assertEquals(2, call(api, "getLocTotal", "PE1"));
        assertEquals(0, call(api, "getLocTotal", "PE2"));
    }

    @Test
    public void tagIsWrittenWithItsIdAndChosenLocation() throws Exception {
        Screen nfc = api(NfcWriterActivity.class, "nfcWriterApi");
        call(nfc.bridge, "updateLocList", "PE1", NFC);
        List<String> written = new ArrayList<>();
        call(nfc.bridge, "setLoc", "L2");

        // newIntent hands the tag to the already running activity's onNewIntent.
        nfc.controller.newIntent(tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, written));

        // One write reached the proxy: the tag id as lowercase hex after 0x, followed by the
        // chosen location code.
        assertEquals("[0x0ab1L2]", written.toString());
        assertEquals("L2", values(call(nfc.bridge, "getLocList", "PE1"), "finishedList", "value"));
        List<String> urls = ((RecordingWebView) Shadow.extract(nfc.webView)).urls;
        // finishedLoc is not the final URL, so it is searched among all recorded ones; the final
        // call shows the description of L2.
        assertTrue(urls.contains("javascript:finishedLoc(\"L2\")"));
        assertEquals("javascript:changeNfcContent(\"Gate\")", urls.get(urls.size() - 1));
    }

    @Test
    public void tagWithoutChosenLocationIsReadNotWritten() throws Exception {
        Screen nfc = api(NfcWriterActivity.class, "nfcWriterApi");
        call(nfc.bridge, "updateLocList", "PE1", NFC);
        List<String> written = new ArrayList<>();
        // A text record in the id-plus-location form that a write produces; reading it marks L1
        // done without any setLoc call.
        Intent read = tagIntent(NfcAdapter.ACTION_NDEF_DISCOVERED, written);
        read.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord(null, "0x0ab1L1"))});

        nfc.controller.newIntent(read);
        assertEquals("L1", values(call(nfc.bridge, "getLocList", "PE1"), "finishedList", "value"));
        assertEquals("javascript:changeNfcContent(\"Hall\")", lastJs(nfc.webView));

        // No setLoc call precedes this tap, so the screen shows the blank_nfc toast and the
        // capture list stays empty.
        nfc.controller.newIntent(tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, written));
        assertEquals(app().getString(R.string.blank_nfc), ShadowToast.getTextOfLatestToast());
        assertTrue(written.isEmpty());

        // finishedLoc appends to the finished list, after the L1 that the read marked.
        call(nfc.bridge, "finishedLoc", "L2");
        assertEquals("L1,L2", values(call(nfc.bridge, "getLocList", "PE1"), "finishedList", "value"));
    }

    @Test
    public void backClosesBoxThenSearchThenScreen() throws Exception {
        // Both screens follow the same back order, so one loop checks each of them.
        for (Screen s : new Screen[]{api(NfcWriterActivity.class, "nfcWriterApi"), api(BLEBindActivity.class, "bleBindApi")}) {
            // With the location box shown and a search running, back first hides the box.
            call(s.bridge, "setisshow", true);
            call(s.bridge, "setSearching", true);
            call(s.bridge, "goback");
            assertEquals("javascript:hideMulteseBox()", lastJs(s.webView));
            // With only a search running, back tells the page to leave search mode and the screen
            // stays open.
            call(s.bridge, "setisshow", false);
            call(s.bridge, "goback");
            assertEquals("javascript:setSearching()", lastJs(s.webView));
            assertFalse(s.controller.get().isFinishing());
            // With neither flag set, back closes the screen.
            call(s.bridge, "setSearching", false);
            call(s.bridge, "goback");
            // Pending main-looper tasks run first, so the check also sees a close that is handed
            // to the main thread.
            ShadowLooper.idleMainLooper();
            assertTrue(s.controller.get().isFinishing());
        }
    }

    @Test
    public void bleLocationsKeepDoneOnesWithTheirNewId() throws Exception {
        Object api = api(BLEBindActivity.class, "bleBindApi").bridge;
        call(api, "updateLocList", "PE1", BLE);
        assertEquals("11111,22222", values(call(api, "getLocList", "PE1"), "unfinishedList", "bleid"));

        // Binding the new id 99999 to B1 moves B1 to the finished list, and it stays there through
        // the next download.
        call(api, "updateLocBleId", "PE1", "B1", "99999");
        call(api, "updateLocList", "PE1", "[{\"location\":\"B1\",\"description\":\"Roof\",\"bluetoothid\":\"11111\"},"
                + "{\"location\":\"B3\",\"description\":\"Tank\",\"bluetoothid\":\"33333\"}]");

        String list = (String) call(api, "getLocList", "PE1");
        // B1 keeps the bound 99999 as newbleid, B2 is gone, B3 is left to do, and finished plus
        // unfinished gives 2.
        assertEquals("99999", values(list, "finishedList", "newbleid"));
        assertEquals("B3", values(list, "unfinishedList", "location"));
        assertEquals(2, call(api, "getLocTotal", "PE1"));
    }

    @Test
    public void searchSendsEachBeaconIdOnceWhenTheScanStops() throws Exception {
        Screen ble = bluetooth(true);
        call(ble.bridge, "searchBLE");
        // Runs the posted scan start so that its callback gets registered.
        ShadowLooper.idleMainLooper();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Copied so that later changes to the scanner's registrations leave this list as it is.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
        assertEquals(1, callbacks.size());
        // One address arrives twice and another once, yet the page gets a single entry: repeats
        // merge and the other address adds nothing.
        for (String address : new String[]{"40:F3:85:12:34:56", "AA:BB:CC:DD:EE:FF", "40:F3:85:12:34:56"}) {
            callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0L));
        }
        // Ten seconds of looper time reach the scan's timeout, which stops the scan and sends the
        // collected ids.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals("javascript:setBLEList('[\"23456\"]')", lastJs(ble.webView));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanStartedByALateLocationGrantStopsAfterItsTimeout() throws Exception {
        Screen ble = bluetooth(true);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With location denied, searchBLE must request it before any scan can start.
        shadowOf(app()).denyPermissions(location);
        call(ble.bridge, "searchBLE");
        // Eleven seconds pass before the grant, more than the ten that end a scan in the previous
        // test, so a timer started by searchBLE itself would already have fired.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(app()).grantPermissions(location);
        // Calls the permission library's pending listener directly, as its permission screen would
        // on return after the grant.
        ReflectionHelpers.<PermissionActivity.RequestListener>getStaticField(PermissionActivity.class, "sRequestListener").onRequestCallback();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

        // Ten more seconds end the scan, so its timeout counts from the start of the scan, not
        // from the search request.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithBluetoothOffAsksToEnableItAndThenScans() throws Exception {
        Screen ble = bluetooth(false);
        call(ble.bridge, "searchBLE");
        // With the adapter off, searchBLE asks for Bluetooth to be enabled through an activity
        // started for a result.
        ShadowActivity.IntentForResult ask = shadowOf(ble.controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // The adapter is switched on before the RESULT_OK answer arrives, as after a user agrees;
        // the scan then starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(ble.controller.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void boundIdsAreClearedOnceUploaded() throws Exception {
        Object api = api(BLEBindActivity.class, "bleBindApi").bridge;
        call(api, "updateLocList", "PE1", BLE);
        call(api, "updateLocBleId", "PE1", "B1", "99999");
        call(api, "updateLocBleId", "PE1", "B2", "88888");
        assertEquals("B1,B2", values(call(api, "getLocList", "PE1"), "finishedList", "location"));

        // Uploading B1 clears only the id bound to B1.
        call(api, "clearSyncLoc", "PE1", "[\"B1\"]");

        String list = (String) call(api, "getLocList", "PE1");
        // Both rows stay finished: the newbleid of B1 is now empty, which optString gives as
        // nothing before the comma, and B2 keeps 88888, while the original bleid values are
        // untouched.
        assertEquals(",88888", values(list, "finishedList", "newbleid"));
        assertEquals("11111,22222", values(list, "finishedList", "bleid"));
    }

    /**
     * One opened screen: the controller for lifecycle and started-activity checks, the web view
     * for loaded URLs, and the object the page calls under the bridge name.
     */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        WebView webView;
        Object bridge;
    }

    private static Screen api(Class<? extends InitActivity> type, String name) {
        Screen s = new Screen();
        // setup() takes the activity through create, start and resume, so its web view and bridge
        // exist before any bridge call.
        s.controller = Robolectric.buildActivity(type, new Intent()).setup();
        s.webView = ((InitActivity) s.controller.get()).thisWebView;
        s.bridge = bridge(s.webView, name);
        return s;
    }

    private static Screen bluetooth(boolean on) {
        // Declares BLE support, grants both location permissions and sets the adapter state before
        // the screen opens; on decides whether searchBLE must first ask to enable Bluetooth.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        return api(BLEBindActivity.class, "bleBindApi");
    }

    /** One field of every row in a list of getLocList's answer, joined with commas. */
    private static String values(Object json, String list, String field) throws Exception {
        // Example: rows with value L1 and L2 give "L1,L2"; a missing field reads as "" through
        // optString, and an empty list gives "".
        JSONArray rows = new JSONObject((String) json).getJSONArray(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(i > 0 ? "," : "").append(rows.getJSONObject(i).optString(field));
        }
        return sb.toString();
    }

    /** A tag with id 0A B1 that speaks NDEF; what is written to it lands in written. */
    private static Intent tagIntent(String action, List<String> written) {
        // These extras make Ndef.get see a read-write NFC Forum type 2 tag that holds up to 1024
        // bytes.
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Every call to this tag service answers true for boolean results, 0 for int results and
        // null otherwise, so NDEF reads come back empty; ndefWrite calls are also captured.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("ndefWrite")) {
                        // a[1] is the message being written; the first three payload bytes of its
                        // first record are dropped, which in a text record with a two-letter
                        // language code are the status byte and the language, leaving the written
                        // text.
                        NdefRecord r = ((NdefMessage) a[1]).getRecords()[0];
                        written.add(new String(r.getPayload(), 3, r.getPayload().length - 3, "UTF-8"));
                    }
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
                });
        // Service handle 1 and cookie 0 go to the hidden Tag constructor; the proxy never looks at
        // either.
        Tag tag = new Tag(ID, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's connect() only sets a flag
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }
}
