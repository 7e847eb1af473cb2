/*
 * Robolectric tests drive the work order detail screen the way its page and the system would:
 * through the rcwodetailApi bridge, scanner results, NFC tag intents and Bluetooth LE scan
 * callbacks. Each test checks which screen starts next, which toast shows or which JavaScript
 * reaches the web view. Tests change stored rcwolist and rcwoloc rows directly to switch the route
 * and sign-time rules, then open the screen again so that it reads them. The private helpers play
 * the system side of each exchange.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static com.fenveno.a313fm.TaskBoxTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenveno.a313fm.rcwo.RcwoDetailActivity;
import com.fenveno.a313fm.rcwo.RcwoItemActivity;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RcwoDetailTest {

    /**
     * Idles the main looper so that posted work has run, then takes the next started activity and
     * checks its class. If nothing started, the null intent fails with a NullPointerException.
     * Each call consumes one start.
     */
    private static Intent next(Activity activity, Class<?> type) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void scanned(Activity activity, String text) {
        // Going through next also asserts that ScanerActivity was started. The reply uses
        // RESULT_OK and the "result" extra, the key under which ScanerActivity returns its text.
        shadowOf(activity).receiveResult(next(activity, ScanerActivity.class), Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    private static void assertToast(int text) {
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** A tag whose id is 04 a1 ("0x04a1"), holding text as NfcWriter writes it, or nothing. */
    private static void holdTag(Activity activity, String text) {
        // The tag has no technologies. It arrives as an NDEF_DISCOVERED intent whose EXTRA_TAG
        // carries the id bytes.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{4, (byte) 0xa1}, new int[0], new Bundle[0], 0));
        if (text != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
    }

    @Test
    public void openingAWorkOrderListsItsLocations() throws Exception {
        RcwoDetailActivity detail = openDetail(download(), "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        assertEquals(pageData("WO1", false), call(api, "getPageData"));
        JSONObject locs = new JSONObject((String) call(api, "getRcwoloc"));
        StringBuilder order = new StringBuilder();
        // Joins the sortid of each row, finished list first, and ends each list with '|'.
        // "4|123567|" means sortid 4 is the only finished location, and 1, 2, 3, 5, 6 and 7 are
        // open in that order.
        for (String list : new String[]{"finishedList", "unfinishedList"}) {
            JSONArray rows = locs.getJSONArray(list);
            for (int i = 0; i < rows.length(); i++) {
                order.append(rows.getJSONObject(i).getString("sortid"));
            }
            order.append('|');
        }
        assertEquals("4|123567|", order.toString());
        assertTrue(locs.getBoolean("nfc"));
        assertTrue(locs.getBoolean("bluetooth"));
    }

    @Test
    public void qrCodeOpensOrCompletesItsLocation() throws Exception {
        TaskBoxActivity box = download();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        // openqrcode gets the location code, its sortid and that location's page data, and then
        // starts the scanner.
        call(api, "openqrcode", "PE01-QR-001", "1", locData("1"));
        // The "loc=" prefix is the form the scanner returns for a URL query, and the text still
        // matches PE01-QR-001.
        scanned(detail, "loc=PE01-QR-001");
        assertEquals(locData("1"), next(detail, RcwoItemActivity.class).getStringExtra("pageData"));
        call(api, "openqrcode", "PE01-QR-001", "1", locData("1"));
        scanned(detail, "PE01-NFC-001");
        assertToast(R.string.qrcode_location_not_same);
        assertNull(shadowOf(detail).getNextStartedActivity());

        // With the third argument true, a matching scan completes the location in place instead of
        // opening the item screen.
        RcwoDetailActivity auto = openDetail(box, "WO1", true);
        // The doubled quote is SQL escaping that stores Lift 10F's floor wet, so the refresh call
        // below shows how a quote in the description is passed to the page.
        RcwolocEntityHelper.inst().updateEntities("rcwoloc", "description = 'Lift 10F''s floor wet'", "wonum = 'WO1' and sortid = '5'");
        call(api(auto, "rcwodetailApi"), "openqrcode", "PE01-NFC-002", "5", locData("5"));
        scanned(auto, "PE01-NFC-002");
        // refresh gets the sortid, true, the description in double quotes with its single quote
        // left as is, and "0".
        assertEquals("javascript:refresh(5, true, \"Lift 10F's floor wet\", \"0\")", lastJs(auto.thisWebView));
        assertEquals("Complete", loc("5").get("status"));
        assertFalse(loc("5").get("patroldate").isEmpty());
        assertEquals(loc("5").get("patroldate"), loc("5").get("actarrivaltime"));
    }

    @Test
    public void qrCodeKeepsTheRouteOrder() throws Exception {
        TaskBoxActivity box = download();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // needroute = '1' makes WO1 follow its route. Sortid 2 cannot be opened while sortid 1 is
        // unfinished, so the order toast shows and no screen starts.
        RcwolistEntityHelper.inst().updateEntities("rcwolist", "needroute = '1'", "wonum = 'WO1'");
        Object api = api(openDetail(box, "WO1", false), "rcwodetailApi");
        call(api, "openqrcode", "PE01-NFC-001", "2", locData("2"));
        assertToast(R.string.com_taskloc_order);
        assertNull(shadowOf(box).getNextStartedActivity());

        // With needroute off and calsigntime on, sortid 2 is refused with check_first_loc while
        // sortid 1 opens the scanner. After completedFirstLoc(true), sortid 2 opens it too.
        RcwolistEntityHelper.inst().updateEntities("rcwolist", "needroute = '0', calsigntime = '1'", "wonum = 'WO1'");
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        api = api(detail, "rcwodetailApi");
        call(api, "openqrcode", "PE01-NFC-001", "2", locData("2"));
        assertToast(R.string.check_first_loc);
        assertNull(shadowOf(detail).getNextStartedActivity());
        call(api, "openqrcode", "PE01-QR-001", "1", locData("1"));
        next(detail, ScanerActivity.class);
        call(api, "completedFirstLoc", true);
        call(api, "openqrcode", "PE01-NFC-001", "2", locData("2"));
        next(detail, ScanerActivity.class);
    }

    @Test
    public void nfcTagOpensItsLocation() throws Exception {
        TaskBoxActivity box = download();
        RcwoDetailActivity detail = openDetail(box, "WO1", false);

        // The tag text is the tag id written as 0x04a1, followed by the location code. The
        // matching location PE01-NFC-001 opens its item screen with sortid 2.
        holdTag(detail, "0x04a1PE01-NFC-001");
        Intent item = next(detail, RcwoItemActivity.class);
        assertEquals("PE01-NFC-001", item.getStringExtra("location"));
        assertEquals("2", item.getStringExtra("sortid"));
        holdTag(detail, null);
        assertToast(R.string.blank_nfc);
        // Text without the id prefix is refused as the wrong tag type. A prefixed but unknown
        // location code is refused as not in this work order. None of the three bad tags starts a
        // screen.
        holdTag(detail, "PE01-NFC-001");
        assertToast(R.string.not_match_nfc_type);
        holdTag(detail, "0x04a1PE01-NOWHERE");
        assertToast(R.string.do_not_have_this_rcwoloc);
        assertNull(shadowOf(detail).getNextStartedActivity());
        holdTag(detail, "0x04a1PE01-NFC-003");
        // For PE01-NFC-003 the page's sameLocationHandler gets the code and false. The scan path
        // below passes true for the same code.
        assertEquals("javascript:sameLocationHandler(\"PE01-NFC-003\", false)", lastJs(detail.thisWebView));

        RcwoDetailActivity auto = openDetail(box, "WO1", true);
        holdTag(auto, "0x04a1PE01-NFC-002");
        assertEquals("Complete", loc("5").get("status"));

        // a route work order keeps its order with sign time on too: sortid 1 is still open
        RcwolistEntityHelper.inst().updateEntities("rcwolist", "needroute = '1', calsigntime = '1'", "wonum = 'WO1'");
        RcwoDetailActivity route = openDetail(box, "WO1", false);
        call(api(route, "rcwodetailApi"), "completedFirstLoc", true);
        holdTag(route, "0x04a1PE01-NFC-001");
        assertToast(R.string.com_taskloc_order);
        assertNull(shadowOf(route).getNextStartedActivity());
    }

    @Test
    public void bluetoothDeviceOpensItsLocation() throws Exception {
        TaskBoxActivity box = download();
        // The BLE feature, the location permissions and an enabled adapter are all set before
        // openbluetooth, so that it goes on to register scan callbacks.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        call(api, "openbluetooth", "23456", "PE01-BLE-001", "3", locData("3"));
        ShadowLooper.idleMainLooper();
        // Every registered scan callback gets a result for the ...:57 address and then for ...:56.
        // Across both results exactly one screen starts: the item screen for sortid 3.
        for (String address : new String[]{"40:F3:85:12:34:57", "40:F3:85:12:34:56"}) {
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0));
            }
        }
        assertEquals(locData("3"), next(detail, RcwoItemActivity.class).getStringExtra("pageData"));
        assertNull(shadowOf(detail).getNextStartedActivity());

        shadowOf(adapter).setEnabled(false);
        call(api, "openbluetooth", "23456", "PE01-BLE-001", "3", locData("3"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(detail).getNextStartedActivity().getAction());
    }

    @Test
    public void scanFindsTheOpenLocation() throws Exception {
        TaskBoxActivity box = download();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RcwoDetailActivity detail = openDetail(box, "WO1", false);
        Object api = api(detail, "rcwodetailApi");

        call(api, "scan");
        scanned(detail, "PE01-QR-001");
        assertEquals("javascript:getScanResult(\"PE01-QR-001\")", lastJs(detail.thisWebView));
        // filterResult opens the item screen for an open location. That screen's bridge reports
        // the item as ongoing, with type "1" and that location.
        call(api, "filterResult", "PE01-QR-001");
        RcwoItemActivity item = open(RcwoItemActivity.class, next(detail, RcwoItemActivity.class)).get();
        JSONObject page = new JSONObject((String) call(api(item, "rcwoItemApi"), "getPageData"));
        assertTrue(page.getBoolean("ongoing"));
        assertEquals("1", page.getString("type"));
        assertEquals("PE01-QR-001", page.getJSONObject("item").getString("location"));
        call(api, "filterResult", "PE01-NFC-003");
        assertEquals("javascript:sameLocationHandler(\"PE01-NFC-003\", true)", lastJs(detail.thisWebView));
    }
}
