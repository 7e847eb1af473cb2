/*
 * A plain main method runs the single Robolectric test Run.start through JUnitCore, prints each
 * failure's stack trace and exits with status 0 on success or 1 otherwise. The test builds the
 * activity named by the intent startApp returns, searches its view tree for the first WebView, and
 * prints the class, the last loaded URL and the sorted bridge names.
 */
package com.fenveno.a313fm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric (its host here): Welcome with storage granted, then the screen
 * it opens, and prints that screen's class, page and bridges. Run through exec:exec (README, pom).
 */
public class Start {

    public static void main(String[] args) {
        // Set before JUnit starts, so Robolectric instruments the Android classes itself rather
        // than loading preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Intent next = AppTestSupport.startApp();
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // setup() runs the activity through its creation lifecycle, so its WebView exists and
            // has loaded its page before it is inspected.
            android.app.Activity screen = Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), next).setup().get();
            WebView page = findWebView(screen.getWindow().getDecorView());
            System.out.println("screen:  " + type.getName());
            System.out.println("page:    " + shadowOf(page).getLastLoadedUrl());
            // Read by reflection from the shadow's private javascriptInterfaces field; the TreeSet
            // prints the names in sorted order.
            java.util.Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(page), "javascriptInterfaces");
            System.out.println("bridges: " + new java.util.TreeSet<>(bridges.keySet()));
        }

        /**
         * Depth-first search that returns the first WebView in child order, or null when the tree
         * holds none.
         */
        private static WebView findWebView(android.view.View view) {
            if (view instanceof WebView) {
                return (WebView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    WebView found = findWebView(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
