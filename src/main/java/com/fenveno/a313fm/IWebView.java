/*
 * Sets up the WebView with JavaScript, DOM storage and file-URL access turned on, and moves the
 * page one pixel down when a touch starts at the very top.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView every page runs in, with the settings the pages need.
 */
public class IWebView extends WebView {


    public IWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // At the top getScrollY() is 0, so the view moves to y = 1. A page already scrolled,
            // say to 200, is left where it is.
            if (getScrollY() <= 0) {
                scrollTo(0, 1);
            }
        }


        return super.onTouchEvent(event);
    }
}
