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
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenveno.common.Constant;
import com.fenveno.entity.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
        // A table helper kept from an earlier test may hold its old database open: a new process
        // starts without them.
        for (Class<?> helper : new Class<?>[]{EventReportEntityHelper.class, RcwolistEntityHelper.class,
                RcwolocEntityHelper.class, RcwodetailEntityHelper.class, TstampEntityHelper.class, RelaccountEntityHelper.class,
                CheckUpdateTimeEntityHelper.class, NfcofflinelocEntityHelper.class, BleofflinelocEntityHelper.class}) {
            ReflectionHelpers.setStaticField(helper, "_helper", null);
        }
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

    /** Calls a page-visible bridge method; like the WebView, JS values reach object parameters other than String as null. */
    public static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] in = args.clone();
            for (int i = 0; i < in.length; i++) if (!types[i].isPrimitive() && types[i] != String.class) in[i] = null;
            m.setAccessible(true);
            try {
                return m.invoke(bridge, in);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a bridge method from a thread of its own, as the WebView's bridge does, then runs what it posted to the UI thread. */
    public static Object callFromPage(Object bridge, String name, Object... args) throws Exception {
        Object[] result = new Object[1];
        Exception[] failed = new Exception[1];
        Thread page = new Thread(() -> {
            try {
                result[0] = call(bridge, name, args);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        page.start();
        page.join();
        if (failed[0] != null) throw failed[0];
        ShadowLooper.idleMainLooper();
        return result[0];
    }
}
