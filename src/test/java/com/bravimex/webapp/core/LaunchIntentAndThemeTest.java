/*
 * Starts the activity with different launch intents and stored theme colours. It checks what
 * becomes launch data or a pending link, and how the first-launch flag and launch count change
 * when the page hides the splash. It also checks which bar icon shade the stored colour produces.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import helpers.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntentAndThemeTest {

    private static WebAppActivity start(Intent intent){
        return AppTestSupport.start(intent).get();
    }

    private static Intent share(String subject, String text){
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextAndShortcutReachLaunchData(){
        // The shared text is trimmed, so "  a shared note " becomes "a shared note", and the null
        // subject is ignored.
        assertEquals("a shared note", start(share(null, "  a shared note ")).getLaunchData());

        // A MAIN intent with the "wac_shortcut_intent" extra passes that value through as launch
        // data, which the bridge also returns.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "level-2");
        assertEquals("level-2", AppTestSupport.bridge(start(shortcut)).getLaunchData());
    }

    @Test
    public void blankSharedTextKeepsTheSubject(){
        // Text made only of spaces falls back to the subject.
        assertEquals("Subject", start(share("Subject", "   ")).getLaunchData());
    }

    @Test
    public void linkReachesTheBridgeUntilCleared(){
        WebAppInterface page = AppTestSupport.bridge(
                start(new Intent(Intent.ACTION_VIEW, Uri.parse("bubbles://open/level/3"))));

        assertEquals("bubbles://open/level/3", page.getLaunchUri());
        page.clearPendingUri();
        assertEquals("", page.getLaunchUri());
    }

    @Test
    public void amkLinkAsksToRestoreAndRestoresNothing(){
        // An "amk" link asks the purchase manager to restore the last path segment. The link is
        // not kept as pending, and premium stays off.
        WebAppActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("bubbles://amk/KEY123")));

        assertTrue(AppTestSupport.logged("PurchaseManager", "restore KEY123"));
        assertEquals("", AppTestSupport.bridge(activity).getLaunchUri());
        assertFalse(activity.isPremium());
    }

    @Test
    public void firstHideSplashCountsTheFirstLaunchOnly(){
        // The Application object stays the same across both starts, so these settings show what
        // each start changed.
        AppSettings settings = ((WebAppApplication) RuntimeEnvironment.getApplication()).getSettings();
        assertTrue(settings.isFirstLaunch());

        // Hiding the splash is what marks the first launch as done.
        AppTestSupport.bridge(start(new Intent(Intent.ACTION_MAIN))).hideSplash();
        assertFalse(settings.isFirstLaunch());

        AppTestSupport.bridge(start(new Intent(Intent.ACTION_MAIN))).hideSplash();
        assertFalse(settings.isFirstLaunch());
        // Each start counts, so two starts give a launch_count of 2.
        assertEquals(2, RuntimeEnvironment.getApplication()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("launch_count", 0));
    }

    @Test
    public void themeColourSetsTheBarIcons(){
        assertTrue(lightBarsFor("#f0f0f0"));
        assertFalse(lightBarsFor("#202020"));
    }

    private static boolean lightBarsFor(String color){
        // commit writes the colour before the activity starts, so the activity reads it during
        // startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putString("app_theme", color).commit();
        Window window = start(new Intent(Intent.ACTION_MAIN)).getWindow();
        // Only the status bar appearance is read; the navigation bar is set the same way.
        return WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars();
    }
}
