/*
 * Builds the launch intent from system properties, with a link taking precedence over text and a
 * plain ACTION_MAIN used otherwise. It starts the activity and replays the page's load-time calls
 * through the bridge. Finally it prints the launch data, the splash and banner visibility, the
 * last URL sent to the page and the log lines from the service classes.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravimex.webapp.bubbles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/* Starts the app under Robolectric, its host, and prints what it did (the README's start command).
 * -Dlink=<uri> opens it with a link, -Dtext=<text> with shared text. The normal test run skips it. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if(System.getProperty("link") != null){
            // Uri.parse does not validate its input, so any -Dlink value is passed on unchanged as
            // the intent data.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        }else if(System.getProperty("text") != null){
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
        }

        WebAppActivity activity = AppTestSupport.start(intent).get();
        System.out.println("loaded:        " + AppTestSupport.lastUrl(activity));

        // the host runs no JavaScript: do what the start page does when it has loaded
        WebAppInterface page = AppTestSupport.bridge(activity);
        page.setPlayGamesVisible(true);
        page.hideSplash();
        page.markPageLoaded();
        page.refreshPlayGames();

        System.out.println("launch data:   " + page.getLaunchData());
        System.out.println("launch link:   " + page.getLaunchUri());
        System.out.println("platform:      " + page.getPlatformName());
        System.out.println("splash shows:  " + (activity.findViewById(R.id.rlSplashScreen).getVisibility() == View.VISIBLE));
        System.out.println("banner shows:  " + (activity.findViewById(R.id.ad_container).getVisibility() == View.VISIBLE));
        System.out.println("page told:     " + AppTestSupport.lastUrl(activity));

        List<String> standIns = Arrays.asList("Analytics", "EventTracker", "BannerAds",
                "InterstitialManager", "PurchaseManager", "ScoresManager");
        // ShadowLog holds every Log call made during the run. Only lines whose tag matches one of
        // the listed classes' TAG constants are printed, which drops framework noise.
        for(ShadowLog.LogItem item : ShadowLog.getLogs()){
            if(standIns.contains(item.tag)) System.out.println("stand-in " + item.tag + ": " + item.msg);
        }
    }
}
