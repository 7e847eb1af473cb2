/*
 * Base for Bluetooth LE scanning: a subclass supplies stopScanCallback, and callers set callbacks,
 * a UI handler and scanning and failure runnables through chainable setters. openBluetooth checks
 * BLE support, fills in no-op callbacks that were not set, then either starts a scan or asks the
 * user to enable Bluetooth. Up to API 23 the legacy adapter scan is used; above it the LE scanner
 * runs only after location permission is granted. Each scan arms a ten-second timeout that stops
 * the scan and posts the failure runnable, and stopScan cancels that timeout before calling
 * stopScanCallback.
 */
package com.fenveno.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.fenveno.a313fm.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.List;

public abstract class BLEController {
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    private ScanCallback scanCallback = null;
    private BluetoothLeScanner bleScanner;

    /**
     * Optional; while null, no UI runnables are posted.
     */
    private Handler handler = null;
    private Runnable scanningUi;
    private Runnable failedUi = null;
    /**
     * The no-argument constructor binds this to the looper of the thread that builds the
     * controller, so construction must happen on a thread that has one, such as the UI thread.
     */
    private Handler timeoutHandler = new Handler();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Do-nothing fallbacks used when callers set no scan callback or UI runnable.
     */
    private BluetoothAdapter.LeScanCallback defaultLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){

        }
    };
    private Runnable noOpUi = new Runnable(){
        @Override
        public void run(){
        }
    };

    public BLEController(Context context){
        this.context = context;

        // On a device without BLE, bluetoothAdapter stays null and a toast is shown; openBluetooth
        // checks again before any adapter use.
        if(isBluetoothValid()){
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

    }
    /**
     * 打开蓝牙
     */
    public void openBluetooth(Activity activity, int requestCode) {
        //蓝牙是否可用
        if (isBluetoothValid()) {
            if (mLeScanCallback == null) {
                mLeScanCallback = defaultLeScanCallback;
            }
            // A ScanCallback is needed only above API 23, where the LE scanner path is taken.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                        }
                    };
                }
            }

            // When Bluetooth is off this call only asks the user to enable it through the
            // requestCode result; no scan starts here.
            if(isBluetoothOpen()){
                startBleScan();
            }else{
                enableBluetooth(activity, requestCode);
            }
        }
    }
    /**
     * 判断系统有没有提供蓝牙组件
     */
    private boolean isBluetoothValid() {
        // 使用此检查确定BLE是否支持在设备上，然后你可以有选择性地禁用BLE相关的功能

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, context.getString(R.string.not_supported_Bluetooth), Toast.LENGTH_SHORT).show();
            return false;
        }

        // 初始化一个蓝牙适配器
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // 检查设备是否有蓝牙适配器.如果不支持，返回
        if (bluetoothAdapter == null) {
            Toast.makeText(context, context.getString(R.string.not_supported_Bluetooth), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * 判断蓝牙是否开启
     */
    private boolean isBluetoothOpen(){
        return bluetoothAdapter.isEnabled();
    }


    /**
     * 开启蓝牙
     */
    private void enableBluetooth(Activity activity, int requestCode) {
        //BLE功能是否开启,没有开启开启蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, requestCode);
        }
    }

    /**
     * 开始搜索蓝牙设备
     */
    private void startBleScan(){
        // Missing UI runnables are replaced only when a handler is set, so handler.post never
        // receives null.
        if(handler!=null){
            if(scanningUi==null) {
                scanningUi = noOpUi;
            }
            if( failedUi == null){
                failedUi = noOpUi;
            }
        }
        // Up to API 23 the UI runnable is posted and the ten-second timeout armed before the
        // legacy scan starts.
        if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.M) {
            if (handler != null) {
                handler.post(scanningUi);
            }
            //n秒后结束蓝牙扫描
            timeoutHandler.postDelayed(timeout, 10000);
            bluetoothAdapter.startLeScan(mLeScanCallback);
        } else{
            AndPermission.with( context )
                    .permission(Permission.Group.LOCATION)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            if (handler != null) {
                                //执行动作
                                handler.post(scanningUi);
                            }
                            if (bleScanner == null) {
                                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                            }
                            // The timeout starts with the scan, not with the permission request.
                            timeoutHandler.postDelayed(timeout, 10000);
                            bleScanner.startScan(scanCallback);
                        }
                    })
                    .onDenied(new Action<List<String> >() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // On denial the app's system settings page opens so the user can grant
                            // location; FLAG_ACTIVITY_NEW_TASK is needed because context may not
                            // be an Activity.
                            Uri packageURI = Uri.parse("package:"+ context.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            Toast.makeText(context,
                                    context.getString(R.string.scan_unable),
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .start();
        }
    }

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // stopScan also runs the subclass hook, so a timeout reaches stopScanCallback before
            // the failure runnable is posted.
            stopScan();
            if( handler !=null){
                handler.post(failedUi);
            }
        }
    };

    public void stopScan() {
        // Removing the pending timeout first means an early stop, such as after a device is found,
        // never shows the failure UI.
        timeoutHandler.removeCallbacks(timeout);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Scans are stopped by matching the callback, so the callback fields should not be
            // replaced while a scan is running.
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }else if (bleScanner != null) {
            // the scanner only exists once location permission was granted
            bleScanner.stopScan(scanCallback);
        }
        stopScanCallback();
    }

    /**
     * 停止扫描后做这个
     */
    public abstract void stopScanCallback();

    /**
     * Setters return this for chaining; set callbacks before openBluetooth, since it only fills in
     * defaults for fields that are still null.
     */
    public BLEController setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public BLEController setScanningUi(Runnable scanningUi) {
        this.scanningUi = scanningUi;
        return this;
    }

    public BLEController setFailedUi(Runnable failedUi) {
        this.failedUi = failedUi;
        return this;
    }

    public BLEController setmLeScanCallback(BluetoothAdapter.LeScanCallback mLeScanCallback) {
        this.mLeScanCallback = mLeScanCallback;
        return this;
    }

    public BLEController setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        return this;
    }
}
