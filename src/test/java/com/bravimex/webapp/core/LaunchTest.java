/*
 * Checks under Robolectric that starting the main activity puts the web view directly inside the
 * wvHolder frame and creates the page bridge. It also checks that the last URL given to the page
 * is index.html under the html5 assets, and that the splash stays visible with its loading text.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravimex.webapp.bubbles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startLoadsTheStartPageBehindTheSplash(){
        WebAppActivity activity = AppTestSupport.startMain();

        FrameLayout holder = activity.findViewById(R.id.wvHolder);
        assertSame(holder, AppTestSupport.webView(activity).getParent());
        assertNotNull(AppTestSupport.bridge(activity));
        assertEquals("file:///android_asset/html5/index.html", AppTestSupport.lastUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
    }
}
