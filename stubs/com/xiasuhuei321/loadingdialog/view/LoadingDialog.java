// Stand-in for the LoadingDialog library, which no registry serves: a plain AlertDialog whose
// message shows the loading, success or failed text. Only the members the app calls.
package com.xiasuhuei321.loadingdialog.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LoadingDialog {

    public enum Speed { SPEED_TWO }

    /** How long the success or failed text stays before the dialog closes. */
    private static final long RESULT_SHOWN_MS = 1000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String loadingText = "";
    private String successText = "";
    private String failedText = "";
    private boolean interceptBack = true;
    /** The text the dialog shows now: one of the three above. */
    private volatile String shownText = "";
    private volatile boolean wanted;
    private volatile boolean resultShown; // true once loadSuccess or loadFailed ran
    private AlertDialog dialog; // touched on the main thread only

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshOnMain();
        }
    };
    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    // Callers build and drive it from page bridges too (not the UI thread), so the Android
    // dialog is only made and changed on the main thread, from the fields below.
    public LoadingDialog(Context context) {
        this.context = context;
    }

    public LoadingDialog setLoadingText(String text) {
        loadingText = text == null ? "" : text;
        if (!resultShown) {
            shownText = loadingText;
            update();
        }
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text == null ? "" : text;
        return this;
    }

    public LoadingDialog setFailedText(String text) {
        failedText = text == null ? "" : text;
        return this;
    }

    /** There is no animation here: speed, colour and the anim switches change nothing. */
    public LoadingDialog setLoadSpeed(Speed speed) {
        return this;
    }

    public LoadingDialog setDrawColor(int color) {
        return this;
    }

    public LoadingDialog closeSuccessAnim() {
        return this;
    }

    public LoadingDialog closeFailedAnim() {
        return this;
    }

    /** true (the default): the back key does not close the dialog. */
    public LoadingDialog setInterceptBack(boolean intercept) {
        interceptBack = intercept;
        return this;
    }

    public void show() {
        main.removeCallbacks(closer);
        resultShown = false;
        shownText = loadingText;
        wanted = true;
        update();
    }

    /** Shows the success text, then closes. */
    public void loadSuccess() {
        finish(successText);
    }

    /** Shows the failed text, then closes. */
    public void loadFailed() {
        finish(failedText);
    }

    public void close() {
        main.removeCallbacks(closer);
        wanted = false;
        update();
    }

    private void finish(String text) {
        resultShown = true;
        shownText = text;
        update();
        main.removeCallbacks(closer);
        main.postDelayed(closer, RESULT_SHOWN_MS);
    }

    private void update() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshOnMain();
        } else {
            main.post(refresh);
        }
    }

    private void refreshOnMain() {
        if (!wanted) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context).setMessage(shownText).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setCancelable(!interceptBack);
        dialog.setMessage(shownText);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
