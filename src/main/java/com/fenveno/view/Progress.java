/*
 * Builds a plain Dialog in code, a vertically centred spinner with an optional caption, and
 * returns it unshown for the caller to show and dismiss.
 */
package com.fenveno.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

//加载中的对话框
public class Progress {

    /**
     * A spinner with msg below it. size "big" gives the large spinner, anything else the small one.
     */
    public static Dialog createLoadingDialog(Context context, String msg, String size) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context, null, "big".equals(size)
                ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleSmall));
        // A null or empty msg leaves out the TextView entirely, so only the spinner shows.
        if (msg != null && !msg.equals("")) {
            TextView text = new TextView(context);
            text.setText(msg);
            layout.addView(text);
        }
        Dialog dialog = new Dialog(context);
        // Back can dismiss it while loading is still going on.
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        return dialog;
    }
}
