/* Stand-in for the banner ad networks, which can't be had here: the banner is a plain bar with the word "Ad". */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BannerAds {
    private static final String TAG = "BannerAds";

    private final Activity activity;
    private final boolean adsSuppressed;
    private Analytics analytics;
    private String amazonId = "0", mobfoxId = "0", facebookPlacement = "0";
    private RelativeLayout container;
    private View banner;
    private boolean paused = false;

    public BannerAds(Activity activity, String storeType, String publisherKey, String admobAppId,
                     String admobBannerId, boolean adsSuppressed, AdHelper adHelper){
        this.activity = activity;
        this.adsSuppressed = adsSuppressed;
        Log.d(TAG, "store " + storeType + ", admob app " + admobAppId + ", banner " + admobBannerId);
    }

    public void setAnalytics(Analytics analytics){
        this.analytics = analytics;
    }

    public void setAmazonId(String amazonId){
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId){
        this.mobfoxId = mobfoxId;
    }

    public void setFacebookPlacement(String facebookPlacement){
        this.facebookPlacement = facebookPlacement;
    }

    public void showBanner(RelativeLayout container, int color){
        if(adsSuppressed){
            Log.d(TAG, "ads suppressed: no banner");
            return;
        }

        TextView bar = new TextView(activity);
        bar.setText("Ad");
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(color);
        bar.setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);

        container.removeAllViews();
        container.addView(bar, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
        this.container = container;
        banner = bar;
        Log.d(TAG, "banner shown");
    }

    public void resume(){
        paused = false;
        Log.d(TAG, "resume");
    }

    public void pause(){
        paused = true;
        Log.d(TAG, "pause");
    }

    public void destroy(){
        if(container != null) container.removeView(banner);
        banner = null;
        Log.d(TAG, "destroy");
    }
}
