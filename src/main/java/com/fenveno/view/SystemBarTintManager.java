/*
 * Adds one hidden View, as tall as the system status bar, to the top of the window's decor view;
 * enabling it shows the view, and the tint setters then paint its background.
 */
package com.fenveno.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

//给透明状态栏着色：在窗口顶部放一个状态栏高度的视图
public class SystemBarTintManager {

    private final View statusBarView;
    private boolean statusBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Looks up the platform's status_bar_height dimension by name; when the lookup finds
        // nothing the height is 0 and the tint view takes no space.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        statusBarView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = android.view.Gravity.TOP;
        statusBarView.setLayoutParams(params);
        statusBarView.setVisibility(View.GONE);
        // Added after the existing children, so it draws above the decor's content along the top
        // edge.
        decor.addView(statusBarView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
        statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The navigation bar keeps the system's colour; only the status bar is tinted.
     */
    public void setNavigationBarTintEnabled(boolean enabled) {
    }

    public void setStatusBarTintResource(int res) {
        // Colours set while tinting is disabled are dropped, not remembered, so enable first and
        // then set the tint.
        if (statusBarTintEnabled) {
            statusBarView.setBackgroundResource(res);
        }
    }

    public void setStatusBarTintDrawable(Drawable drawable) {
        if (statusBarTintEnabled) {
            statusBarView.setBackground(drawable);
        }
    }
}
