/*
 * Runs a full-screen QR-code scanner and returns what it decodes. Callers enter through one of two
 * static gotoActivity methods; both first ask AndPermission for camera and storage access. On
 * grant they start this activity, with or without a request code; on denial they open the app's
 * system settings page and show a toast. onCreate sets up the ScannerView's look, QR-only mode and
 * the flash toggle, and the view is resumed and paused along with the activity. After one decode,
 * onScannerCompletion shows the text, vibrates, sets a RESULT_OK intent with a "result" extra and
 * finishes.
 */
package com.fenveno.a313fm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.fenveno.util.Util;
import com.fenveno.view.SystemBarTintManager;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

/**
 * 扫描二维码
 */
public class ScanerActivity extends Activity implements OnScannerCompletionListener {

    /**
     * Assigned in onCreate; onResume and onPause use it, so it must be set before the first
     * resume.
     */
    private ScannerView mScannerView;


    /**
     * Uses plain startActivity, so the scan result set in onScannerCompletion is not delivered to
     * the caller.
     */
    public static void gotoActivity(final Activity context){
        AndPermission.with(context).
                permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).
                onGranted(new Action() {
                    @Override
                    public void onAction(Object permissions) {
                        context.startActivity(new Intent(context, ScanerActivity.class));
                    }
                }).
                onDenied(new Action() {
                    @Override
                    public void onAction(Object permissions) {
                        // A package: URI makes the details-settings action open this app's own
                        // page, where the denied permissions can be granted by hand.
                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        // NEW_TASK puts the settings screen in a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        Toast.makeText(context,context.getString(R.string.scan_unable),Toast.LENGTH_LONG).show();
                    }
                }).start();
    }

    /**
     * Used by the task and work-order screens with reqCode 1; the result reaches the caller's
     * onActivityResult with the text under "result".
     */
    public static void gotoActivity(final Activity context,final int reqCode){
        AndPermission.with(context).
                permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).
                onGranted(new Action() {
                    @Override
                    public void onAction(Object permissions) {
                        context.startActivityForResult(new Intent(context, ScanerActivity.class), reqCode);
                    }
                }).
                onDenied(new Action() {
                    @Override
                    public void onAction(Object permissions) {
                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        Toast.makeText(context,context.getString(R.string.scan_unable),Toast.LENGTH_LONG).show();
                    }
                }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏标题栏
        setContentView(R.layout.scanner);
        mScannerView = (ScannerView) findViewById(R.id.scanner_view);
        mScannerView.setOnScannerCompletionListener(this);
        ToggleButton flashSwitch = (ToggleButton) findViewById(R.id.flash_switch); //闪光灯开关
        flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isChecked maps straight to the torch state, so the button and the light stay in
                // step.
                mScannerView.toggleLight(isChecked);
            }
        });


        ScannerOptions.Builder builder = new ScannerOptions.Builder();
        //扫描框颜色，默认是白色
        builder.setFrameStrokeColor(Color.parseColor(getString(R.color.theme_orange)))
                //扫描框拐角颜色，默认是白色
                .setFrameCornerColor(Color.parseColor(getString(R.color.holo_orange_light)))
                //扫描线样式
                .setLaserStyle(ScannerOptions.LaserStyle.RES_GRID, R.mipmap.zfb_grid_scan_line)
                //扫描拐角线条宽
                .setFrameStrokeWidth(1)
                //声音资源id
                .setMediaResId(R.raw.weixin_beep)
                //扫描类型：二维条形码
                .setScanMode(BarcodeFormat.QR_CODE);
        // The options take effect only once built and applied to the view; later builder changes
        // would not reach it.
        mScannerView.setScannerOptions(builder.build());
        // Translucent status and bar tinting apply only from API 19, where the translucent status
        // flag exists; older devices keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Util.setTranslucentStatus(this, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);

            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            //设置状态栏着色
            tintManager.setStatusBarTintResource(R.color.theme_orange);

        }
    }

    @Override
    protected void onResume() {
        // Starts the scanner's camera work each time the activity comes to the front; onPause
        // stops it before the activity leaves the foreground.
        mScannerView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mScannerView.onPause();
        super.onPause();
    }

    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        // The full raw text is shown, even for URIs where only the query part is returned.
        Toast.makeText(this, rawResult.getText(), Toast.LENGTH_SHORT).show();
        vibrate();
        Intent intent = new Intent();
        String[] parts;
        String result = rawResult.getText();
        // Only URI results are trimmed; any other type, including plain text containing '?', is
        // returned whole.
        switch (parsedResult.getType()) {
            case URI:
                //取链接中的参数部分，无参数时返回原文
                parts = result.split("\\?");
                intent.putExtra("result", parts.length > 1 ? parts[1] : result);
                break;
            default:
                intent.putExtra("result", result);
                break;
        }
        // The scanner closes after the first decode; there is one result per launch.
        setResult(RESULT_OK,intent);
        finish();
    }
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A single 200 ms buzz; the vibrator service is read from the system each time.
        vibrator.vibrate(200);
    }
}
