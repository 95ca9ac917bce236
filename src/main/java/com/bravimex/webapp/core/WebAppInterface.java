/*
 * Connects the WebView page and WebAppActivity in both directions. The activity calls the plain
 * public methods, and callPage turns them into "javascript:" calls on the page. The page calls the
 * @JavascriptInterface methods, which mostly forward to the activity. Those methods run on a
 * WebView thread rather than the UI thread, so the ones that touch views are posted with
 * runOnUiThread. Picking an image runs pickImage, then launchImagePicker, then
 * handleActivityResult, which returns a data URL to the page's onImagePicked. After cleanup, page
 * calls are dropped and the ad and purchase calls do nothing.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import billing.PurchaseManager;
import helpers.BannerAds;
import helpers.InterstitialManager;

/* The JavaScript bridge, registered in the WebView as "Android" */
public class WebAppInterface {
    /**
     * Request code for the picker. handleActivityResult ignores every other code. The camera
     * permission uses the separate code 142.
     */
    private static final int PICK_IMAGE = 141;

    private final WebAppActivity activity;
    private final ArrayList<View> adViews;
    private final File cacheDir;
    /**
     * Not final, because clearPendingUri sets it to null; from then on getLaunchUri answers "".
     */
    private Uri launchUri;
    private InterstitialManager interstitialManager;
    private PurchaseManager purchaseManager;
    private BannerAds bannerAds;
    /**
     * Set only by cleanup and read only by callPage. It is never reset.
     */
    private boolean cleanedUp = false;

    public WebAppInterface(WebAppActivity activity, ArrayList<View> adViews, File cacheDir, Uri launchUri,
                           InterstitialManager interstitialManager, PurchaseManager purchaseManager,
                           BannerAds bannerAds){
        this.activity = activity;
        this.adViews = adViews;
        this.cacheDir = cacheDir;
        this.launchUri = launchUri;
        this.interstitialManager = interstitialManager;
        this.purchaseManager = purchaseManager;
        this.bannerAds = bannerAds;
    }

    /**
     * The Runnable in showInterstitial reads the field when it runs, not when it is posted, so it
     * uses whichever helper is set at that moment.
     */
    public void setNavigationHandlers(BannerAds bannerAds, InterstitialManager interstitialManager){
        this.bannerAds = bannerAds;
        this.interstitialManager = interstitialManager;
    }

