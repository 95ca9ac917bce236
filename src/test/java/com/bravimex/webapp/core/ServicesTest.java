package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.webapp.bubbles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import billing.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void hidingTheSplashShowsTheBannerToAFreeUser(){
        WebAppActivity activity = AppTestSupport.startMain();
        RelativeLayout ads = activity.findViewById(R.id.ad_container);
        assertEquals(0, ads.getChildCount());

        AppTestSupport.bridge(activity).hideSplash();

        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void completedPurchaseThanksAndRemovesTheBanner() throws Exception {
        WebAppActivity activity = AppTestSupport.startMain();
        AppTestSupport.bridge(activity).hideSplash();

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

        AppTestSupport.<PurchaseManager>field(activity, "purchaseManager").completeCoinsPurchase(500);

        assertEquals("javascript:onApeCoinsPurchased(500)", AppTestSupport.lastUrl(activity));
    }

    @Test
    public void failedSignInShowsTheGamesButton(){
        WebAppActivity activity = AppTestSupport.startMain();
        WebAppInterface page = AppTestSupport.bridge(activity);

        page.setPlayGamesVisible(true);
        page.refreshPlayGames();

        assertTrue(AppTestSupport.logged("ScoresManager", "sign-in not available"));
        assertEquals("javascript:setPlayGamesButtonVisible(true)", AppTestSupport.lastUrl(activity));
    }
}
