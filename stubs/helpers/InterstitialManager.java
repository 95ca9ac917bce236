/* Stand-in for the interstitial ad networks, which can't be had here: a shown interstitial is only counted and logged. */
package helpers;

import android.app.Activity;
import android.util.Log;

public class InterstitialManager {
    private static final String TAG = "InterstitialManager";

    private String amazonId = "0", mobfoxId = "0";
    private boolean paused = false;
    private int shownCount = 0;

    public InterstitialManager(Activity activity, String storeType, String admobInterstitialId,
                               String colorTvId, String publisherKey){
        Log.d(TAG, "store " + storeType + ", admob " + admobInterstitialId + ", colortv " + colorTvId);
    }

    public void init(){
        Log.d(TAG, "init");
    }

    public void setAmazonId(String amazonId){
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId){
        this.mobfoxId = mobfoxId;
    }

    public void show(){
        if(paused) return;

        shownCount++;
        Log.d(TAG, "interstitial shown (" + shownCount + ")");
    }

    public void resume(){
        paused = false;
    }

    public void pause(){
        paused = true;
    }
}
