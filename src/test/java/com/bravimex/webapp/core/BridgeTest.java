/*
 * Calls the bridge object that the page reaches as "Android" and checks what the activity then
 * does. The checks cover finishing with a result, logging a posted score, a full image-picker
 * round trip through the camera permission, and reloading the start page after the renderer
 * crashes.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.webapp.bubbles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void returnResultFinishesWithTheText(){
        WebAppActivity activity = AppTestSupport.startMain();

        // Called on the main thread, so runOnUiThread runs at once and the result is ready for the
        // assertions that follow.
        AppTestSupport.bridge(activity).returnResult("x");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("x", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void postedScoreReachesTheScoresService(){
        AppTestSupport.bridge(AppTestSupport.startMain()).postScore("board", 42, "tag");

        assertTrue(AppTestSupport.logged("ScoresManager", "score 42 on board"));
    }

    @Test
    public void pickedImageComesBackToThePage(){
        WebAppActivity activity = AppTestSupport.startMain();

        // CAMERA has not been granted, so the bridge asks for it with code 142 instead of opening
        // the picker.
        AppTestSupport.bridge(activity).pickImage();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(142, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Granting the permission makes the activity start the GET_CONTENT picker for a result.
        activity.onRequestPermissionsResult(142, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        Uri image = Uri.parse("content://images/1");
        // The bytes 01 02 03 have no registered type, so the data URL is labelled image/png and
        // the bytes encode as "AQID".
        shadowOf(activity.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));

        assertEquals("onImagePicked('data:image/png;base64,AQID')",
                shadowOf(AppTestSupport.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void webViewCrashReloadsTheStartPage(){
        WebAppActivity activity = AppTestSupport.startMain();
        WebView crashed = AppTestSupport.webView(activity);

        // After the renderer crash, the activity shows the splash with "Reloading...", puts a new
        // WebView in place, loads index.html and reports the crash to the page.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertNotSame(crashed, AppTestSupport.webView(activity));
        assertEquals("file:///android_asset/html5/index.html", AppTestSupport.lastUrl(activity));
        assertTrue(AppTestSupport.bridge(activity).hasRenderProcessCrashed());
    }
}
