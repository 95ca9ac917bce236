/*
 * Runs an HTML5 app inside a WebView and bridges it to the device's store, ads, scores, audio
 * focus, permissions and game controllers. onCreate detects TV mode, applies the theme, reads the
 * launch intent, builds analytics, billing and purchase objects and migrates saved files, then
 * finishInit creates the WebView and ad managers and loads the start page after 100 ms.
 * Native-to-page calls go through loadScript or evaluateScript as javascript: URLs or scripts, and
 * page-to-native calls go through the WebAppInterface registered as "Android". Key and joystick
 * events are turned into gamepadDown/gamepadUp page calls, with a GamepadState per device so
 * analog axes produce single press and release edges. The device lists are rebuilt on every
 * onResume. The string "0" serves throughout as the "not configured" value for IDs and flags.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.LibraryManager;
import com.bravimex.webapp.bubbles.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import billing.PurchaseManager;
import games.ScoresManager;
import helpers.AdHelper;
import helpers.Analytics;
import helpers.AppSettings;
import helpers.BannerAds;
import helpers.EventTracker;
import helpers.IntentParser;
import helpers.InterstitialManager;
import helpers.ThemeUtils;

public class WebAppActivity extends AppCompatActivity {
    private RelativeLayout adContainer;
    private WebAppApplication app;
    private Analytics analytics;
    private AppWebView webView;
    private WebAppInterface webAppBridge;
    /**
     * Set in onCreate when the launch link type is "amk"; it causes exactly one restorePurchase
     * call there and is cleared straight away.
     */
    private boolean amkRestore = false;
    /**
     * Either the bundled asset page or a server URL built in finishInit; loadStartUrl reloads it
     * after a render process crash as well.
     */
    private String startUrl;
    private String admobAppId, admobBannerId, admobInterstitialId;
    /**
     * Hex colour that onCreateOptionsMenu tests with ThemeUtils.isLightColor to choose a dark or a
     * white icon tint.
     */
    public String themeColor = "#333333";
    /**
     * Stays "0" unless finishInit finds store type "2" or "3"; passed to InterstitialManager in
     * setupAds.
     */
    private String colorTvId = "0";
    private EventTracker eventTracker;
    private PurchaseManager purchaseManager;
    /**
     * "0" until onCreate copies in the intent text or the shortcut extra; the page reads it
     * through getLaunchData.
     */
    private String launchData = "0";
    private LibraryManager billingLibrary;
    /**
     * Link from the launch intent, handed to the bridge when setupWebView builds it;
     * clearPendingUri sets this field to null.
     */
    private Uri launchUri;
    private ArrayList<MenuEntry> menuEntries;
    /**
     * These three collections are replaced together by refreshInputDevices, first during onResume;
     * dispatchKeyEvent and onGenericMotionEvent iterate them.
     */
    private ArrayList<Integer> gamepadDeviceIds;
    private ArrayList<Integer> keyboardDeviceIds;
    /**
     * Keyed by input device id; it holds an entry for every id in gamepadDeviceIds and for no
     * other id.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;
    private DisplayMetrics displayMetrics;
    private String facebookPlacementId;
    private AppSettings settings;
    /**
     * Set true whenever updateOrientation locks the screen to a landscape orientation.
     */
    private boolean forcedOrientation = false;
    private FrameLayout overlayHolder;
    /**
     * True from onCreate and onResume until onPause; isActivityResumed reports it.
     */
    private boolean resumed = false;
    /**
     * WebView permission request kept while the camera permission dialog (request code 142) is
     * open, so onRequestPermissionsResult can grant it.
     */
    private PermissionRequest pendingVideoRequest;
    /**
     * toggleToolbar does nothing while this is false.
     */
    boolean toolbarEnabled = false;
    private FrameLayout toolbarHolder;
    private InterstitialManager interstitialManager;
    private ScoresManager scoresManager;
    /**
     * Loaded from R.bool.i_fgm in onCreate; when true, isPremium returns true before any store is
     * asked.
     */
    boolean fgmEnabled = false;
    private String storeType;
    private String marketId;
    private String mobfoxId;

    private String deviceType = "none";
    /**
     * Density used by dpToPx; 240 is only a starting value until onCreate copies in the display's
     * densityDpi.
     */
    private float screenDensityDpi = 240;

    private File cacheDir;
    private String amazonId;
    private BannerAds bannerAds;
    private boolean isTv = false;
    /**
     * True when store type "2" is in its no-ads period; updateBanner then hides the banner
     * container.
     */
    private boolean noAdsPeriod = false;
    private boolean audioFocused = false;
    private String appTheme;
    private AudioManager audioManager;
    private String filesPath = null;
    /**
     * Only ever set to true, in onRenderProcessGone, so hasRenderProcessCrashed reports whether
     * any crash happened during this activity's life.
     */
    private boolean renderProcessCrashed = false;
    private AdHelper interstitialAds;
    /**
     * Audio counterpart of pendingVideoRequest, held while the request-code 143 dialog is open.
     */
    private PermissionRequest pendingAudioRequest;
    /**
     * Set in setupAds for store type "2" under kid-glove or no-ads rules; it stops mobfoxId from
     * being applied and is passed to BannerAds.
     */
    private boolean adsSuppressed = false;
    /**
     * Set by the page through setPlayGamesVisible; both updatePlayGamesButton and onResume send
     * nothing to the page unless it is true.
     */
    private boolean playGamesButtonVisible = false;
    /**
     * Together with playGamesButtonVisible, decides whether onResume calls the page's onResume().
     */
    private boolean pageLoaded = false;

    /**
     * Builds the interstitial and banner managers and then hands them to the bridge. For premium
     * users it returns at once, so bannerAds and interstitialManager stay null and
     * setNavigationHandlers is never called. finishInit must have filled in the ID fields,
     * interstitialAds and webAppBridge before this runs.
     */
    private void setupAds(){
        Log.d("Web App Core", "GOOSE UP ADS");
        if(isPremium()){
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }

        boolean admobGplayOnly = getResources().getBoolean(R.bool.admob_gplay_only);
        // Example: store type "2" with kid_glove_advertising true and gplay_no_ads_period false
        // gives adsSuppressed true and noAdsPeriod true, so updateBanner keeps the banner hidden.
        // Any other store type clears noAdsPeriod.
        if(settings.getStoreType().contentEquals("2")){
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

            if(getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsPeriod){
                adsSuppressed = true;
                noAdsPeriod = true;
            }
        }else{
            noAdsPeriod = false;
        }

        // The IDs are replaced with "0" before either manager is built, so store type "3" builds
        // with admob_gplay_only set pass "0" for both units.
        if(settings.getStoreType().contentEquals("3") && admobGplayOnly) {
            admobInterstitialId = "0";
            admobBannerId = "0";
        }

        // Built and initialised first; the optional amazonId and mobfoxId setters below are
        // applied only after init.
        interstitialManager = new InterstitialManager(this, settings.getStoreType(), admobInterstitialId,
                colorTvId, settings.getPublisherKey());
        interstitialManager.init();

        /* Non-Facebook interstitials */
        if(!isTv) {
            /* AMAZON INTERSTITIAL */
            if (!amazonId.contentEquals("0")) {
                // This same test appears four times. For store type "2" with disable_recent_apps
                // set to "Y", amazonId and mobfoxId are never applied to either manager.
                if(settings.getStoreType().contentEquals("2") &&
                        getString(R.string.disable_recent_apps).contentEquals("Y")){
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }else {
                    interstitialManager.setAmazonId(amazonId);
                }
            }

            // adsSuppressed gates only mobfoxId; amazonId above is not affected by it.
            if(!adsSuppressed) {
                /* MOBFOX INTERSTITIAL */
                if (!mobfoxId.contentEquals("0")) {
                    if(settings.getStoreType().contentEquals("2") &&
                            getString(R.string.disable_recent_apps).contentEquals("Y")){
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    }else{
                        interstitialManager.setMobfoxId(mobfoxId);
                    }
                }
            }
        }

        // Receives adsSuppressed and the AdHelper from finishInit, which is why finishInit creates
        // interstitialAds before it calls setupAds.
        bannerAds = new BannerAds(this,
                settings.getStoreType(), settings.getPublisherKey(), admobAppId, admobBannerId, adsSuppressed,
                interstitialAds);
        bannerAds.setAnalytics(analytics);

        if(!isTv) {
            /* AMAZON BANNER */
            if(!amazonId.contentEquals("0")){
                if(settings.getStoreType().contentEquals("2") &&
                        getString(R.string.disable_recent_apps).contentEquals("Y")){
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }else {
                    bannerAds.setAmazonId(amazonId);
                }
            }

            if(!adsSuppressed) {
                /* MOBFOX BANNER */
                if (!mobfoxId.contentEquals("0")) {
                    if(settings.getStoreType().contentEquals("2") &&
                            getString(R.string.disable_recent_apps).contentEquals("Y")){
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    }else {
                        bannerAds.setMobfoxId(mobfoxId);
                    }
                }
            }

            /* FACEBOOK BANNER */
            if (!facebookPlacementId.contentEquals("0")) {
                // The placement is not gated by adsSuppressed or disable_recent_apps; only TV mode
                // or a "0" value skips it.
                bannerAds.setFacebookPlacement(facebookPlacementId);
            }
        }

        // The bridge was constructed in setupWebView before these managers existed, so this call
        // is what actually gives it working ad handlers.
        webAppBridge.setNavigationHandlers(bannerAds, interstitialManager);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(){
        Log.d("WebAppCore", "gooseUpWebView");
        ArrayList<View> adViews = new ArrayList<>();

        adViews.add(adContainer);

        // finish setting up the webview
        FrameLayout holder = findViewById(R.id.wvHolder);

        // Create webview dynamically.
        webView = new AppWebView(this);
        // The holder is R.id.wvHolder from the content view, so setContentView must have run
        // before this.
        holder.addView(webView);

        // A transparent page needs a transparent background and a software layer; otherwise a
        // hardware layer is set at the end of this method.
        if(isTransparencyAllowed()){
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Receives the current interstitialManager, purchaseManager and bannerAds. On the first
        // call the two ad managers are still null because setupAds runs later; after a crash
        // rebuild they are the live objects.
        webAppBridge = new WebAppInterface(this, adViews, cacheDir,
                launchUri, interstitialManager, purchaseManager, bannerAds);
        // Page scripts reach the bridge as the global object Android.
        webView.addJavascriptInterface(webAppBridge, "Android");
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        // This local shadows the AppSettings field of the same name for the rest of the method.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // Pages loaded from file URLs, such as the bundled asset start page, may read other file
        // URLs and make requests to any origin.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page start audio or video without waiting for a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAppCacheEnabled(true);

        // In server mode cached copies are used whenever they exist, even stale ones, and the
        // network is used only on a cache miss.
        if(getString(R.string.run_from_server).contentEquals("1")){
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        if(!isTransparencyAllowed()) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Turns joystick axes into press and release edges, using 0.45 as the threshold in each
     * direction and latching the state in the device's GamepadState. At most one transition is
     * sent per event: after the first change it returns, and later axes are handled by later move
     * events. Example: X = -0.6 with leftPressed false sets leftPressed, sends gamepadDown('left',
     * id) and returns without reading Y; the next event with X = -0.6 and Y = 0.8 skips left and
     * sends 'down'. It returns false when the device is not a registered gamepad or no state
     * changed.
     */
    private boolean handleGamepadMotion(MotionEvent event, int deviceId){
        // Null until refreshInputDevices has run for the first time.
        if(gamepadStates == null) return false;

        for(int gamepadDeviceId : gamepadDeviceIds){
            if(gamepadDeviceId == event.getDeviceId()){
                // Any value from -0.45 to 0.45 counts as released, so a stick drifting back
                // towards centre sends gamepadUp once and then nothing more.
                if(event.getAxisValue(MotionEvent.AXIS_X) < -0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).leftPressed){
                        gamepadStates.get(gamepadDeviceId).leftPressed = true;
                        sendGamepadDown("left", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else{
                    if(gamepadStates.get(gamepadDeviceId).leftPressed) {
                        gamepadStates.get(gamepadDeviceId).leftPressed = false;
                        sendGamepadUp("left", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_X) > 0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).rightPressed){
                        gamepadStates.get(gamepadDeviceId).rightPressed = true;
                        sendGamepadDown("right", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).rightPressed) {
                        gamepadStates.get(gamepadDeviceId).rightPressed = false;
                        sendGamepadUp("right", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).upPressed){
                        gamepadStates.get(gamepadDeviceId).upPressed = true;
                        sendGamepadDown("up", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).upPressed) {
                        gamepadStates.get(gamepadDeviceId).upPressed = false;
                        sendGamepadUp("up", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).downPressed){
                        gamepadStates.get(gamepadDeviceId).downPressed = true;
                        sendGamepadDown("down", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).downPressed) {
                        gamepadStates.get(gamepadDeviceId).downPressed = false;
                        sendGamepadUp("down", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                // AXIS_Z and AXIS_RZ are read as the right stick's horizontal and vertical axes
                // and reported as rleft/rright/rup/rdown.
                if(event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).rightStickLeftPressed){
                        gamepadStates.get(gamepadDeviceId).rightStickLeftPressed = true;
                        sendGamepadDown("rleft", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else{
                    if(gamepadStates.get(gamepadDeviceId).rightStickLeftPressed) {
                        gamepadStates.get(gamepadDeviceId).rightStickLeftPressed = false;
                        sendGamepadUp("rleft", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).rightStickRightPressed){
                        gamepadStates.get(gamepadDeviceId).rightStickRightPressed = true;
                        sendGamepadDown("rright", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).rightStickRightPressed) {
                        gamepadStates.get(gamepadDeviceId).rightStickRightPressed = false;
                        sendGamepadUp("rright", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).rightStickUpPressed){
                        gamepadStates.get(gamepadDeviceId).rightStickUpPressed = true;
                        sendGamepadDown("rup", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).rightStickUpPressed) {
                        gamepadStates.get(gamepadDeviceId).rightStickUpPressed = false;
                        sendGamepadUp("rup", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f){
                    if(!gamepadStates.get(gamepadDeviceId).rightStickDownPressed){
                        gamepadStates.get(gamepadDeviceId).rightStickDownPressed = true;
                        sendGamepadDown("rdown", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).rightStickDownPressed) {
                        gamepadStates.get(gamepadDeviceId).rightStickDownPressed = false;
                        sendGamepadUp("rdown", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                // Either the left trigger or the brake axis holds "lt"; the trigger is released
                // only when both are at 0.45 or below.
                if((event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f)
                        || (event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f)){
                    if(!gamepadStates.get(gamepadDeviceId).leftTriggerPressed){
                        gamepadStates.get(gamepadDeviceId).leftTriggerPressed = true;
                        sendGamepadDown("lt", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).leftTriggerPressed) {
                        gamepadStates.get(gamepadDeviceId).leftTriggerPressed = false;
                        sendGamepadUp("lt", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }

                // Any of three axes holds "rt", so with gas at 0.9 and the trigger at 0 the button
                // stays pressed.
                if((event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f)
                        || (event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f)
                        || (event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f)){
                    if(!gamepadStates.get(gamepadDeviceId).rightTriggerPressed){
                        gamepadStates.get(gamepadDeviceId).rightTriggerPressed = true;
                        sendGamepadDown("rt", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }else {
                    if (gamepadStates.get(gamepadDeviceId).rightTriggerPressed) {
                        gamepadStates.get(gamepadDeviceId).rightTriggerPressed = false;
                        sendGamepadUp("rt", Integer.toString(gamepadDeviceId));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void loadStartUrl(){
        // Goes through loadScript, so a null or empty startUrl loads nothing.
        loadScript(startUrl);
    }

    /**
     * Locks the orientation the screen is in now, chosen from the display rotation and its current
     * pixel size. Example: ROTATION_90 at 1920x1080 locks LANDSCAPE and sets forcedOrientation;
     * the same rotation at 1080x1920 locks REVERSE_PORTRAIT. finishInit calls it only for free
     * builds that show banners.
     */
    private void updateOrientation(){
        Display display = getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int displayHeight = size.y;
        int displayWidth = size.x;

        switch (displayRotation) {
            case Surface.ROTATION_90:
                if (displayWidth > displayHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    forcedOrientation = true;
                }else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                // Here a square display counts as landscape because the test is >=, whereas the
                // other rotations use a strict >.
                if (displayWidth >= displayHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    forcedOrientation = true;
                }else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                if (displayWidth > displayHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    forcedOrientation = true;
                }else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                // ROTATION_0 and any other value land here; a square display gets LANDSCAPE.
                if (displayHeight > displayWidth) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    forcedOrientation = true;
                }
        }
    }

    /**
     * Maps d-pad and media keys from registered keypad devices (keyboardDeviceIds) to page button
     * names. It keeps no state, so every auto-repeat key-down sends another gamepadDown. Unmapped
     * keys return false so dispatchKeyEvent carries on.
     */
    private boolean handleGamepadKeyDown(int keyCode, int deviceId){
        String buttonId, device;
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                buttonId = "up";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                buttonId = "down";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                buttonId = "left";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                buttonId = "right";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                buttonId = "a";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                buttonId = "lb";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                buttonId = "rb";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                buttonId = "start";
                device = Integer.toString(deviceId);
                break;
            default:
                return false;
        }

        sendGamepadDown(buttonId, device);
        return true;
    }

    /**
     * Release counterpart of handleGamepadKeyDown with the same key-to-button table; it too keeps
     * no state.
     */
    private boolean handleGamepadKeyUp(int keyCode, int deviceId){
        String buttonId, device;
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                buttonId = "up";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                buttonId = "down";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                buttonId = "left";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                buttonId = "right";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                buttonId = "a";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                buttonId = "lb";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                buttonId = "rb";
                device = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                buttonId = "start";
                device = Integer.toString(deviceId);
                break;
            default:
                return false;
        }

        sendGamepadUp(buttonId, device);
        return true;
    }

    /**
     * Rescales a menu icon to a 24 dp square. Example: at 480 dpi dpToPx(24) is 72 px; a result of
     * 0 or less falls back to 24 px. The cast means the drawable must be a BitmapDrawable, or a
     * ClassCastException is thrown.
     */
    private Drawable scaleIcon(Drawable imgIcon){
        int iconSize = dpToPx(24);
        if(iconSize <= 0) iconSize = 24;

        Bitmap bitmap = ((BitmapDrawable)imgIcon).getBitmap();
        // Passing false for the filter gives nearest-neighbour scaling rather than bilinear.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Sends a press to the page's gamepadDown(button, device) via a javascript: URL. The values
     * sit inside single quotes unescaped; every caller here passes a fixed button name and a
     * numeric id.
     */
    private void sendGamepadDown(String button, String device){
        Log.d("Web App Core", "GAMEPAD DOWN: " + button);
        runOnUiThread(new Runnable() {
            public void run() {
                loadScript("javascript:gamepadDown('" + button + "','" + device + "')");
            }
        });
    }

    /**
     * Release counterpart of sendGamepadDown, calling the page's gamepadUp with the same quoting.
     */
    private void sendGamepadUp(String button, String device){
        runOnUiThread(new Runnable() {
            public void run() {
                loadScript("javascript:gamepadUp('" + button + "','" + device + "')");
            }
        });
    }

    private void prepareLayout(){
    }

    /**
     * Called from the PremiumListener set in onCreate, with the listener's type string as
     * productId. It thanks the user, removes banners and also tells the page to finalise premium,
     * then reports the purchase. premium_price must parse as a plain number such as "2.99", or
     * Double.parseDouble throws NumberFormatException.
     */
    private void onPurchaseComplete(String productId){
        Toast.makeText(WebAppActivity.this, "Thank you for your support!",
                Toast.LENGTH_LONG).show();
        removeBannerAds();

        eventTracker.trackPremiumPurchase(getString(R.string.premium_price));

        /* PREMIUM ANALYTICS */
        analytics.trackPurchase(getString(R.string.app_name) + " Premium Upgrade",
                productId, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Copies one file in 1 KB chunks, overwriting the destination because FileOutputStream
     * truncates it. A missing source or an unwritable destination throws IOException, which the
     * caller in onCreate catches per file.
     */
    public static void copyFile(File source,File destination) throws IOException {
        // AutoCloseable closes both streams before catch or finally block
        try (
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(destination);
        ) {
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            byte[] buf = new byte[1024];
            int len;
            // read to buffer
            while ((len = in.read(buf)) > 0){
                // write to output
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Rebuilds the gamepad and keypad lists from every current input device. Every GamepadState is
     * new, so any latched press is forgotten without a gamepadUp being sent. A gamepad must report
     * both gamepad and joystick sources; a keypad must report keyboard and d-pad sources and be a
     * non-alphabetic keyboard, as remote-style controllers are. One device may appear in both
     * lists.
     */
    private void refreshInputDevices(){
        gamepadDeviceIds = new ArrayList<Integer>();
        keyboardDeviceIds = new ArrayList<Integer>();
        gamepadStates = new TreeMap<Integer, GamepadState>();

        int[] deviceIds = InputDevice.getDeviceIds();
        for(int deviceId : deviceIds){
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has both gamepad buttons and control sticks.
            int gamepadSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
            // Requiring every bit of the mask means a d-pad-only device with no joystick source
            // does not count as a gamepad.
            boolean isGamepad = (sources & gamepadSources) == gamepadSources;

            if(isGamepad){
                gamepadDeviceIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            int keyboardSources = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
            boolean hasKeyboard = ((sources & keyboardSources) == keyboardSources)
                    && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

            if(hasKeyboard){
                keyboardDeviceIds.add(deviceId);
            }
        }
    }

    /**
     * Tears the WebView down in stages and then ends the whole process with System.exit(0). It is
     * reached 400 ms after onDestroy. Whenever webView is non-null the process exits, even if the
     * holder view could not be found.
     */
    private void destroyWebView(){
        if(webView != null){
            FrameLayout holder = findViewById(R.id.wvHolder);
            if(holder != null){
                // The bridge reference is cleared before the view goes away, so lifecycle methods
                // that check webAppBridge for null stop calling into it.
                webAppBridge = null;
                holder.removeView(webView);
                Log.d("WebAppCore", "destroy webview");
                // Loading about:blank first stops the page's scripts and media before the
                // JavaScript interface is removed and the view is destroyed.
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.onPause();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                webView.destroy();
                webView = null;
                holder.removeAllViews();
            }else{
                Log.d("WebAppCore", "null holder");
            }
            System.exit(0);
        }
    }

    /**
     * Second stage of start-up, called at the end of onCreate after setContentView, because it
     * looks up views. The order is: read ad and store IDs, create ScoresManager, choose the ad
     * container, build the WebView, pick the start URL, lock the orientation, create AdHelper, set
     * up ads, get AudioManager, then post the first page load.
     */
    private void finishInit(String path, String theme) {
        Log.d("WAC", "FINISH INIT");

        storeType = settings.getStoreType();
        marketId = getString(R.string.ape_market_id);
        admobAppId = getString(R.string.admob_app);
        admobBannerId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);
        facebookPlacementId = getString(R.string.facebook_banner_placement_new);
        mobfoxId = getString(R.string.mobfox_id);
        amazonId = getString(R.string.amazon_id);

        // "0" means no such ID; store types "2" and "3" each read their own resource.
        colorTvId = "0";
        if(settings.getStoreType().contentEquals("2")){
            colorTvId = getString(R.string.colortv_gplay);
        }

        if(settings.getStoreType().contentEquals("3")){
            colorTvId = getString(R.string.colortv_amazon);
        }

        // A scores ID of "0" leaves scoresManager null, which turns every score, achievement and
        // sign-in method here into a no-op.
        if(!getString(R.string.ape_apps_scores_id).contentEquals("0")){
            scoresManager = new ScoresManager(this, settings.getStoreType(), settings.getAppKey(),
                    getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), isTvDevice());
            scoresManager.setListener(scoresListener);
        }

        // Always the app's files directory path from onCreate; it reaches the bridge through
        // setupWebView.
        this.cacheDir = new File(path);
        // Preliminary value; setupAds may change it for store type "2".
        noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // The banner slot is either the upper or the lower container, chosen by
        // R.bool.banner_ad_on_top; adContainer must be set before setupWebView because the bridge
        // receives it.
        adContainer = findViewById(
                (getResources().getBoolean(R.bool.banner_ad_on_top)) ?
                        R.id.ad_container_upper : R.id.ad_container);

        // With a transparent window the root lays out inside the system bars but still draws into
        // its padding.
        if(isTransparencyAllowed()){
            ConstraintLayout root = findViewById(R.id.base_layout_view);

            root.setFitsSystemWindows(true);
            root.setClipToPadding(false);
        }

        prepareLayout();
        setupWebView();

        startUrl = "file:///android_asset/html5/index.html";

        // Server mode builds the start URL from the lower-cased app name with spaces turned into
        // hyphens, then a TV flag and the store type. Example: "My Game" on a TV with store type
        // "2" gives a path of my-game/androidhost/1/2/.
        if(getString(R.string.run_from_server).contentEquals("1")){
            String tvMode = "0";
            if(isTv)    tvMode = "1";

            startUrl = "https://www.apewebapps.com/" +
                    getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" +
                    tvMode + "/" + settings.getStoreType() + "/";
        }

        // Orientation is locked only when banners can appear, that is for a free build with
        // disable_banners exactly "N".
        if(!isPremium() && getString(R.string.disable_banners).contentEquals("N")){
            updateOrientation();
        }

        // Created before setupAds because BannerAds is constructed with it.
        interstitialAds = new AdHelper(this);

        setupAds();

        // Until this assignment requestAudioFocus and abandonAudioFocus return without doing
        // anything.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // The Handler binds to the main looper because it is built on the UI thread, so the first
        // page load runs after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadStartUrl();
            }
        }, 100);
    }

    /**
     * Handles key-down from registered gamepads. Face, shoulder, stick-click, select and start
     * buttons send gamepadDown on every key-down, repeats included. D-pad keys share the
     * GamepadState flags with the analog stick, so a repeat, or a d-pad press while the stick
     * already holds that direction, sends nothing but still returns true and consumes the event.
     * Example: leftPressed already true from the stick, then DPAD_LEFT sends nothing and returns
     * true.
     */
    private boolean handleGamepadPressed(int keyCode, int deviceId){
        String buttonId = "unknown", gamepadId = "unknown";

        switch(keyCode){
            case KeyEvent.KEYCODE_BUTTON_B:
                buttonId = "b";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                buttonId = "x";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                buttonId = "y";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                buttonId = "a";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                buttonId = "select";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                buttonId = "start";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                buttonId = "ls";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                buttonId = "rs";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                buttonId = "lb";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                buttonId = "rb";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // gamepadStates has an entry here because deviceId came from gamepadDeviceIds,
                // which refreshInputDevices fills in step with the map.
                if(!gamepadStates.get(deviceId).leftPressed){
                    gamepadStates.get(deviceId).leftPressed = true;
                    sendGamepadDown("left", Integer.toString(deviceId));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(!gamepadStates.get(deviceId).rightPressed){
                    gamepadStates.get(deviceId).rightPressed = true;
                    sendGamepadDown("right", Integer.toString(deviceId));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(!gamepadStates.get(deviceId).upPressed){
                    gamepadStates.get(deviceId).upPressed = true;
                    sendGamepadDown("up", Integer.toString(deviceId));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(!gamepadStates.get(deviceId).downPressed){
                    gamepadStates.get(deviceId).downPressed = true;
                    sendGamepadDown("down", Integer.toString(deviceId));
                }
                return true;
            default:
                return false;
        }

        sendGamepadDown(buttonId, gamepadId);

        return true;
    }

    /**
     * Release counterpart of handleGamepadPressed. Buttons always send gamepadUp, while d-pad keys
     * send it only if the flag was set, so a d-pad release also cancels a direction the stick had
     * latched.
     */
    private boolean handleGamepadReleased(int keyCode, int deviceId){
        String buttonId = "unknown", gamepadId = "unknown";

        switch(keyCode){
            case KeyEvent.KEYCODE_BUTTON_B:
                buttonId = "b";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                buttonId = "x";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                buttonId = "y";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                buttonId = "a";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                buttonId = "select";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                buttonId = "start";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                buttonId = "ls";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                buttonId = "rs";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                buttonId = "lb";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                buttonId = "rb";
                gamepadId = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(gamepadStates.get(deviceId).leftPressed){
                    sendGamepadUp("left", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).leftPressed = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(gamepadStates.get(deviceId).rightPressed){
                    sendGamepadUp("right", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).rightPressed = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(gamepadStates.get(deviceId).upPressed){
                    sendGamepadUp("up", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).upPressed = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(gamepadStates.get(deviceId).downPressed){
                    sendGamepadUp("down", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).downPressed = false;
                }
                return true;
            default:
                return false;
        }

        sendGamepadUp(buttonId, gamepadId);

        return true;
    }

    public Analytics getAnalytics(){
        return analytics;
    }

    public WebAppInterface getWebAppBridge(){
        return webAppBridge;
    }

    /**
     * Events are sent only in bundled-asset mode; in server mode, or while analytics is null, the
     * call does nothing.
     */
    public void trackEvent(String category, String action, String label, boolean highPriority){
        if(getString(R.string.run_from_server).contentEquals("0")) {
            if (analytics != null)
                analytics.trackEvent(category, action, label, highPriority);
        }
    }

    /**
     * Read from resources on every call; several methods branch on it, so it has to stay constant
     * for the app's lifetime.
     */
    public boolean isTransparencyAllowed(){
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    /**
     * WebView subclass that always presents itself as a text editor and leaves joystick movement
     * to the activity.
     */
    public class AppWebView extends WebView {

        public AppWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true lets the input method framework treat the view as an editor, so a
            // soft keyboard can attach to page inputs.
            Log.d("Web App Core", "TEXT EDITOR CHECK");

            return true;
        }

        // Joystick movement is handled by the activity, not the WebView
        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Returning false leaves the event unhandled by the view hierarchy, so it reaches the
            // activity's onGenericMotionEvent and then handleGamepadMotion.
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)
                    && event.getAction() == MotionEvent.ACTION_MOVE)
                return false;

            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Latched held/not-held state for one device, read and written by both the analog and the
     * d-pad handlers so each direction sends a single down and a single up.
     */
    private class GamepadState{
        public boolean upPressed = false;
        public boolean downPressed = false;
        public boolean leftPressed = false;
        public boolean rightPressed = false;
        public boolean rightStickUpPressed = false;
        public boolean rightStickDownPressed = false;
        public boolean rightStickLeftPressed = false;
        public boolean rightStickRightPressed = false;
        public boolean leftTriggerPressed = false;
        public boolean rightTriggerPressed = false;
    }

    /**
     * One options-menu item; textOnly items are added without an icon and without the
     * show-as-action flag.
     */
    private class MenuEntry{
        public String title;
        public int iconRes;
        public boolean textOnly;
    }

    /**
     * True if any source grants premium, tested in this order: the i_fgm flag, demo_mode "Y", the
     * purchase manager, then the billing library. Before onCreate creates the managers only the
     * first two checks can pass.
     */
    public boolean isPremium(){
        if(fgmEnabled) return true;

        if(getString(R.string.demo_mode).contentEquals("Y")) return true;

        if(purchaseManager != null  && purchaseManager.isPremium()){
            if(purchaseManager == null) Log.d("getIsPremium", "YEAH ITS NULL");
            return true;
        }

        if(billingLibrary != null && billingLibrary.isPremium()) return true;
        return false;
    }

    /* EXPOSED LIBRARY METHODS */
    public boolean isTvDevice(){
        return isTv;
    }

    /**
     * Sends page console output to the log and turns WebView capture requests into runtime
     * permission requests.
     */
    private class AppChromeClient extends WebChromeClient
    {
        public boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            // Returning true marks the message as handled, so the WebView does not log it a second
            // time.
            Log.d("Web App Core", cmsg.message() + " -- From line "
                    + cmsg.lineNumber() + " of "
                    + cmsg.sourceId() );

            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        public void onPermissionRequest(final PermissionRequest request){
            // Below Android M there are no runtime permission dialogs, so both capture resources
            // are granted at once.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                request.grant(new String[]{
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE
                });

                return;
            }else {
                // The loop returns at the first capture resource it finds, so a request for both
                // camera and microphone opens only the camera dialog (142); granting it then
                // grants every resource the request asked for, audio included. A request with
                // neither resource falls through to the grant below.
                String[] permissions = request.getResources();

                for (String permission : permissions) {
                    switch(permission){
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            // Kept so the 142 result can grant this exact request later.
                            pendingVideoRequest = request;

                            WebAppActivity.this.requestPermissions(new String[] {
                                    Manifest.permission.CAMERA}, 142);
                            return;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            pendingAudioRequest = request;

                            WebAppActivity.this.requestPermissions(new String[] {
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.MODIFY_AUDIO_SETTINGS},
                                    143);
                            return;
                    }
                }

                request.grant(new String[]{
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE
                });

                return;
            }
        }
    }

    public boolean isAdsSuppressed(){
        return adsSuppressed;
    }

    public boolean isAudioFocused(){
        return audioFocused;
    }

    public boolean isCustomAdsEnabled(){
        return false;
    }

    public boolean isNoAdsPeriod(){
        return noAdsPeriod;
    }

    /**
     * TV is always dark. Otherwise R.bool.dark_theme decides, unless sys_def_theme is set on
     * Android Q or later, where night mode YES gives dark and NO or UNDEFINED gives light.
     * applyTheme and the billing library both depend on the result.
     */
    public boolean isDarkTheme(){
        if(isTv) return true;

        boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);

        if (getResources().getBoolean(R.bool.sys_def_theme)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    darkTheme = true;
                    break;
                default:
                    darkTheme = false;
                    break;
            }
        }
        return darkTheme;
    }

    public boolean isLegacyDevice(){
        return false;
    }

    public String getAppKey(){
        return settings.getAppKey();
    }

    public boolean hasRenderProcessCrashed(){
        return renderProcessCrashed;
    }

    public boolean isActivityResumed(){
        return resumed;
    }

    public String getLaunchData(){
        return launchData;
    }

    public String getPlatformName(){
        return settings.getPlatformName();
    }

    public void onAdEvent(String category, String action, String label, boolean isBlocking) {
    }

    public void onBannerEvent(String adId, String category, String action, String label,
                              boolean immediateSend) {
    }

    public void onInterstitialEvent(String adId, String category, boolean immediateSend) {
    }

    /**
     * Only this activity's field is cleared; the bridge was constructed with the link in
     * setupWebView.
     */
    public void clearPendingUri(){
        launchUri = null;
    }

    /**
     * Hides the banner slot and calls the page's finalizePremiumAndRemoveBannerAds; adContainer
     * must already be set, so this needs finishInit to have run.
     */
    public void removeBannerAds(){
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        loadScript("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    /**
     * Hides the splash on every call. Only the first call runs the launch hooks (onLaunch,
     * onFirstLaunch, onFreeLaunch, then updateBanner), because splashPending starts true and is
     * cleared at the end. TV devices skip the launch and first-launch hooks, and premium users
     * skip the free-launch hook.
     */
    public void hideSplash(){
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);
        if(splashPending){
            if(!isTv)   settings.onLaunch(this);
            if(!isTv && settings.isFirstLaunch()){
                settings.onFirstLaunch(this);
            }
            if(!isPremium()) settings.onFreeLaunch(this);
            updateBanner();
        }
        splashPending = false;
    }

    public void setPlayGamesVisible(boolean newVisibility){
        playGamesButtonVisible = newVisibility;
    }

    public void hideOverlay(){
        if(overlayHolder != null)
            overlayHolder.setVisibility(View.GONE);
    }

    public void markPageLoaded(){
        pageLoaded = true;
    }

    /**
     * Results go to the bridge first, to ScoresManager only for request code 114, and to the
     * purchase manager for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(webAppBridge != null) {
            webAppBridge.handleActivityResult(requestCode, resultCode, data);
        }

        if(requestCode == 114){
            if(scoresManager != null)
                scoresManager.onActivityResult(requestCode, resultCode, data);
        }
        purchaseManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Start-up sequence. isTv must be known before applyTheme, because applyTheme consults
     * isTvDevice and isDarkTheme. The theme is applied before super.onCreate and setContentView.
     * After parsing the intent and building settings, analytics, billing, the event tracker and
     * the purchase manager, it migrates any old files folder and hands over to finishInit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("WebAppCore", "Creating Activity");

        // Marked resumed already, before onResume runs.
        resumed = true;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTv = true;
        }

        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        applyTheme(prefs);

        super.onCreate(savedInstanceState);

        // An "amk" link triggers a purchase restore further down; any other link becomes
        // launchUri.
        IntentParser.Result details = IntentParser.parse(this, getIntent());
        if(details.hasLink) {
            if (details.linkType.contentEquals("amk")) {
                amkRestore = true;
            } else {
                launchUri = details.linkUri;
            }
        }

        if(details.hasText){
            launchData = details.text;
            // The longer trimmed text wins. Example: text "hi" with extraText " hello world "
            // gives launchData "hello world". When hasText is set, extraText must not be null.
            if(details.extraText.trim().length() > launchData.trim().length()){
                launchData = details.extraText.trim();
            }
        }

        // A wac_shortcut_intent extra overrides any text taken from the intent above.
        if(getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("wac_shortcut_intent")) {
                launchData = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        // The application class must be WebAppApplication, or this cast throws ClassCastException.
        app = (WebAppApplication)getApplication();
        settings = app.getSettings();

        analytics = app.getAnalytics();

        billingLibrary = new LibraryManager(this,
                settings.getProductKey(), settings.getPublisherKey(), settings.getProductName(), isTvDevice(),
                isDarkTheme());

        // Defaults to "phone"; TV becomes "tv", or "firetv" for store type "3"; other devices
        // become "tablet" at 600 dp or more. widthPixels follows the current orientation, so a
        // phone started in landscape, such as 2400 px at density 2.75 (about 872 dp), counts as a
        // tablet.
        deviceType ="phone";

        displayMetrics = getResources().getDisplayMetrics();
        screenDensityDpi = displayMetrics.densityDpi;

        if(isTv){
            deviceType = "tv";

            if(settings.getStoreType().contentEquals("3")) deviceType = "firetv";
        }

        else{
            float widthDp = displayMetrics.widthPixels/displayMetrics.density;

            if(widthDp >= 600) deviceType = "tablet";
        }

        eventTracker = new EventTracker(this,
                getString(R.string.ape_market_id), settings.getStoreType(),
                isTv, deviceType);

        // Tracking IDs are set and the opening screen reported only in bundled-asset mode,
        // matching the guard in trackEvent.
        if(getString(R.string.run_from_server).contentEquals("0")){
            analytics.setTrackingId(settings.getAnalyticsId());

            eventTracker.setAppKey(settings.getAppKey());

            if(isTv){
                analytics.trackEvent("TV App", "Opened",
                        getString(R.string.app_name), true);

                if(settings.getStoreType().contentEquals("3"))
                    analytics.trackScreen("Web App Core v" +
                            getString(R.string.web_app_core) + " for Fire TV", true);
                else
                    analytics.trackScreen("Web App Core v" +
                            getString(R.string.web_app_core) + " for Android TV", true);
            }
            else
                analytics.trackScreen("Web App Core v" +
                        getString(R.string.web_app_core) + " for Android", true);

            if(!getString(R.string.supplemental_analytics_id).contentEquals("0"))
                analytics.addTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }

        // Every findViewById in finishInit and later methods depends on this layout being in
        // place.
        setContentView(R.layout.new_layout);

        if(getResources().getBoolean(R.bool.keep_screen_on))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fgmEnabled = getResources().getBoolean(R.bool.i_fgm);

        storeType = settings.getStoreType();
        marketId = getString(R.string.ape_market_id);

        String paypalId = getString(R.string.paypal_id);
        String googlePlaySubId = getString(R.string.gplay_sub_id);
        String googlePlayPremium = getString(R.string.gplay_premium_sku);
        String amazonPremiumSku = getString(R.string.amazon_premium_sku);

        menuEntries = new ArrayList<MenuEntry>();

        // Both listeners are attached before start() so no premium or coin result can be missed.
        purchaseManager = new PurchaseManager(this, storeType, paypalId, googlePlaySubId, googlePlayPremium,
                amazonPremiumSku);
        purchaseManager.setPremiumListener(new PurchaseManager.PremiumListener() {
            @Override
            public void onPremiumPurchased(final String type) {
                onPurchaseComplete(type);
            }
        });

        purchaseManager.setCoinsListener(new PurchaseManager.CoinsListener() {
            @Override
            public void onCoinsPurchased(final int coins) {
                // runOnUiThread makes sure the WebView is driven from the UI thread whichever
                // thread the coin callback arrives on.
                WebAppActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadScript("javascript:onApeCoinsPurchased(" + coins + ")");
                    }
                });
            }
        });

        // Maps each store SKU to the number of coins passed to onApeCoinsPurchased.
        purchaseManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_100_sku), 100);
        purchaseManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_500_sku), 500);
        purchaseManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
        purchaseManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
        purchaseManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_5000_sku), 5000);

        purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_100_sku), 100);
        purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_500_sku), 500);
        purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_1000_sku), 1000);
        purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_2000_sku), 2000);
        purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_5000_sku), 5000);

        purchaseManager.start();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // linkValue from the "amk" link is sent along with the market ID and app name to restore
        // the purchase.
        if(amkRestore) {
            amkRestore = false;
            purchaseManager.restorePurchase(details.linkValue, marketId,
                    getString(R.string.app_name));
        }

        // Migration runs once: if has_init_folder is set and the recorded folder differs from the
        // current files directory, each top-level entry except "cache" and "audio" is copied in.
        // The flag is then cleared even when the paths were equal. A failed copy is logged and the
        // loop moves on to the next entry.
        SharedPreferences.Editor spe = prefs.edit();
        String lockedPath;
        lockedPath = getFilesDir().getAbsolutePath();

        filesPath = lockedPath;

        boolean hasFolder = prefs.getBoolean("has_init_folder", false);
        String initPath = prefs.getString("init_folder_path", "0");

        if(hasFolder) {
            if(!initPath.contentEquals(lockedPath)){
                File dir = new File (initPath);
                File[] oldDir= dir.listFiles();

                if(oldDir != null) {
                    for (int i = 0; i < oldDir.length; i++) {
                        File src = oldDir[i];
                        String file = src.getName();

                        if( file.contentEquals("cache")
                                || file.contentEquals("audio")){
                            continue;
                        }

                        File dst = new File(lockedPath + "/" + src.getName());
                        Log.d("MIGRATE FILE", "Source: " + src.getAbsolutePath());
                        Log.d("\"MIGRATE FILE", "Dest: " + dst.getAbsolutePath());
                        try {
                            copyFile(src, dst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            spe.putBoolean("has_init_folder", false);
            spe.apply();
        }

        finishInit(lockedPath, appTheme);
    }

    /**
     * Adds one item per MenuEntry. Non-text items get a 24 dp icon tinted translucent black on a
     * light themeColor and white otherwise, and are shown in the action bar when there is room. A
     * null list shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(menuEntries == null) return false;

        for (MenuEntry menuEntry : menuEntries) {
            MenuItem item = menu.add(menuEntry.title);

            if(menuEntry.textOnly)  continue;

            Drawable imgAction = ContextCompat.getDrawable(this, menuEntry.iconRes);

            imgAction = scaleIcon(imgAction);
            imgAction.setTint(Color.parseColor(ThemeUtils.isLightColor(themeColor) ?
                    "#99000000" : "#ffffff"));

            item.setIcon(imgAction);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    /**
     * Handles keys in a fixed order. While the toolbar is shown, only back or B is intercepted, to
     * close it. Back always goes to the page, so the activity is never finished by back here.
     * Key-downs try registered gamepads, then registered keypads, then refresh the device list if
     * needed, then the menu key. Key-ups try releases. Anything left over re-focuses the page
     * frame and falls back to default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(toolbarHolder != null && toolbarHolder.getVisibility() == View.VISIBLE){
            if(event.getKeyCode() != KeyEvent.KEYCODE_BACK
                    && event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_B)
                return super.dispatchKeyEvent(event);

            toolbarHolder.setVisibility(View.GONE);
            return true;
        }

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // Back key-up is swallowed so interfaceBackPress runs once per press, on key-down;
            // auto-repeat key-downs each call it again.
            if(event.getAction() == KeyEvent.ACTION_UP) return true;

            Log.d("Web App Core", "BACK PRESS");
            loadScript("javascript:interfaceBackPress()");
            Log.d("Web App Core", "BACK PRESS RETURN TRUE");
            return true;
        }

        if(event.getAction() == KeyEvent.ACTION_DOWN){
            for(int deviceId : gamepadDeviceIds){
                if(deviceId == event.getDeviceId()
                        && handleGamepadPressed(event.getKeyCode(), deviceId))
                    return true;
            }

            boolean keyboardFound = false;
            for(int deviceId : keyboardDeviceIds){
                if(deviceId == event.getDeviceId()){
                    // A registered keypad key that handleGamepadKeyDown does not map still marks
                    // the device as known, so no refresh is triggered.
                    if(handleGamepadKeyDown(event.getKeyCode(), deviceId))
                        return true;
                    keyboardFound = true;
                }
            }

            // An unregistered keyboard with a d-pad means the device list is stale
            if(event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)
                    && !keyboardFound){
                refreshInputDevices();
            }

            // With use_toolbar "1" the page owns the toolbar; otherwise the native toolbar is
            // toggled and the page is told through onMenuPress.
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                if(getString(R.string.use_toolbar).contentEquals("1")){
                    loadScript("javascript:toggleToolbar()");
                }else{
                    toggleToolbar();
                    loadScript("javascript:onMenuPress()");
                }
                return true;
            }
        }

        if(event.getAction() == KeyEvent.ACTION_UP){
            for(int deviceId : gamepadDeviceIds){
                if(deviceId == event.getDeviceId()
                        && handleGamepadReleased(event.getKeyCode(), deviceId))
                    return true;
            }

            for(int deviceId : keyboardDeviceIds){
                if(deviceId == event.getDeviceId()
                        && handleGamepadKeyUp(event.getKeyCode(), deviceId))
                    return true;
            }
        }

        // Runs for every unhandled key event, up and down alike, so the page's appFrame keeps key
        // focus.
        runOnUiThread(new Runnable() {
            public void run() {
                loadScript("javascript:appFrame.contentWindow.focus()");
            }
        });

        return super.dispatchKeyEvent(event);
    }

    /**
     * Managers are released first; the WebView teardown, which also ends the process, runs 400 ms
     * later on the main thread.
     */
    @Override
    public void onDestroy() {
        if(webAppBridge != null)    webAppBridge.cleanup();
        if(bannerAds != null)   bannerAds.destroy();
        if(purchaseManager != null)
            purchaseManager.destroy();

        new Handler().postDelayed(new Runnable(){
            public void run(){
                destroyWebView();
            }
        }, 400);

        super.onDestroy();
    }

    /**
     * Joystick moves from a registered gamepad return handleGamepadMotion's result directly, so
     * super is not called for them even when nothing changed. While the toolbar is shown, default
     * handling runs instead.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if(toolbarHolder != null && toolbarHolder.getVisibility()
                == View.VISIBLE) return super.onGenericMotionEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            for(int deviceId : gamepadDeviceIds){
                if(deviceId == ev.getDeviceId())
                    return handleGamepadMotion(ev, deviceId);
            }
        }

        return super.onGenericMotionEvent(ev);
    }

    /**
     * Order: mark paused, pause ads, tell the page onPause() while its timers still run, release
     * audio focus, pause bridge audio, then call super. WebView timers are paused last and only
     * when the store type is not "3" and pause_timers_on_pause is set.
     */
    @Override
    public void onPause() {
        resumed = false;

        if(bannerAds != null)   bannerAds.pause();
        if(interstitialManager != null) interstitialManager.pause();

        loadScript("javascript:onPause()");

        abandonAudioFocus();
        if(webAppBridge != null)    webAppBridge.onPauseAudio();

        super.onPause();

        if(settings != null && !settings.getStoreType().contentEquals("3")
                && webView != null){
            Log.d("WebAppCore", "pause webview");

            if(getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.pauseTimers();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Codes 142 and 143 belong to WebView capture requests and check only the first result, which
     * for 143 is RECORD_AUDIO. Code 142 without a pending request opens the bridge's image picker.
     * Every other code goes to the bridge and to AppSettings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 142:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    if(pendingVideoRequest != null) {
                        pendingVideoRequest.grant(pendingVideoRequest.getResources());
                    } else if(webAppBridge != null) {
                        webAppBridge.launchImagePicker();
                    }
                }

                break;
            case 143:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    if(pendingAudioRequest != null) {
                        pendingAudioRequest.grant(
                                pendingAudioRequest.getResources());
                    }
                }

                break;
            default:
                if(webAppBridge != null) {
                    webAppBridge.onRequestPermissionsResult(requestCode, permissions,
                            grantResults);
                }

                if(settings != null)    settings.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    /**
     * Rebuilds the input device list on every resume, which clears any latched gamepad presses.
     * The WebView is resumed only on the same store condition that onPause uses. The page's
     * onResume() is called only once it has loaded and asked for the Play Games button.
     * applyTheme(null) re-reads the saved theme, so a theme stored while away takes effect.
     */
    @Override
    public void onResume() {
        Log.d("WAC", "ON RESUME");

        resumed = true;
        super.onResume();

        refreshInputDevices();

        if(bannerAds != null)   bannerAds.resume();
        if(interstitialManager != null) interstitialManager.resume();
        if(purchaseManager != null) purchaseManager.resume();
        if(webAppBridge != null)    webAppBridge.onResumeAudio();

        if(settings != null && !settings.getStoreType().contentEquals("3")
                && webView != null){
            Log.d("WebAppCore", "resume webview");
            webView.onResume();

            if(getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.resumeTimers();
        }

        if(playGamesButtonVisible && pageLoaded){
            loadScript("javascript:onResume()");
        }

        applyTheme(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onShutdownHook in onStop; both skip calls when the bridge or scores manager
        // is missing.
        if(webAppBridge != null) webAppBridge.onStartupHook();
        if(scoresManager != null) scoresManager.onStart();
    }

    @Override
    public void onStop() {
        if(webAppBridge != null) webAppBridge.onShutdownHook();
        if(scoresManager != null) scoresManager.onStop();

        super.onStop();
    }

    /**
     * Starts a scores sign-in on the UI thread, only for store type "2" with a game ID other than
     * "0" and a ScoresManager in place.
     */
    public void refreshPlayGames(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(settings != null
                        && settings.getStoreType().contentEquals("2")
                        && !getString(R.string.google_play_game_id).contentEquals("0")
                        && scoresManager != null) {

                    scoresManager.signIn();
                }
            }
        });
    }

    /**
     * Hands result back as EXTRA_TEXT with RESULT_OK and closes the activity, for callers that
     * started it for a result.
     */
    public void returnResult(String result){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_TEXT,result);

        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Only records a checkout event. The store name is "Google Play" for store type "2", "Amazon
     * Appstore" for "3" and "PayPal" for anything else.
     */
    public void showPremiumUpgrade(){
        String storeName = "PayPal";

        if(settings.getStoreType().contentEquals("2")) storeName = "Google Play";
        else if(settings.getStoreType().contentEquals("3")) storeName = "Amazon Appstore";

        analytics.trackCheckout(getString(R.string.app_name) + " Premium Upgrade", storeName);
    }

    /**
     * Hides the banner slot for premium users, for any disable_banners value other than exactly
     * "N", or during a no-ads period. On TV the slot is left as it is and no banner is shown;
     * otherwise bannerAds fills it using the saved app theme colour.
     */
    public void updateBanner(){
        if(isPremium() || !getString(R.string.disable_banners).contentEquals("N") || noAdsPeriod){
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
            return;
        }

        if(!isTv)
            bannerAds.showBanner(adContainer, ThemeUtils.parseColor(appTheme));
    }

    /**
     * Starts true so that only the first hideSplash call runs the launch hooks.
     */
    private boolean splashPending = true;

    public void showSplash(String text){
        // A null text shows "Loading...".
        if(text == null)    text = "Loading...";

        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        TextView tvSplashLoading = findViewById(R.id.tvSplashLoading);
        tvSplashLoading.setText(text);
    }

    // AudioManager.OnAudioFocusChangeListener listener
    AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener(){

                @Override
                public void onAudioFocusChange(int focusChange) {

                    // A permanent loss gives up focus and then falls through to clear the flag; a
                    // transient loss only clears it; a duckable loss leaves it as it is.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            audioFocused = true;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            audioManager.abandonAudioFocus(audioFocusListener);
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            audioFocused = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };

    /**
     * Asks for lasting focus on the music stream; the flag becomes true only if focus is granted
     * at once, and later changes arrive through audioFocusListener.
     */
    public void requestAudioFocus(){
        if(audioManager == null) return;

        int result = audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocused = true;
        }
    }

    /**
     * The flag is cleared only when the release succeeds.
     */
    public void abandonAudioFocus(){
        if(audioManager == null) return;

        int result = audioManager.abandonAudioFocus(audioFocusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocused = false;
        }
    }

    public void postScore(String leaderboardId, int score, String tag){
        if(scoresManager != null)
            scoresManager.postScore(leaderboardId, score, tag);
    }

    public void reportAchievement(String achievementName, String displayName, String description){
        if(scoresManager != null){
            scoresManager.reportAchievement(achievementName, displayName, description);
        }
    }

    public void incrementAchievement(String achievementName, int amount){
        if(scoresManager != null){
            scoresManager.incrementAchievement(achievementName, amount);
        }
    }

    public ScoresManager getScoresManager() {
        return scoresManager;
    }

    public void saveGameState(String state, String name, String newId){
        if(scoresManager != null){
            scoresManager.saveGameState(state, name, newId);
        }
    }

    /**
     * Returns null here, so no custom start page is offered.
     */
    public String getCustomStartPage(){
        return null;
    }

    /**
     * Re-reads app_theme (default "#000000") and applies one of the ThemeUtils themes. Transparent
     * builds also get translucent status and navigation bars. TV gets the dark fullscreen theme.
     * Other devices choose fullscreen or normal from hide_statusbar and dark or light from
     * isDarkTheme. A null argument re-opens the "prefs" file.
     */
    public void applyTheme(SharedPreferences sharedPreferences){
        if(sharedPreferences == null){
            sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }

        appTheme = sharedPreferences.getString("app_theme", "#000000");

        if(isTransparencyAllowed()){
            ThemeUtils.applyTransparentTheme(this, appTheme);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }else {
            if(isTvDevice()) {
                ThemeUtils.applyDarkFullscreenTheme(this, appTheme);
            }else{
                if(getString(R.string.hide_statusbar).contentEquals("1")){
                    if(isDarkTheme()){
                        ThemeUtils.applyDarkFullscreenTheme(this, appTheme);
                    }else{
                        ThemeUtils.applyLightFullscreenTheme(this, appTheme);
                    }
                }else{
                    if(isDarkTheme()){
                        ThemeUtils.applyDarkTheme(this, appTheme);
                    }else{
                        ThemeUtils.applyLightTheme(this, appTheme);
                    }
                }

                // Immersive sticky hides both system bars until the user swipes;
                // setDecorFitsSystemWindows(false) lets content draw behind them.
                if(getString(R.string.hide_softkeys).contentEquals("1")) {
                    final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                    getWindow().getDecorView().setSystemUiVisibility(flags);

                    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                }
            }
        }
    }

    public void onThemeChanged(String themeColor){
    }

    public void onStartupComplete(){
    }

    /**
     * False for premium users, for store "2" with no subscription and no premium SKU, for store
     * "3" with no premium SKU, and whenever paypal_id is "0". The PayPal test applies to every
     * store, so store "2" with a premium SKU but paypal_id "0" still returns false.
     */
    public boolean shouldShowPremiumButton(){
        if(isPremium()) return false;

        if(settings.getStoreType().contentEquals("2")
                && getString(R.string.gplay_sub_id).contentEquals("0")
                && getString(R.string.gplay_premium_sku).contentEquals("0"))
            return false;

        if(settings.getStoreType().contentEquals("3")
                && getString(R.string.amazon_premium_sku).contentEquals("0"))
            return false;

        if(getString(R.string.paypal_id).contentEquals("0")) return false;

        return true;
    }

    public void onSignedIn(){
    }

    /**
     * Null restores the bundled splash drawable. Otherwise the exact PNG data-URI prefix is
     * removed and spaces are turned back into '+', since base64 text that passed through form or
     * URL decoding has its '+' signs turned into spaces. Malformed base64 makes Base64.decode
     * throw IllegalArgumentException.
     */
    public void setSplashImage(String url){
        ImageView ivSplash = findViewById(R.id.ivSplashScreenImage);

        if(url == null)
            ivSplash.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        else {
            String encodedImage = url.replace("data:image/png;base64,", "")
                    .replace(" ", "+");

            ivSplash.setImageBitmap(BitmapFactory.decodeStream(
                    new ByteArrayInputStream(Base64.decode(encodedImage.getBytes(), Base64.DEFAULT))));
        }
    }

    /**
     * Store type "3" runs scripts through a javascript: URL; other stores use evaluateJavascript
     * and ignore the result. The field is read into a local once, so the null check and the call
     * use the same view.
     */
    public void evaluateScript(String javascript){

        // Amazon builds run the script through a javascript: URL
        if(settings.getStoreType().contentEquals("3")){
            loadScript("javascript:" + javascript);
        }else{
            WebView activeWebView = webView;
            if(activeWebView != null)
                activeWebView.evaluateJavascript(javascript, null);
        }
    }

    /**
     * Null or empty input is ignored, and while there is no WebView, after a crash or teardown,
     * the call is dropped without any error.
     */
    public void loadScript(String url){
        if(url == null || url.contentEquals(""))    return;

        WebView activeWebView = webView;

        if(activeWebView != null)
            activeWebView.loadUrl(url);
    }

    public int dpToPx(int dp) {
        // DENSITY_DEFAULT is 160 dpi. Example: 24 dp at 240 dpi gives round(24 * 1.5) = 36 px.
        return Math.round(dp * (screenDensityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void onRewardEvent(String rewardAmount, String rewardType){
    }

    public void onPlayGamesReady(){
    }

    /**
     * Failures inside the tracker are caught and printed, so reporting never breaks the caller.
     */
    public void reportEvent(String category, String action, String label) {
        if(eventTracker != null){
            try{
                eventTracker.reportEvent(settings.getAppKey(), category, action, label);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the Play Games button after every sign-in result, whether it succeeded or failed.
     */
    private ScoresManager.ScoresListener scoresListener = new ScoresManager.ScoresListener() {
        @Override
        public void onResult(Boolean success){
            updatePlayGamesButton();
        }
    };

    /**
     * Tells the page to show the button only on non-TV store type "2" with a game ID, a
     * ScoresManager and no signed-in user; nothing is sent until the page has set
     * playGamesButtonVisible.
     */
    public void updatePlayGamesButton(){
        WebAppActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                String buttonVis = "false";
                if (!isTv && settings != null
                        && settings.getStoreType().contentEquals("2")
                        && !getString(R.string.google_play_game_id).contentEquals("0")
                        && scoresManager != null
                        && !scoresManager.isSignedIn()) {

                    buttonVis = "true";
                }

                if(playGamesButtonVisible)
                    loadScript("javascript:setPlayGamesButtonVisible(" + buttonVis + ")");
            }
        });
    }

    public void onLeaderboardEvent(String eventName){

    }

    /**
     * Only acts when toolbarEnabled is set, in which case toolbarHolder must exist. Hiding the
     * toolbar also returns key focus to the page frame.
     */
    public void toggleToolbar(){
        if(toolbarEnabled){
            if(toolbarHolder.getVisibility() == View.VISIBLE ){
                toolbarHolder.setVisibility(View.GONE);

                WebAppActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadScript("javascript:appFrame.contentWindow.focus()");
                    }
                });
            }
            else
                toolbarHolder.setVisibility(View.VISIBLE);
        }
    }

    public void setActionBarTitle(String title){
    }

    public LibraryManager getBillingLibrary(){
        return billingLibrary;
    }

    public void submitScore(String currScore) {
        if(scoresManager != null){
            scoresManager.submitScore(currScore);
        }
    }

    public void showScoreBoard() {
        if(scoresManager != null){
            scoresManager.showScoreBoard();
        }
    }

    public String getCustomUserAgent(){
        return null;
    }

    public String getCustomAdUnit(){
        return null;
    }

    /**
     * Keeps all navigation inside the WebView and rebuilds it when its render process dies.
     */
    private class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself rather than handing it to
            // another app.
            return false;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true below tells the system the crash was handled, so the app process is
            // not killed. The bridge and the dead view are dropped, the crash is reported, and a
            // fresh WebView and bridge are built and pointed at startUrl behind a "Reloading..."
            // splash.
            renderProcessCrashed = true;
            Log.d("WebApWACpCore", "ronRenderProcessGone!!!!!!");

            WebAppActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    showSplash("Reloading...");
                }
            });

            webAppBridge = null;
            if(webView != null){
                Log.d("WebAppCore", "render process dead");

                FrameLayout holder = findViewById(R.id.wvHolder);
                holder.removeView(webView);
                webView.destroy();
                webView = null;

                if(analytics != null){
                    String toTrack = "Low Mem?";

                    if(detail != null){
                        try{
                            // detail's text becomes the analytics label, with "Low Mem?" kept when
                            // detail is null or toString fails.
                            toTrack = detail.toString();
                        }catch(Exception e){

                        }
                    }

                    analytics.trackEvent("Android WAC Error",
                            "WebView Crash", toTrack, false);
                }
            }

            // Creates a new view and a new bridge, and the bridge receives the existing ad
            // managers; setNavigationHandlers is not called again here.
            setupWebView();
            loadStartUrl();

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The transparent background is set again after each page load, matching the setting
            // made in setupWebView.
            if(isTransparencyAllowed()){
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
