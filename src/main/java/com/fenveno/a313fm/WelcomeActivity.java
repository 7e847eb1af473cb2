/*
 * Shows a splash screen, asks for external storage read and write permission, and on grant
 * prepares local data before moving on. The installed versionCode is compared with the one saved
 * in preferences; a difference forces asset files in the config directory to be overwritten and is
 * passed, with the old version, to each entity helper's inst. Preferences then record the new
 * version and a starting ernum, and after two seconds the index screen opens if logged in, or the
 * login screen otherwise, clearing the task. Denying the permission closes the activity.
 */
package com.fenveno.a313fm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.fenveno.common.Constant;
import com.fenveno.common.Slog;
import com.fenveno.entity.BleofflinelocEntityHelper;
import com.fenveno.entity.CheckUpdateTimeEntityHelper;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.NfcofflinelocEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.entity.TstampEntityHelper;
import com.fenveno.util.Util;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Util.setAppLang(this);
    // One-element arrays let the anonymous callback assign these values, since captured locals
    // must be final.
    final PackageInfo[] packageInfo = {new PackageInfo()};
    final Intent[] intents = new Intent[1];

    RelativeLayout relativeLayout = new RelativeLayout(this);
    relativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome));
    this.setContentView(relativeLayout);

    final SharedPreferences sharePrefers = PreferenceManager.getDefaultSharedPreferences(this);
    String language;
    // The language falls back to ZH when none is saved.
    language = sharePrefers.getString("language", "ZH");
    Util.initAppLang(this, language);

    AndPermission.with(this)
        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        .onGranted(new Action<List<String>>() {
          @Override
          public void onAction(List<String> permissions) {
            //判断是否第一次进入app
            int localversion = sharePrefers.getInt(Constant.VERSIONCODE, 0);
            int currversion = 0;
            try {
              // If this lookup fails, the placeholder PackageInfo stays in place and its
              // versionCode of 0 is used.
              packageInfo[0] = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException e) {
              Slog.LogEx(e);
            }

            currversion = packageInfo[0].versionCode;

            // For example, a stored 0 on first install against a current 5 gives true; an equal
            // version gives false, so existing files and data are kept.
            Boolean isCopyAsset = currversion != localversion;
            copyAssetsToConfigDir(isCopyAsset);
            //初始化数据库
            EventReportEntityHelper.inst().inst(isCopyAsset, localversion);
            RcwolistEntityHelper.inst().inst(isCopyAsset, localversion);
            RcwolocEntityHelper.inst().inst(isCopyAsset, localversion);
            RcwodetailEntityHelper.inst().inst(isCopyAsset, localversion);
            TstampEntityHelper.inst().inst(isCopyAsset, localversion);
            RelaccountEntityHelper.inst().inst(isCopyAsset, localversion);
            CheckUpdateTimeEntityHelper.inst().inst(isCopyAsset, localversion);
            NfcofflinelocEntityHelper.inst().inst(isCopyAsset, localversion);
            BleofflinelocEntityHelper.inst().inst(isCopyAsset, localversion);
            //设置第一次进入app和ernum的默认值
            SharedPreferences.Editor shareEdit = sharePrefers.edit();
            if (isCopyAsset) {
              shareEdit.putInt(Constant.VERSIONCODE, currversion);
            }

            // ernum is seeded to 1 only when absent or zero, so an existing counter survives
            // upgrades.
            if (sharePrefers.getInt("ernum", 0) == 0) {
              shareEdit.putInt("ernum", 1);
            }
            shareEdit.commit();
            //延迟进入
            Boolean hasLogged = sharePrefers.getBoolean("login", false);

            if (hasLogged) {
              intents[0] = new Intent(WelcomeActivity.this, IndexActivity.class);
            } else {
              intents[0] = new Intent(WelcomeActivity.this, LoginActivity.class);
            }
            // NEW_TASK with CLEAR_TASK removes the splash and any earlier screens from the back
            // stack.
            intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The Timer runs its task on a background thread after 2000 ms, then starts the chosen
            // screen and closes the splash.
            new Timer().schedule(new TimerTask() {
              public void run() {
                WelcomeActivity.this.startActivity(intents[0]);
                WelcomeActivity.this.finish();
              }

            }, 2000);
          }
        })
        .onDenied(new Action<List<String>>() {
          @Override
          public void onAction(List<String> permissions) {
            WelcomeActivity.this.finish();
          }
        })
        .start();

  }

  /**
   * Copies each top-level asset entry except images, sounds and webkit into CONFIGPATH; an
   * existing file is replaced only when isCopyAsset is true, while a missing one is always copied.
   * If listing fails nothing is copied, and an IOException on one file is logged before the loop
   * moves on.
   */
  void copyAssetsToConfigDir(boolean isCopyAsset) {
    String[] files = null;
    try {
      files = this.getResources().getAssets().list("");

    } catch (IOException e) {
      return;
    }

    File dir = new File(Constant.CONFIGPATH);
    if (!dir.exists())
      dir.mkdirs();
    for (String filename : files) {

      InputStream in = null;
      OutputStream out = null;
      try {
        if (filename.compareTo("images") == 0) continue;
        if (filename.compareTo("sounds") == 0) continue;
        if (filename.compareTo("webkit") == 0) continue;

        File outFile = new File(dir, filename);
        if (outFile.exists()) {
          if (isCopyAsset)
            outFile.delete();
          else
            continue;
        }
        in = this.getAssets().open(filename);
        out = new FileOutputStream(outFile);

        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1024-byte chunks until read returns no more bytes.
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
        }
        in.close();
        out.close();

      } catch (IOException e) {
        Slog.LogEx(e);
      }
    }
  }
}
