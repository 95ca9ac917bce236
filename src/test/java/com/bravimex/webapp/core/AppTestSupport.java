package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravimex.webapp.bubbles.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/* Starts the app as Android would and reads what it did to its WebView */
class AppTestSupport {

    static ActivityController<WebAppActivity> start(Intent intent){
        ActivityController<WebAppActivity> controller =
                Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    static void idle(long millis){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(WebAppActivity activity){
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    /* the object the page reaches as "Android" */
    static WebAppInterface bridge(WebAppActivity activity){
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static String lastUrl(WebAppActivity activity){
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
