package com.fenveno.common;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebView4Scroll extends WebView {


    public WebView4Scroll(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that starts at the very top first shifts the content one pixel, so a gesture
        // never begins at scroll position 0.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getScrollY() <= 0) {
                scrollTo(0, 1);
            }
        }


        return super.onTouchEvent(event);
    }
}
