/*
 * Keeps an activity's content sized to the visible window area while the soft keyboard changes it,
 * by listening for global layout on the first child of android.R.id.content and resizing that
 * child. assistActivity must be called after the content view is set, because the constructor
 * takes child 0 at once.
 */
package com.fenveno.a313fm;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FixWindowSoftInputMode {
    private FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;
    private View mChildOfContent;

    public static void assistActivity(Activity activity){
        new FixWindowSoftInputMode(activity);
    }

    private FixWindowSoftInputMode(Activity activity) {
        FrameLayout content=(FrameLayout)activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent(){
        int usableHeightNow = computeUsableHeight();
        // Acts only when the visible height changes; usableHeightPrevious starts at 0, so the
        // first layout with a non-zero visible height resizes. If more than a quarter of the root
        // height is hidden, the child takes the visible height, otherwise the full root height.
        // With a root of 2000 and 1200 visible, 800 is hidden, which is over 500, so the height is
        // 1200; with 1900 visible, 100 is hidden, so the height is 2000.
        if (usableHeightNow != usableHeightPrevious){
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard/4)){
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            }else {
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }


    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
