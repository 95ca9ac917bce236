/*
 * Robolectric checks that drive a started WebAppActivity with keys, gamepad axes, lifecycle
 * changes, page permission requests and startup state. Each check reads what the activity sent the
 * page as "javascript:" URLs, or what it did to files and preferences. The small builders here
 * make the key, device and motion inputs, and AppTestSupport starts the activity and records the
 * page calls.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    /**
     * Builds a KeyEvent with repeat 0, meta state 0 and scan code 0. The device id lets the
     * activity look up a device registered by addInputDevice.
     */
    private static KeyEvent key(int action, int keyCode, int deviceId){
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0);
    }

    /**
     * Registers a fake device with the shadow InputManager so that lookups by id see the given
     * sources and keyboard type. The checks here register it before starting the activity.
     */
    private static void addInputDevice(int id, int sources, int keyboardType){
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName("pad " + id)
                .setSources(sources).setKeyboardType(keyboardType).build());
    }

    /**
     * One-pointer ACTION_MOVE from a joystick source, with only the given axis set and every other
     * axis at 0.
     */
    private static MotionEvent stick(int deviceId, int axis, float value){
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1,
                deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void backKeyGoesToThePageAndItsReleaseIsSwallowed(){
        WebAppActivity activity = AppTestSupport.startMain();

        // Both the press and the release report handled, and the page's last call is still
        // interfaceBackPress.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)));

        assertEquals("javascript:interfaceBackPress()", AppTestSupport.lastUrl(activity));
    }

    @Test
    public void menuKeyGoesToThePage(){
        WebAppActivity activity = AppTestSupport.startMain();

        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0)));

        assertEquals("javascript:onMenuPress()", AppTestSupport.lastUrl(activity));
    }

    @Test
    public void gamepadButtonsSticksAndTriggersGoToThePage(){
        addInputDevice(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NONE);
        WebAppActivity activity = AppTestSupport.startMain();
        List<String> calls = AppTestSupport.pageCalls(activity);
        // Cleared so that calls made during startup are not compared.
        calls.clear();

        // An x value of -0.3 is not handled and sends nothing, while -0.9 below counts as pressing
        // left. The threshold therefore lies between 0.3 and 0.9 in size.
        assertFalse(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, -0.3f)));
        assertTrue(calls.isEmpty());

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7));
        activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, -0.9f));
        activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, 0f));
        activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_RTRIGGER, 1f));

        // Returning the stick to 0 releases "left", a full right trigger presses "rt", and the
        // device id reaches the page as the string '7'.
        assertEquals(List.of("javascript:gamepadDown('a','7')", "javascript:gamepadUp('a','7')",
                "javascript:gamepadDown('left','7')", "javascript:gamepadUp('left','7')",
                "javascript:gamepadDown('rt','7')"), calls);
    }

    @Test
    public void dpadKeyboardCentreIsButtonA(){
        // A non-alphabetic keyboard with a D-pad source is treated as a gamepad, so its centre key
        // becomes button "a".
        addInputDevice(8, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD,
                InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        WebAppActivity activity = AppTestSupport.startMain();

        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 8)));

        assertEquals("javascript:gamepadDown('a','8')", AppTestSupport.lastUrl(activity));
    }

    @Test
    public void pauseAndResumeReachThePageAndTheBanner(){
        ActivityController<WebAppActivity> controller = AppTestSupport.start(new Intent(Intent.ACTION_MAIN));
        WebAppActivity activity = controller.get();
        WebAppInterface page = AppTestSupport.bridge(activity);
        // The splash is hidden first, and Play Games and the loaded page are set before resuming;
        // the checks start from that page state.
        page.hideSplash();
        List<String> calls = AppTestSupport.pageCalls(activity);

        controller.pause();
        assertTrue(calls.contains("javascript:onPause()"));
        // The banner's pause is seen only through its "BannerAds" log line.
        assertTrue(AppTestSupport.logged("BannerAds", "pause"));

        page.setPlayGamesVisible(true);
        page.markPageLoaded();
        calls.clear();
        controller.resume();
        assertTrue(calls.contains("javascript:onResume()"));
    }

    /**
     * Minimal PermissionRequest that records what grant received. deny leaves granted null, so
     * null means the request was refused.
     */
    private static class PageRequest extends PermissionRequest {
        final String resource;
        String[] granted;

        PageRequest(String resource){
            this.resource = resource;
        }

        @Override public Uri getOrigin(){ return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources(){ return new String[]{resource}; }
        @Override public void grant(String[] resources){ granted = resources; }
        @Override public void deny(){ }
    }

    /**
     * Sends a page request through the WebView's chrome client, checks the Android permission
     * request code, then answers that request with the given result.
     */
    private static PageRequest askPage(WebAppActivity activity, String resource, int code, int result){
        PageRequest request = new PageRequest(resource);
        shadowOf(AppTestSupport.webView(activity)).getWebChromeClient().onPermissionRequest(request);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(code,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{result});
        return request;
    }

    @Test
    public void pagePermissionRequestsFollowTheUsersAnswer(){
        WebAppActivity activity = AppTestSupport.startMain();
        int granted = PackageManager.PERMISSION_GRANTED;

        // Video capture maps to CAMERA with code 142, and audio capture uses code 143. A denial
        // leaves the page request ungranted.
        PageRequest camera = askPage(activity, PermissionRequest.RESOURCE_VIDEO_CAPTURE, 142, granted);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);

        PageRequest mic = askPage(activity, PermissionRequest.RESOURCE_AUDIO_CAPTURE, 143, granted);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, mic.granted[0]);

        PageRequest denied = askPage(AppTestSupport.startMain(), PermissionRequest.RESOURCE_VIDEO_CAPTURE, 142,
                PackageManager.PERMISSION_DENIED);
        assertNull(denied.granted);
    }

    @Test
    public void startCopiesTheOlderInstallsFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = new File(context.getCacheDir(), "old-install");
        new File(old, "cache").mkdirs();
        Files.writeString(new File(old, "save.json").toPath(), "{\"level\":3}");
        Files.writeString(new File(old, "audio").toPath(), "sound");
        // These preferences point at an older install's folder, which the activity reads when it
        // starts.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("has_init_folder", true).putString("init_folder_path", old.getPath()).commit();

        WebAppActivity activity = AppTestSupport.startMain();

        // Only save.json is copied. The plain "audio" file and the "cache" directory are left
        // behind.
        assertEquals("{\"level\":3}", Files.readString(new File(activity.getFilesDir(), "save.json").toPath()));
        assertFalse(new File(activity.getFilesDir(), "audio").exists());
        assertFalse(new File(activity.getFilesDir(), "cache").exists());
        // The default passed here is true, so a false answer proves the flag was written as false.
        assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("has_init_folder", true));
    }

    @Test
    public void scriptsRunInTheWebViewAndAFreeBuildLocksItsOrientation(){
        WebAppActivity activity = AppTestSupport.startMain();

        activity.evaluateScript("score = 1");

        assertEquals("score = 1", shadowOf(AppTestSupport.webView(activity)).getLastEvaluatedJavascript());
        // The activity started here requests portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
