/*
 * Opens the system camera once the camera and storage permissions are granted, and has it write
 * into a new JPEG file that is shared through a FileProvider URI. camera() creates that file first
 * and keeps its path. When the result for reqCode comes back, the caller reads the path with
 * getPhotoPath(). If the permissions are refused, the app's system settings page opens and a toast
 * is shown.
 */
package com.fenveno.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import java.util.List;

public class TakePhoto {

    private Context context;
    /**
     * Absolute path of the last file made by createImageFile. It is null until a file is made and
     * is not cleared when the capture is cancelled.
     */
    private String mCurrentPhotoPath;

    public TakePhoto(Context context) {
        this.context = context;
    }

    private File createImageFile() throws IOException {
        // The prefix is "JPEG_", then a 15-character yyyyMMdd_HHmmss stamp, then "_".
        // createTempFile adds generated characters before ".jpg", so two calls in the same second
        // still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile creates the empty file on disk right away, so the file exists even if the
        // user cancels the camera.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void camera(final Activity activity, final int reqCode) {
        AndPermission.with(activity)
                .permission(Manifest.permission.CAMERA
                        ,Manifest.permission.READ_EXTERNAL_STORAGE)
                //权限允许
                .onGranted(new Action() {
                    @Override
                    public void onAction(Object data) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // If no app can handle the capture intent, nothing is started and no file
                        // is made.
                        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A null file means createImageFile threw, and the camera is not
                            // launched.
                            if (photoFile != null) {
                                // The authority string has to match a FileProvider declared for
                                // this app whose paths cover this file, or getUriForFile throws.
                                Uri photoURI = FileProvider.getUriForFile(context,
                                        "com.fenveno.a313fm.fileprovider",
                                        photoFile);
                                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                // Each app that can answer the intent gets read and write access
                                // to the URI, so whichever camera handles it can write the photo.
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                activity.startActivityForResult(takePictureIntent, reqCode);
                            }
                        }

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

    public String getPhotoPath() {
        return mCurrentPhotoPath;
    }

}