    /* CALLS FROM THE ACTIVITY */
    public void launchImagePicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns silently on another request code, a cancelled pick or a missing URI, so the page
        // gets no onImagePicked call in those cases.
        if(requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;

        Uri image = data.getData();
        // The stream is closed by try-with-resources. Any failure while opening, reading or typing
        // the image ends in the catch, and the page then hears nothing.
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // Copies the whole image into memory in 8 KB chunks; the loop ends when read returns 0
            // or -1.
            while ((len = in.read(buf)) > 0){
                bytes.write(buf, 0, len);
            }

            String type = activity.getContentResolver().getType(image);
            // If the provider reports no MIME type, the data URL is labelled as PNG. For example,
            // bytes {1,2,3} with no type become "data:image/png;base64,AQID".
            if(type == null) type = "image/png";

            // NO_WRAP keeps the base64 text on one line, and the base64 alphabet has no quote
            // character, so the single-quoted JavaScript literal stays intact.
            activity.evaluateScript("onImagePicked('data:" + type + ";base64,"
                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) + "')");
        } catch (Exception e) {
            Log.d("WebAppInterface", "image not read: " + e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The bridge asks only for 142, which the activity handles itself.
    }

    public void onResumeAudio(){
        callPage("onResumeAudio()");
    }

    public void onPauseAudio(){
        callPage("onPauseAudio()");
    }

    public void onStartupHook(){
        callPage("onStartupHook()");
    }

    public void onShutdownHook(){
        callPage("onShutdownHook()");
    }

    public void cleanup(){
        cleanedUp = true;
        bannerAds = null;
        interstitialManager = null;
        purchaseManager = null;
    }

    /**
     * Every activity-to-page call goes through here, so the page sees calls such as
     * "javascript:onPause()" as loaded URLs. Nothing is sent after cleanup.
     */
    private void callPage(String call){
        if(!cleanedUp) activity.loadScript("javascript:" + call);
    }

    /* CALLS FROM THE PAGE */
    @JavascriptInterface
    public String getLaunchUri(){
        // Answers "" instead of null so the page always receives a string.
        return launchUri == null ? "" : launchUri.toString();
    }

    @JavascriptInterface
    public void clearPendingUri(){
        launchUri = null;
        activity.clearPendingUri();
    }

    @JavascriptInterface
    public void showInterstitial(){
        // The null check runs on the UI thread when the Runnable runs, so a cleanup between
        // posting and running makes this a no-op.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(interstitialManager != null) interstitialManager.show();
            }
        });
    }

    @JavascriptInterface
    public void buyCoins(int coins){
        // Runs directly on the bridge thread, not posted. After cleanup the manager is null and
        // the call is ignored.
        if(purchaseManager != null) purchaseManager.buyCoins(coins);
    }

    @JavascriptInterface
    public void pickImage(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The picker opens only when CAMERA is already granted. Otherwise the permission
                // is requested with code 142, and the activity opens the picker if the user grants
                // it.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED){
                    launchImagePicker();
                }else{
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA}, 142);
                }
            }
        });
    }

    @JavascriptInterface
    public void hideSplash(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.hideSplash();
            }
        });
    }

    @JavascriptInterface
    public void setSplashImage(String url){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setSplashImage(url);
            }
        });
    }

    @JavascriptInterface
    public void markPageLoaded(){
        // Unlike the posted calls, this and the forwards below reach the activity on the bridge's
        // own thread.
        activity.markPageLoaded();
    }

    @JavascriptInterface
    public void setPlayGamesVisible(boolean visible){
        activity.setPlayGamesVisible(visible);
    }

    @JavascriptInterface
    public void refreshPlayGames(){
        activity.refreshPlayGames();
    }

    @JavascriptInterface
    public void returnResult(String result){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The activity finishes with RESULT_OK and puts the text in EXTRA_TEXT of the
                // result intent.
                activity.returnResult(result);
            }
        });
    }

    @JavascriptInterface
    public void showPremiumUpgrade(){
        // The activity is told first, and a premium purchase starts only while a purchase manager
        // is still set.
        activity.showPremiumUpgrade();
        if(purchaseManager != null) purchaseManager.buyPremium();
    }

    @JavascriptInterface
    public boolean shouldShowPremiumButton(){
        return activity.shouldShowPremiumButton();
    }

    @JavascriptInterface
    public void requestAudioFocus(){
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void postScore(String leaderboardId, int score, String tag){
        activity.postScore(leaderboardId, score, tag);
    }

    @JavascriptInterface
    public void submitScore(String score){
        activity.submitScore(score);
    }

    @JavascriptInterface
    public void showScoreBoard(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showScoreBoard();
            }
        });
    }

    @JavascriptInterface
    public void reportAchievement(String achievementName, String displayName, String description){
        activity.reportAchievement(achievementName, displayName, description);
    }

    @JavascriptInterface
    public void incrementAchievement(String achievementName, int amount){
        activity.incrementAchievement(achievementName, amount);
    }

    @JavascriptInterface
    public void saveGameState(String state, String name, String newId){
        activity.saveGameState(state, name, newId);
    }

    @JavascriptInterface
    public void reportEvent(String category, String action, String label){
        activity.reportEvent(category, action, label);
    }

    @JavascriptInterface
    public void trackEvent(String category, String action, String label, boolean highPriority){
        activity.trackEvent(category, action, label, highPriority);
    }

    @JavascriptInterface
    public String getLaunchData(){
        return activity.getLaunchData();
    }

    @JavascriptInterface
    public String getPlatformName(){
        return activity.getPlatformName();
    }

    @JavascriptInterface
    public String getAppKey(){
        return activity.getAppKey();
    }

    @JavascriptInterface
    public boolean isPremium(){
        return activity.isPremium();
    }

    @JavascriptInterface
    public boolean isTvDevice(){
        return activity.isTvDevice();
    }

    @JavascriptInterface
    public boolean isDarkTheme(){
        return activity.isDarkTheme();
    }

    @JavascriptInterface
    public boolean isAdsSuppressed(){
        return activity.isAdsSuppressed();
    }

    @JavascriptInterface
    public boolean isNoAdsPeriod(){
        return activity.isNoAdsPeriod();
    }

    @JavascriptInterface
    public boolean isAudioFocused(){
        return activity.isAudioFocused();
    }

    @JavascriptInterface
    public boolean isResumed(){
        return activity.isActivityResumed();
    }

    @JavascriptInterface
    public boolean hasRenderProcessCrashed(){
        return activity.hasRenderProcessCrashed();
    }

    @JavascriptInterface
    public boolean isLegacyDevice(){
        return activity.isLegacyDevice();
    }

    @JavascriptInterface
    public boolean isCustomAdsEnabled(){
        return activity.isCustomAdsEnabled();
    }

    @JavascriptInterface
    public void hideOverlay(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.hideOverlay();
            }
        });
    }
}
