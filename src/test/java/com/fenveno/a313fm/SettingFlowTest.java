/*
 * Robolectric tests that drive the settings and linked-account screens through the JavaScript
 * bridges on their WebViews, calling them as the page scripts would. They then check shared
 * preferences, the account and work-order tables, and the intent each action starts. Each helper
 * builds a new activity and fetches a named bridge from its WebView, so every call goes through a
 * freshly set-up screen. Tests that need a user call startApp and then signIn first, and later
 * assertions depend on that order: after the second signIn, H2/PE2 is the current account.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static com.fenveno.a313fm.LoginFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenveno.a313fm.setting.OutSidePageActivity;
import com.fenveno.a313fm.setting.RelAccountActivity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.json.GetJson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingFlowTest {

    /**
     * Builds SettingActivity with no intent and returns the bridge registered under name on its
     * WebView; the tests use "settingApi" for actions and "android" for the shared helper methods.
     */
    private static Object settingApi(String name) {
        return bridge(open(SettingActivity.class, null).get().thisWebView, name);
    }

    /**
     * Same pattern for RelAccountActivity's "relAccountApi" bridge; each call builds a new
     * activity, so two relApi() calls give two separate bridge objects.
     */
    private static Object relApi() {
        return bridge(open(RelAccountActivity.class, null).get().thisWebView, "relAccountApi");
    }

    /**
     * Opens LoginActivity with the given intent and returns what its loginApi bridge reports for
     * getLoginInfo, which shows what account data the login screen was handed; the tests expect an
     * empty string when none was passed.
     */
    private static String loginInfo(Intent intent) throws Exception {
        LoginActivity login = open(LoginActivity.class, intent).get();
        return (String) call(bridge(login.LoginWebView, "loginApi"), "getLoginInfo");
    }

    @Test
    public void languageChangeRestartsIndexInThatLanguage() throws Exception {
        startApp();
        signIn("H1", "PE1");
        Object api = settingApi("settingApi");
        // The languages come back as a JSON array string of code/name objects; entry 1 is expected
        // to be English, and before any change the current language is ZH.
        JSONArray langs = new JSONArray((String) call(api, "getLangList"));
        assertEquals(3, langs.length());
        assertEquals("EN English", langs.getJSONObject(1).getString("code") + " " + langs.getJSONObject(1).getString("name"));
        assertEquals("ZH", call(api, "getCurrLang"));

        // changeLang is expected to persist the choice and start IndexActivity; that intent is
        // then opened so the new screen shows the language took effect.
        call(api, "changeLang", "EN");

        assertEquals("EN", prefs().getString("language", ""));
        assertEquals("EN", call(api, "getCurrLang"));
        Intent restart = next();
        assertEquals(IndexActivity.class.getName(), restart.getComponent().getClassName());
        IndexActivity index = open(IndexActivity.class, restart).get();
        // "OK" is the English text for confirm, so the restarted index resolves its strings in the
        // newly stored language.
        assertEquals("OK", call(bridge(index.thisWebView, "android"), "getString", "confirm"));
    }

    @Test
    public void settingsMenuComesInTheCurrentLanguage() throws Exception {
        prefs().edit().putString("language", "ZHT").commit();
        // The menu must equal the ZHT/setting.json asset; both are reparsed into JSONArray and
        // reserialised, so whitespace and formatting in the file do not affect the comparison.
        String menu = (String) call(settingApi("android"), "getJsonFromFile", "setting");

        try (InputStream in = app().getAssets().open("ZHT/setting.json")) {
            String asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(new JSONArray(asset).toString(), new JSONArray(menu).toString());
        }
    }

    @Test
    public void guideAndFeedbackOpenOutSidePage() throws Exception {
        Object api = settingApi("settingApi");
        // Type 1 opens OutSidePageActivity in the variant that installs a WebChromeClient able to
        // show a file chooser; type 0, further down, installs none.
        call(api, "setUrl", 1);
        Intent it = next();
        assertEquals(OutSidePageActivity.class.getName(), it.getComponent().getClassName());
        OutSidePageActivity page = open(OutSidePageActivity.class, it).get();
        assertEquals(1, call(bridge(page.thisWebView, "extApi"), "getType"));

        // A one-slot array lets the lambda callback store the URIs it receives, since a lambda
        // cannot assign a local variable.
        Uri[][] chosen = new Uri[1][];
        // The chooser is expected to start an activity for result; the next lines answer it with
        // one picked picture, so the callback must receive exactly that URI.
        shadowOf(page.thisWebView).getWebChromeClient().onShowFileChooser(page.thisWebView, v -> chosen[0] = v, null);
        Uri picture = Uri.parse("content://media/external/images/7");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen[0]);

        call(api, "setUrl", 0);
        page = open(OutSidePageActivity.class, next()).get();
        assertEquals(0, call(bridge(page.thisWebView, "extApi"), "getType"));
        assertNull(shadowOf(page.thisWebView).getWebChromeClient());
    }

    @Test
    public void logoutWarnsOfUnsyncedWorkThenClearsAndOpensLogin() throws Exception {
        startApp();
        signIn("H1", "PE1");
        signIn("H2", "PE2");
        Object android = settingApi("android");
        // An order still New makes checkCanSync false; adding a Completed one for the same account
        // makes it true. After the work-order table is cleared, a single event report alone also
        // makes it true.
        row(RcwolistEntityHelper.inst(), "rcwolist", false, "wonum", "W0", "hrid", "H2", "penum", "PE2", "schedule", "New");
        assertEquals(false, call(android, "checkCanSync"));
        row(RcwolistEntityHelper.inst(), "rcwolist", false, "wonum", "W1", "hrid", "H2", "penum", "PE2", "schedule", "Completed");
        assertEquals(true, call(android, "checkCanSync"));
        RcwolistEntityHelper.inst().clearTable("rcwolist");
        row(EventReportEntityHelper.inst(), "eventreport", true, "ernum", "NEW1", "hrid", "H2", "penum", "PE2");
        assertEquals(true, call(android, "checkCanSync"));

        // Afterwards nothing is left to sync, and the three identity preferences read as empty
        // strings rather than the x default, so they are stored blank. Login is false, no linked
        // accounts remain, and LoginActivity starts with the CLEAR flags set.
        call(settingApi("settingApi"), "logout");

        assertEquals(false, call(android, "checkCanSync"));
        assertEquals("", prefs().getString("hrid", "x") + prefs().getString("penum", "x") + prefs().getString("peab", "x"));
        assertFalse(prefs().getBoolean("login", true));
        assertEquals(0, GetJson.getRelAccountTotal());
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(CLEAR, login.getFlags() & CLEAR);
        // The login screen must be handed the peab, roleaccount and phone values of the account
        // that was logged out; the expected values are those set up by the shared sign-in helpers.
        JSONObject account = new JSONObject(loginInfo(login));
        assertEquals("PEA r1 138", account.getString("peab") + " " + account.getString("roleaccount") + " " + account.getString("phone"));
    }

    @Test
    public void linkedAccountsSwitchAndDeleteCurrentOrLast() throws Exception {
        startApp();
        signIn("H1", "PE1");
        signIn("H2", "PE2");
        RelaccountEntityHelper rel = RelaccountEntityHelper.inst();
        // Login times are forced to 100 and 200 so the order is fixed: the list puts the most
        // recent first, giving H2 then H1.
        rel.updateEntities("relaccount", "lastLoginTime = '100'", "hrid = 'H1'");
        rel.updateEntities("relaccount", "lastLoginTime = '200'", "hrid = 'H2'");
        JSONArray list = new JSONArray((String) call(relApi(), "getRelAccountList"));
        assertEquals("H2 H1", list.getJSONObject(0).getString("hrid") + " " + list.getJSONObject(1).getString("hrid"));

        // Switching to H1 makes it current in preferences, stamps a lastLoginTime later than 200
        // from the clock, and starts IndexActivity.
        call(relApi(), "switchAccount", list.getJSONObject(1).toString());
        assertEquals("H1 PE1", prefs().getString("hrid", "") + " " + prefs().getString("penum", ""));
        assertTrue(Long.parseLong(rel.getEntity("relaccount", "hrid = 'H1'").get("lastLoginTime")) > 200);
        assertEquals(IndexActivity.class.getName(), started());

        // Deleting the current account H1 removes its row and falls back to the remaining H2 with
        // a new index screen; deleting the last account leaves none and starts LoginActivity
        // instead.
        call(relApi(), "deleteRelAccount", "{hrid:'H1', penum:'PE1'}");
        assertNull(rel.getEntity("relaccount", "hrid = 'H1'"));
        assertEquals("H2 PE2", prefs().getString("hrid", "") + " " + prefs().getString("penum", ""));
        assertEquals(IndexActivity.class.getName(), started());

        call(relApi(), "deleteRelAccount", "{hrid:'H2', penum:'PE2'}");
        assertEquals(0, GetJson.getRelAccountTotal());
        assertEquals(LoginActivity.class.getName(), started());
        while (next() != null) ;
        // With the started-intent queue emptied by the loop above, a fresh launch must route to
        // LoginActivity because no linked account remains.
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void linkedAccountsAddNewAndRemoveOnLogout() throws Exception {
        startApp();
        signIn("H1", "PE1");
        signIn("H2", "PE2");
        Object api = relApi();

        // addNewAccount opens LoginActivity with nothing prefilled, so getLoginInfo reads as an
        // empty string.
        call(api, "addNewAccount");
        Intent add = next();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("", loginInfo(add));

        // Logging out H2 with true removes only H2's linked account, leaving H1 as the one
        // remaining; it still goes to LoginActivity, and a new launch lands on login too.
        call(api, "logout", "H2", "PE2", true);
        assertNull(RelaccountEntityHelper.inst().getEntity("relaccount", "hrid = 'H2'"));
        assertEquals(1, GetJson.getRelAccountTotal());
        assertEquals(LoginActivity.class.getName(), started());
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }
}
