/*
 * Starts the system video recorder once the camera and storage permissions are granted, and points
 * it at a new .mp4 file in Constant.VIDEOPATH. recordVideo() makes that file before it asks for
 * permissions and keeps its path. getVideoPath() returns that path after the result for intentCode
 * arrives. playVideo() passes a path to any app that views video/mp4.
 */
package com.fenveno.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.fenveno.a313fm.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a short clip with the system recorder into an .mp4 file under Constant.VIDEOPATH.
 * intentCode is the request code that comes back in onActivityResult.
 */
public class VideoRecordHelper {
    private Context context;
    private int intentCode;
    /**
     * Set by getOutputMediaFile. It stays null until storage is mounted and a file has been
     * created.
     */
    private String mCurrentVideoPath;

    public VideoRecordHelper(Context context, int intentCode) {
        this.context = context;
        this.intentCode = intentCode;
    }

    public void recordVideo(final Activity activity) throws IOException {
        // This runs before the permission request, so the empty file exists even when the
        // permissions are then refused. An IOException here leaves the method before any request
        // is made.
        final File video = getOutputMediaFile();
        // 没有可用的存储时不启动录像
        if (video == null)
            return;
        AndPermission.with(activity)
                .permission(Manifest.permission.CAMERA
                        ,Manifest.permission.READ_EXTERNAL_STORAGE)
                //权限允许
                .onGranted(new Action() {
                    @Override
                    public void onAction(Object data) {
                        Uri fileUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(context, activity.getPackageName() + ".fileprovider", video);
                        } else {
                            fileUri = Uri.fromFile(video);
                        }
                        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); //这个是你录下来的视频存放的路径
                        // Recording stops after 20 seconds, and quality 0 asks the recorder for
                        // its low-quality setting.
                        captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        activity.startActivityForResult(captureIntent, intentCode);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(Object data) {
                        // 用户拒绝授权，弹一个框提示，打开设置界面修改上面提示的权限
                        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);

                        Toast.makeText(activity, activity.getString(R.string.takephoto_unable), Toast.LENGTH_LONG).show();
                    }
                })
                .start();
    }

    private File getOutputMediaFile() throws IOException {
        File mediaFile = null;
        // 判断是否有SD卡
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File storageDir = new File(Constant.VIDEOPATH);
            // mkdirs returns false when the folder already exists, and its result is ignored. If
            // the folder is still missing, createTempFile throws an IOException, which reaches
            // recordVideo's caller.
            storageDir.mkdirs();
            // 创建视频文件
            mediaFile = File.createTempFile(
                    "VID_" + timeStamp,  /* prefix */
                    ".mp4",         /* suffix */
                    storageDir      /* directory */
            );
            mCurrentVideoPath = mediaFile.getAbsolutePath();
            return mediaFile;
        } else {
            Toast.makeText(context, context.getString(R.string.please_check_sdcard),
                    Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    public String getVideoPath() {
        return mCurrentVideoPath;
    }

    public void playVideo(String videoPath) {
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        playIntent.setDataAndType(Uri.parse(videoPath),"video/mp4");
        context.startActivity(playIntent);
    }

}
