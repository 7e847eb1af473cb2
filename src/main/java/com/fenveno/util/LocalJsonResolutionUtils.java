package com.fenveno.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenveno.common.Slog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

//读取assets中的json文件
public class LocalJsonResolutionUtils {

    /**
     * The saved language (ZH, EN or ZHT), else the system's.
     */
    public static String getCurrLang(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", Util.getsyslang(context));
    }

    /**
     * The text of an asset file, "" when it can't be read.
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            Slog.LogEx(e);
        }
        return builder.toString();
    }

    /**
     * A page's file in the current language: assets/<language>/<fileName>.
     */
    public static String getPageText(Context context, String fileName) {
        return getJson(context, getCurrLang(context) + "/" + fileName);
    }
}
