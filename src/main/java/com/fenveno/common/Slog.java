/*
 * Appends entries to one log file per day under LOGPATH, named yyyyMMdd.log, and creates the
 * folder when it is absent. Each entry is a header with the current Date and a level word,
 * followed by the text. Any failure is swallowed.
 */
package com.fenveno.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Slog {
    public static void logInfo(String msg) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            File storageDir = new File(Constant.LOGPATH);
            if (!storageDir.exists())
                storageDir.mkdirs();
            // Calls on the same local calendar day share one file, and the first call of a new day
            // starts a new file.
            String logPath = Constant.LOGPATH + "/" + sdf.format(new Date()) + ".log";

            StringBuilder strBuff = new StringBuilder();
            strBuff.append(new Date() + ": Info \r\n");
            File file = new File(logPath);
            // The stream opens in append mode, so each call adds its entry to the day's file.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, true));
            out.write(strBuff.toString());
            out.write(msg);
            out.flush();
            out.close();
        } catch (Exception e1) {

        }
    }

    /**
     * Writes only the exception's message, or the text null when it has none; no stack trace is
     * logged.
     */
    private static void write(Exception ex, OutputStreamWriter out) {
        try {
            out.write(String.valueOf(ex.getMessage()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void LogEx(Exception ex) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            File storageDir = new File(Constant.LOGPATH);
            if (!storageDir.exists())
                storageDir.mkdirs();

            String logPath = Constant.LOGPATH + "/" + sdf.format(new Date()) + ".log";

            final StringBuilder strBuff = new StringBuilder();
            strBuff.append(new Date() + ": Exception \r\n");

            File file = new File(logPath);
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, true));
            out.write(strBuff.toString());
            // The exception entry uses the same layout as logInfo, with Exception in place of
            // Info.
            write(ex, out);
            out.flush();
            out.close();

        } catch (Exception e1) {
        }
    }
}
