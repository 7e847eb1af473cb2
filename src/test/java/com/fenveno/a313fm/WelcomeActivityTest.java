/*
 * Robolectric tests of the welcome activity's start-up path, each judged by the Intent that
 * startApp returns and by the files and preferences left behind. A first start must create, for
 * every name in DBS, a schema XML under CONFIGPATH and a database under DBPATH, and then lead to
 * login. With a login already stored, the start leads to the index screen instead. If storage
 * permission is denied, the activity finishes and writes nothing. An older stored VERSIONCODE is
 * raised while the rows already saved are kept.
 */
package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenveno.common.Constant;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RcwolistEntityHelper;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Nine table names. After a first start, each one needs both a .xml schema file and a .db
     * file.
     */
    private static final String[] DBS = {"eventreport", "rcwolist", "rcwoloc", "rcwodetail", "tstamp",
            "relaccount", "checkupdatetime", "nfcofflineloc", "bleofflineloc"};

    @Test
    public void firstStartMakesTablesAndOpensLogin() {
        Intent next = startApp();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        for (String db : DBS) {
            assertTrue(db, new File(Constant.CONFIGPATH, db + ".xml").isFile());
            assertTrue(db, new File(Constant.DBPATH, db + ".db").isFile());
        }
        assertTrue(RcwolistEntityHelper.inst().getEntitys("rcwolist").isEmpty());
        // The first start stores version code 2 and sets ernum to 1.
        assertEquals(2, prefs().getInt("VERSIONCODE", 0));
        assertEquals(1, prefs().getInt("ernum", 0));
    }

    @Test
    public void loggedInStartOpensIndex() {
        login("H1", "PE1");
        assertEquals(IndexActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void deniedStorageClosesTheApp() throws Exception {
        // The file is removed first, so the check at the end shows whether this denied start
        // created it.
        new File(Constant.CONFIGPATH, "rcwolist.xml").delete();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Request code 1 is answered with both results denied, which is the refusal the welcome
        // screen has to react to.
        permission.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling the main looper for one second lets work posted on it run before the activity's
        // finishing state is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(welcome.get().isFinishing());
        assertFalse(new File(Constant.CONFIGPATH, "rcwolist.xml").exists());
        assertEquals(0, prefs().getInt("VERSIONCODE", 0));
    }

    @Test
    public void newVersionKeepsStoredRows() {
        startApp();
        RcwolistEntityHelper helper = RcwolistEntityHelper.inst();
        Entity row = helper.newEntity("rcwolist");
        row.put("wonum", "WO1");
        row.put("hrid", "H1");
        helper.saveEntity(row);
        // The stored version is set back to 1, so the second start sees an older version and takes
        // the upgrade path.
        prefs().edit().putInt("VERSIONCODE", 1).commit();

        startApp();

        assertEquals(2, prefs().getInt("VERSIONCODE", 0));
        // The row saved before the upgrade still holds hrid H1.
        assertEquals("H1", RcwolistEntityHelper.inst().getEntity("rcwolist", "wonum = 'WO1'").get("hrid"));
    }
}
