/*
 * Both public entry points funnel into notice, which builds the confirm dialog on the main thread;
 * only showNoticeDialog wires confirm to download. download shows a non-cancelable progress
 * dialog, streams the file on a background thread through save, then posts back to dismiss the
 * dialog and either install the file or toast a failure. The one Handler on the main looper
 * carries every UI update from the worker thread.
 */
package com.fenveno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenveno.a313fm.R;
import com.fenveno.common.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the user about a newer version and, given its address, downloads the package to
 * Constant.APKFILEPATH with a progress dialog and hands it to the installer. The pages call it from
 * their bridge thread, so every dialog and toast is shown on the main thread.
 */
public class UpdateManager {

    private Context context;
    /**
     * Bound to the main looper, so runnables posted from the download or bridge thread touch views
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Setting's check: a versionCode above the installed one shows the notice, whose confirm only
     * closes it since the page passes no download address; otherwise, or when versionCode is not a
     * number, a toast says the app is up to date.
     */
    public void checkUpdate(String versionCode, final String version) {
        boolean newer;
        try {
            // trim tolerates padding such as " 12 "; a null or non-numeric string throws into the
            // catch, so "12" against an installed 11 shows the notice while "abc" toasts up to
            // date.
            newer = Integer.parseInt(versionCode.trim()) > Util.getVersionCode(context);
        } catch (RuntimeException e) {
            newer = false;
        }
        if (newer) {
            notice(version, null);
        } else {
            onMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.update_latest, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Index's daily check: confirm downloads downUrl and installs it. */
    public void showNoticeDialog(final String downUrl, String softName) {
        notice(softName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                download(downUrl);
            }
        });
    }

    /**
     * With a null onConfirm the positive button still appears and only dismisses the dialog, which
     * is how checkUpdate's notice behaves.
     */
    private void notice(final String name, final DialogInterface.OnClickListener onConfirm) {
        onMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.update_title)
                        .setMessage(context.getString(R.string.update_content, name))
                        .setPositiveButton(R.string.confirm, onConfirm)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Must run on the main thread: it builds and shows the progress dialog directly instead of
     * going through onMain; it is reached from the dialog's onClick.
     */
    private void download(final String downUrl) {
        final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.downloading)
                .setView(bar)
                .setCancelable(false)
                .show();
        final File file = new File(Constant.APKFILEPATH);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    // The result of mkdirs is ignored, so a folder that can't be made surfaces as
                    // a failure when the output stream opens.
                    file.getParentFile().mkdirs();
                    save(downUrl, file, bar);
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partial package so nothing half-written is left at the install
                    // path.
                    file.delete();
                }
                // Copied into a final local because the posted Runnable can only capture
                // effectively final values.
                final boolean ok = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (ok) {
                            install(file);
                        } else {
                            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /** Runs on the download thread; the bar is only touched on the main thread. */
    private void save(String downUrl, File file, final ProgressBar bar) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            // Any status other than 200 is thrown, which download turns into the download_failed
            // toast after deleting the file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no Content-Length; the bar then stays at 0 for the whole
            // download.
            final long length = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long read = 0;
                int shown = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                    final int percent = length > 0 ? (int) (read * 100 / length) : 0;
                    // Posts only when the whole percentage changes: with length 200000, one
                    // 8192-byte read gives 8192*100/200000 = 4, so there are at most about 100
                    // posts however many chunks arrive.
                    if (percent != shown) {
                        shown = percent;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bar.setProgress(percent);
                            }
                        });
                    }
                }
            }
        } finally {
            // Runs on success and on every failure, including the non-200 throw.
            conn.disconnect();
        }
    }

    private void install(File file) {
        // The authority must match a FileProvider declared for the app and the file must lie under
        // one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, "com.fenveno.a313fm.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed because
        // context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onMain(Runnable r) {
        // Runs at once when already on the main thread so the dialog appears synchronously;
        // otherwise it is queued to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
