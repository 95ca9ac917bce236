/*
 * Starts the main activity fresh in each test, then fires one event through the page bridge or
 * through the PurchaseManager kept in the activity's purchaseManager field. It then reads what
 * followed: view visibility and children, the latest toast, logged lines or the last URL sent to
 * the page. One test adds a Resources shadow so that the activity reads an Amazon store build.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.webapp.bubbles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import billing.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /* An Amazon build whose AdMob ids are for Google Play alone */
    @Implements(Resources.class)
    public static class AmazonWithGooglePlayOnlyAdMob extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected String getString(int id){
            // Only store_type is forced to "3". Every other id goes through the @Direct reflector
            // to the framework's own code, because calling real.getString here would re-enter this
            // shadow and recurse forever.
            return id == R.string.store_type ? "3" : reflector(Settings.class, real).getString(id);
        }

        @Implementation
        protected boolean getBoolean(int id){
            return id == R.bool.admob_gplay_only || reflector(Settings.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Settings {
            @Direct String getString(int id);
            @Direct boolean getBoolean(int id);
        }
    }

    @Test
    public void hidingTheSplashShowsTheBannerToAFreeUser(){
        WebAppActivity activity = AppTestSupport.startMain();
        RelativeLayout ads = activity.findViewById(R.id.ad_container);
        // The container starts empty, so any child found after hideSplash must have been added
        // because the splash was hidden.
        assertEquals(0, ads.getChildCount());

        AppTestSupport.bridge(activity).hideSplash();

        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals(View.VISIBLE, ads.getVisibility());
        // BannerAds.showBanner clears the container and adds a single TextView reading "Ad", so
        // child 0 is that bar.
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(shadows = AmazonWithGooglePlayOnlyAdMob.class)
    public void amazonBuildLeavesOutAdMobIdsMeantForGooglePlay(){
        AppTestSupport.startMain();

        // Both expectations follow the constructor log formats of InterstitialManager and
        // BannerAds. With store 3 and admob_gplay_only true, the interstitial and banner ids must
        // arrive as "0", while the AdMob app id is still passed through.
        assertTrue(AppTestSupport.logged("InterstitialManager", "store 3, admob 0,"));
        assertTrue(AppTestSupport.logged("BannerAds", "store 3, admob app admob-app, banner 0"));
    }

    @Test
    public void completedPurchaseThanksAndRemovesTheBanner() throws Exception {
        WebAppActivity activity = AppTestSupport.startMain();
        // The banner is shown first so that the purchase can be seen removing it.
        AppTestSupport.bridge(activity).hideSplash();

        // completePurchase sets the manager's premium flag and calls its premium listener, so the
        // toast, banner and page asserts below test what the activity's listener does.
        AppTestSupport.<PurchaseManager>field(activity, "purchaseManager").completePurchase("premium_upgrade");

        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        RelativeLayout ads = activity.findViewById(R.id.ad_container);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", AppTestSupport.lastUrl(activity));
        assertTrue(activity.isPremium());
    }

    @Test
    public void boughtCoinsReachThePage() throws Exception {
        WebAppActivity activity = AppTestSupport.startMain();

        // completeCoinsPurchase does nothing when no coins listener is set, so this also proves
        // the activity registered one when it started.
        AppTestSupport.<PurchaseManager>field(activity, "purchaseManager").completeCoinsPurchase(500);

        assertEquals("javascript:onApeCoinsPurchased(500)", AppTestSupport.lastUrl(activity));
    }

    @Test
    public void failedSignInShowsTheGamesButton(){
        WebAppActivity activity = AppTestSupport.startMain();
        WebAppInterface page = AppTestSupport.bridge(activity);

        page.setPlayGamesVisible(true);
        page.refreshPlayGames();

        // ScoresManager.signIn writes this line just before reporting false to its listener, so
        // refreshPlayGames must have tried to sign in. The page is still told to show the games
        // button.
        assertTrue(AppTestSupport.logged("ScoresManager", "sign-in not available"));
        assertEquals("javascript:setPlayGamesButtonVisible(true)", AppTestSupport.lastUrl(activity));
    }
}
