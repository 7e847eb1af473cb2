package com.fenveno.a313fm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.fenveno.common.Constant;

import java.io.File;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a new user does: storage granted, Welcome makes the tables and opens the next screen. */
public final class AppTestSupport {

    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs Welcome with storage granted and returns the Intent its timer started. */
    public static Intent startApp() {
        // Constant.ROOTPATH is fixed by the sandbox's first test: storage (and the FileProvider's
        // cached roots) must be that folder, mounted, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.ROOTPATH).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app()).grantPermissions(STORAGE);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return awaitStartedActivity(4000);
    }

    /** Welcome starts the next screen from its own timer thread. */
    public static Intent awaitStartedActivity(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Logs an account in as LoginActivity stores it. */
    public static void login(String hrid, String penum) {
        prefs().edit().putString("hrid", hrid).putString("penum", penum).putBoolean("login", true).commit();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The bridge an Activity registered on its WebView under that name. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** The last javascript: URL the Activity loaded into its page. */
    public static String lastJs(WebView webView) {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
