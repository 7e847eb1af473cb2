package com.fenveno.a313fm;

import static com.fenveno.a313fm.AppTestSupport.*;
import static com.fenveno.a313fm.TaskBoxTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.fenveno.a313fm.rcwo.RcwoDetailActivity;
import com.fenveno.a313fm.rcwo.RcwoItemActivity;
import com.fenveno.entity.Entity;
import com.fenveno.entity.RcwolocEntityHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RcwoItemTest {

    private static RcwoItemActivity openItem() {
        return open(RcwoItemActivity.class, new Intent().putExtra("pageData", locData("1"))).get();
    }

    @Test
    public void savingALocationRefreshesTheWorkOrder() throws Exception {
        RcwoDetailActivity detail = openDetail(download(), "WO1", false);
        call(api(detail, "rcwodetailApi"), "openLoc", locData("1"));
        Intent opened = shadowOf(detail).getNextStartedActivity();
        RcwoItemActivity item = open(RcwoItemActivity.class, opened).get();
        Object api = api(item, "rcwoItemApi");
        assertEquals(locData("1"), call(api, "getPageData"));

        JSONArray items = new JSONArray((String) call(api, "getRcwoDetail", "WO1", "PE01-QR-001", "1", H, P));
        assertEquals(4, items.length());
        assertEquals("Fault", items.getJSONObject(0).getString("option2"));
        assertEquals("Normal", items.getJSONObject(0).getString("feedback"));
        assertEquals("[{\"name\":\"Running\",\"value\":\"Running\"},{\"name\":\"Leaking\",\"value\":\"Leaking\"}]",
                items.getJSONObject(1).getJSONArray("valueList").toString());
        call(api, "setArrivalTime", "WO1", "PE01-QR-001", "1", H, P, "2024-06-03 10:00:00");
        call(api, "setArrivalTime", "WO1", "PE01-QR-001", "1", H, P, "2024-06-03 10:05:00");
        assertEquals("2024-06-03 10:00:00", loc("1").get("actarrivaltime"));
        assertEquals(true, call(api, "getNeedPhoto", "WO1", H, P));
        RcwolocEntityHelper.inst().updateEntities("rcwoloc", "pic1url = 'data:old'", "wonum = 'WO1' and sortid = '1'");

        call(api, "save", q("{'detail':[{'sortid':'1','feedback':'Fault'},{'sortid':'4','feedback':'12'}],'loc':{'wonum':'WO1',"
                + "'location':'PE01-QR-001','sortid':'1','ongoing':true,'description':'Lift 10F\\u0027s floor wet','abnormal':'1','pic':false,"
                + "'pic1url':'','pic2url':'','pic3url':'','patroldate':'2024-06-03 10:10:00'}}"), H, P);

        Entity row = loc("1");
        assertEquals("Complete", row.get("status"));
        assertEquals("", row.get("pic1url"));
        assertEquals("Lift 10F's floor wet", row.get("description"));
        assertEquals("2024-06-03 10:10:00", row.get("patroldate"));
        items = new JSONArray((String) call(api, "getRcwoDetail", "WO1", "PE01-QR-001", "1", H, P));
        assertEquals("Fault", items.getJSONObject(0).getString("feedback"));
        assertEquals("12", items.getJSONObject(3).getString("feedback"));
        assertTrue(item.isFinishing());
        shadowOf(detail).receiveResult(opened, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        assertEquals("javascript:refresh(1, true, \"Lift 10F's floor wet\", \"1\")", lastJs(detail.thisWebView));
        call(api, "save", q("{'detail':[],'loc':{'wonum':'WO1','location':'PE01-QR-001','sortid':'1','ongoing':true,'description':'','pic':false}}"), H, P);
        assertEquals("2024-06-03 10:10:00", loc("1").get("patroldate"));
    }

    @Test
    public void photoReachesThePage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        RcwoItemActivity item = openItem();

        call(api(item, "rcwoItemApi"), "addPic");
        ShadowLooper.idleMainLooper();
        Intent shot = shadowOf(item).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        File[] taken = item.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        try (FileOutputStream out = new FileOutputStream(taken[0])) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(item).receiveResult(shot, Activity.RESULT_OK, null);

        String prefix = "javascript:getImg('data:image/jpeg;base64,", js = "";
        for (long end = System.currentTimeMillis() + 10000; !js.startsWith(prefix) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            js = String.valueOf(lastJs(item.thisWebView));
        }
        assertTrue(js, js.startsWith(prefix));
        byte[] jpeg = Base64.decode(js.substring(prefix.length(), js.length() - 2), Base64.DEFAULT);
        Bitmap shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, shown.getWidth());
        assertEquals(400, shown.getHeight());
    }

    @Test
    public void chosenDateReachesThePage() throws Exception {
        RcwoItemActivity item = openItem();

        call(api(item, "rcwoItemApi"), "showDatePicker");
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 5, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("javascript:inputDate('2024-06-03')", lastJs(item.thisWebView));
    }
}
