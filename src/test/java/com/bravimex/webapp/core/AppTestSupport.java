/*
 * Starts WebAppActivity through Robolectric, as the system would, and runs the main looper long
 * enough for posted startup work. Gives access to the activity's current WebView, its "Android"
 * bridge object, every URL loaded into it, log lines and private fields. The other classes here
 * build their checks from these helpers.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravimex.webapp.bubbles.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/* Starts the app as Android would and reads what it did to its WebView */
class AppTestSupport {

    /* Every URL a WebView is asked to load, in order (robolectric.properties names it) */
    @Implements(WebView.class)
    public static class PageCalls extends ShadowWebView {
        /**
         * Kept in call order. Callers clear it to look only at calls made after a given point.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url){
            urls.add(url);
            // Calling super keeps ShadowWebView's own record, so lastUrl still works alongside
            // this list.
            super.loadUrl(url);
        }
    }

    static ActivityController<WebAppActivity> start(Intent intent){
        ActivityController<WebAppActivity> controller =
                Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        // Moves the paused main looper 100 ms forward so startup tasks posted with short delays
        // run before the caller looks.
        idle(100);
        return controller;
    }

    static WebAppActivity startMain(){
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    static void idle(long millis){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(WebAppActivity activity){
        // The WebView is the first child of wvHolder, so after a crash and reload this returns the
        // new WebView.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    /* the object the page reaches as "Android" */
    static WebAppInterface bridge(WebAppActivity activity){
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static String lastUrl(WebAppActivity activity){
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static List<String> pageCalls(WebAppActivity activity){
        // Returns the live list, so calls made later still show up in it.
        return ((PageCalls) Shadow.extract(webView(activity))).urls;
    }

    static boolean logged(String tag, String text){
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(WebAppActivity activity, String name) throws Exception {
        Field field = WebAppActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }
}
