/* Stand-in for the event reporting service, which can't be had here: each call logs one line with its values. */
package helpers;

import android.app.Activity;
import android.util.Log;

public class EventTracker {
    private static final String TAG = "EventTracker";

    public EventTracker(Activity activity, String marketId, String storeType, boolean isTv, String deviceType){
        Log.d(TAG, "market " + marketId + ", store " + storeType + ", tv " + isTv + ", device " + deviceType);
    }

    public void setAppKey(String appKey){
        Log.d(TAG, "app key: " + appKey);
    }

    public void reportEvent(String appKey, String category, String action, String label){
        Log.d(TAG, "event for " + appKey + ": " + category + " / " + action + " / " + label);
    }

    public void trackPremiumPurchase(String price){
        Log.d(TAG, "premium purchase: " + price);
    }
}
