/*
 * Robolectric tests move between the server-data screens by calling their page bridges as the page
 * would, hand each finished child's result back to its parent, and check the JavaScript each page
 * is sent. Screens are chained: the intent one screen starts is checked for its target class and
 * then used to build the next screen. Data handed to openActWithData, openLoc, query or modify
 * must therefore arrive unchanged at the child's getPageData. The last test repeats these
 * exchanges with cancelled or empty results and checks that the parent page's last JavaScript
 * stays the same.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;

import com.fenveno.a313fm.account.EditAccountActivity;
import com.fenveno.a313fm.notify.CreateNotificationActivity;
import com.fenveno.a313fm.rctask.RctaskDetailActivity;
import com.fenveno.a313fm.rctask.RctaskItemActivity;
import com.fenveno.a313fm.rcwo.RcwohistoryActivity;
import com.fenveno.a313fm.statistic.StatisticDetailActivity;
import com.fenveno.common.JsInterface;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screens that show the server's data: work orders, tasks, notices, statistics, accounts. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    private static final String SCANNED = "a\"b\u2028c%\n";
    private static final String SCANNED_JS = "javascript:getScanResult(\"a\\\"b\\u2028c\\u0025\\n\")";

    /** Calls a bridge method as the page does (the bridges are private classes). */
    private static Object call(InitActivity activity, String bridge, String method, String... args) throws Exception {
        // Casting to Object[] passes the strings as the method's argument list rather than as one
        // array argument.
        return AppTestSupport.call(bridge(activity.thisWebView, bridge), method, (Object[]) args);
    }

    private static <T extends InitActivity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent).get();
    }

    /**
     * Idles the main looper first so that starts posted there are seen. Returns null if no
     * activity was started.
     */
    private static Intent next(Activity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String js(InitActivity activity) {
        return lastJs(activity.thisWebView);
    }

    /** scan() opens the scanner (camera granted) and its text reaches the page escaped. */
    private static void scanReachesPage(InitActivity activity, String bridge, String text, String expected) throws Exception {
        // The expected value is the full javascript: URL, so the escaping of text is checked
        // exactly.
        Intent scanner = scan(activity, bridge);
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
        assertEquals(expected, js(activity));
    }

    private static Intent scan(InitActivity activity, String bridge) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        call(activity, bridge, "scan");
        Intent scanner = next(activity);
        assertEquals(ScanerActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    /** Sends a finished child's result back to its parent as the system does. */
    private static void returnTo(InitActivity parent, Intent sent, Activity child) {
        // The child must have finished. Its result code and intent are passed through as they are,
        // so a cancelled child with no result intent is delivered too.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(sent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static KeyEvent back() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void workOrdersScanAndHistory() throws Exception {
        RcwoActivity rcwo = open(RcwoActivity.class, new Intent()).get();
        scanReachesPage(rcwo, "rcwoApi", SCANNED, SCANNED_JS);

        ((JsInterface) bridge(rcwo.thisWebView, "android")).openActWithData("rcwo.Rcwohistory", "WO-7");
        // openActWithData resolves "rcwo.Rcwohistory" to RcwohistoryActivity and hands it WO-7 as
        // the work order number.
        RcwohistoryActivity history = start(RcwohistoryActivity.class, next(rcwo));
        assertEquals("WO-7", call(history, "rcwohistoryApi", "getWonum"));

        call(history, "rcwohistoryApi", "setishow");
        // After setishow, the first back key only tells the page to close its mask and keeps the
        // screen open. The second back key finishes it.
        history.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertEquals("javascript:closeMask()", js(history));
        assertFalse(history.isFinishing());
        history.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertTrue(history.isFinishing());
    }

    @Test
    public void tasksScanDetailAndItem() throws Exception {
        RctaskActivity rctask = open(RctaskActivity.class, new Intent()).get();
        scanReachesPage(rctask, "rctaskApi", SCANNED, SCANNED_JS);

        String task = "{\"taskid\":\"T1\",\"items\":[{\"itemid\":\"I1\",\"location\":\"L1\"}]}";
        ((JsInterface) bridge(rctask.thisWebView, "android")).openActWithData("rctask.RctaskDetail", task);
        RctaskDetailActivity detail = start(RctaskDetailActivity.class, next(rctask));
        assertEquals(task, call(detail, "rctaskApi", "getPageData"));

        String item = "{\"itemid\":\"I1\",\"location\":\"L1\"}";
        call(detail, "rctaskApi", "openLoc", item);
        RctaskItemActivity itemScreen = start(RctaskItemActivity.class, next(detail));
        assertEquals(item, call(itemScreen, "rctaskItemApi", "getPageData"));

        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field. Firing it must stop the spinner and send no new JavaScript to the page.
        String page = js(itemScreen);
        itemScreen.relayout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(itemScreen.relayout)).onRefresh();
        assertFalse(itemScreen.relayout.isRefreshing());
        assertEquals(page, js(itemScreen));
    }

    /**
     * RecordingWebView keeps every URL the web view loads, which the key-event check below needs.
     */
    @Test
    @Config(shadows = LocationTagsTest.RecordingWebView.class)
    public void noticesListCreateAndScope() throws Exception {
        IndexActivity index = open(IndexActivity.class, new Intent()).get();
        call(index, "indexApi", "showNotification", "3");
        NotifyActivity notify = start(NotifyActivity.class, next(index));
        assertEquals("3", call(notify, "notifyApi", "getNotifyNum"));
        // Back on the notice list is handed to the page as back().
        notify.onBackPressed();
        assertEquals("javascript:back()", js(notify));

        call(notify, "notifyApi", "createNotification");
        Intent createIntent = next(notify);
        CreateNotificationActivity create = start(CreateNotificationActivity.class, createIntent);
        call(create, "createNotificationApi", "query", "{\"type\":\"scope\"}");
        Intent queryIntent = next(create);
        QueryActivity query = start(QueryActivity.class, queryIntent);
        assertEquals("{\"type\":\"scope\"}", call(query, "queryApi", "getPageData"));
        String picked = "[{\"hrid\":\"H2\"}]";
        // The picked scope comes back through returnTo. The creation page is then told to call
        // getNoticescope, and the bridge returns the picked JSON unchanged.
        call(query, "queryApi", "setResultData", picked);
        returnTo(create, queryIntent, query);
        assertEquals("javascript:getNoticescope()", js(create));
        assertEquals(picked, call(create, "createNotificationApi", "getNoticescope"));

        call(create, "createNotificationApi", "setishow");
        create.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertEquals("javascript:closeNoticeScope()", js(create));
        List<String> urls = ((LocationTagsTest.RecordingWebView) Shadow.extract(create.thisWebView)).urls;
        // With the mask closed, a full down and up back-key pair sent through dispatchKeyEvent
        // must load exactly one javascript:back() and leave the screen open. The pair is handled
        // once, not once per event.
        int before = urls.size();
        create.dispatchKeyEvent(back());
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("javascript:back()"), urls.subList(before, urls.size()));
        assertFalse(create.isFinishing());

        call(create, "createNotificationApi", "dialog", "", "leave?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog finishes the creation screen, and its result makes the notice list
        // reload through pullToRefresh.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnTo(notify, createIntent, create);
        assertEquals("javascript:pullToRefresh()", js(notify));
    }

    @Test
    public void statisticDetail() throws Exception {
        StatisticActivity statistic = open(StatisticActivity.class, new Intent()).get();
        call(statistic, "statisticApi", "getDetail", "rcwo");
        StatisticDetailActivity detail = start(StatisticDetailActivity.class, next(statistic));
        assertEquals("rcwo", call(detail, "statisticApi", "getPageData"));
    }

    @Test
    public void accountsEditSearchAndScan() throws Exception {
        AccountActivity accounts = open(AccountActivity.class, new Intent()).get();
        String data = "{\"hrid\":\"H2\",\"displayname\":\"Li\"}";
        call(accounts, "accountApi", "modify", "account.EditAccount", data);
        Intent editIntent = next(accounts);
        EditAccountActivity edit = start(EditAccountActivity.class, editIntent);
        assertEquals(data, call(edit, "editAccountApi", "getPageData"));
        // goback with "1" returns a result that makes the account list call pullToRefresh.
        call(edit, "editAccountApi", "goback", "1");
        returnTo(accounts, editIntent, edit);
        assertEquals("javascript:pullToRefresh()", js(accounts));

        // The query result for an account goes straight on to the edit screen, whose page data is
        // the picked JSON.
        call(accounts, "accountApi", "edit", "{\"type\":\"account\"}");
        Intent queryIntent = next(accounts);
        QueryActivity query = start(QueryActivity.class, queryIntent);
        assertEquals("{\"type\":\"account\"}", call(query, "queryApi", "getPageData"));
        call(query, "queryApi", "setResultData", data);
        returnTo(accounts, queryIntent, query);
        assertEquals(data, call(start(EditAccountActivity.class, next(accounts)), "editAccountApi", "getPageData"));

        scanReachesPage(accounts, "accountApi", "hrid=\"H2\"", "javascript:getScanResult(\"hrid=\\\"H2\\\"\")");
    }

    @Test
    public void cancelledScreensLeaveThePageAsItWas() throws Exception {
        RcwoActivity rcwo = open(RcwoActivity.class, new Intent()).get();
        String page = js(rcwo);
        // A cancelled scan with no result intent leaves the page's last JavaScript unchanged.
        shadowOf(rcwo).receiveResult(scan(rcwo, "rcwoApi"), Activity.RESULT_CANCELED, null);
        assertEquals(page, js(rcwo));

        AccountActivity accounts = open(AccountActivity.class, new Intent()).get();
        call(accounts, "accountApi", "modify", "account.EditAccount", "{}");
        Intent editIntent = next(accounts);
        EditAccountActivity edit = start(EditAccountActivity.class, editIntent);
        page = js(accounts);
        // goback without an argument returns a result that brings no refresh.
        call(edit, "editAccountApi", "goback");
        returnTo(accounts, editIntent, edit);
        assertEquals(page, js(accounts));

        CreateNotificationActivity create = open(CreateNotificationActivity.class, new Intent()).get();
        call(create, "createNotificationApi", "query", "{\"type\":\"scope\"}");
        Intent queryIntent = next(create);
        QueryActivity query = start(QueryActivity.class, queryIntent);
        page = js(create);
        call(query, "queryApi", "goback");
        returnTo(create, queryIntent, query);
        assertEquals(page, js(create));
        // A query closed by goback stores no notice scope, so getNoticescope stays null.
        assertNull(call(create, "createNotificationApi", "getNoticescope"));

        call(create, "createNotificationApi", "dialog", "t", "leave?");
        // The negative button keeps the creation screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(create.isFinishing());
    }
}
