/*
 * Turns images into JPEG data URIs for web content. A local file is decoded, stamped with the
 * current time and the stored display name, deleted, and encoded. A remote image is fetched from
 * its URL and encoded without a stamp. Both paths end in bitmapToBase64, which compresses at JPEG
 * quality 50 and recycles the bitmap it was given.
 */
package com.fenveno.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.fenveno.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Bitmap2Base64 {

    /**
     * Consumes the bitmap: it is recycled after compression, so callers must not draw or reuse it
     * afterwards.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        bitmap.recycle();
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    public static String getBase64(File rawImg,Context context){
        Bitmap bit = BitmapFactory.decodeFile(rawImg.getAbsolutePath(),new BitmapFactory.Options());
        // The source file is removed right after decoding, so the caller's file no longer exists
        // once this method returns.
        rawImg.delete();
        return "data:image/jpeg;base64,"+Bitmap2Base64.bitmapToBase64(addWatermarking(bit,context));
    }

    /**
     * When the image cannot be fetched or decoded, the address itself is returned.
     */
    public static String getBase64(String imgurl){
        Bitmap bitmap = getImgFromUrl(imgurl);
        if (bitmap == null) {
            return imgurl;
        }
        return "data:image/jpeg;base64,"+Bitmap2Base64.bitmapToBase64(bitmap);
    }
    /**
     * Returns null when opening or reading the URL throws an IOException, which is logged, or when
     * no drawable can be built from the stream.
     */
    public static Bitmap getImgFromUrl(String url){
        Drawable drawable = null;
        try {
            URL aURL = new URL(url);
            InputStream is = aURL.openStream();
            drawable = Drawable.createFromStream(is, "image.jpg");
            is.close();
        } catch (IOException e) {
            Log.d("test", e.getMessage());
        }
        if(drawable == null) {
            return null;
        } else {
            return ((BitmapDrawable)drawable).getBitmap();
        }
    }

    private static Bitmap addWatermarking(Bitmap bit, Context context){
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Two-line stamp: the current local time as yyyy-MM-dd HH:mm:ss, then the displayName
        // preference, which is empty when unset.
        String watermarkText = dateFormat.format(date)+"\n"+pref.getString("displayName", "");
        return Util.addWatermarking(bit,watermarkText);
}

}
