// Stand-in for the LoadingDialog library, which no registry serves: a plain AlertDialog whose
// message shows the loading, success or failed text. Only the members the app calls. Like any
// dialog, it is made and used on the UI thread.
package com.xiasuhuei321.loadingdialog.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LoadingDialog {

    public enum Speed { SPEED_TWO }

    /** How long the success or failed text stays before the dialog closes. */
    private static final long RESULT_SHOWN_MS = 1000;

    private final AlertDialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String successText = "";
    private String failedText = "";

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public LoadingDialog(Context context) {
        dialog = new AlertDialog.Builder(context).setMessage("").create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public LoadingDialog setLoadingText(String text) {
        dialog.setMessage(text);
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    public LoadingDialog setFailedText(String text) {
        failedText = text;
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
        dialog.setCancelable(!intercept);
        return this;
    }

    public void show() {
        main.removeCallbacks(closer);
        dialog.show();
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
        dialog.dismiss();
    }

    private void finish(String text) {
        dialog.setMessage(text);
        main.removeCallbacks(closer);
        main.postDelayed(closer, RESULT_SHOWN_MS);
    }
}
