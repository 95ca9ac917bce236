/* Stand-in for the analytics service, which can't be had here: each call logs one line with its values. */
package helpers;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public Analytics(Context context){
    }

    public void setTrackingId(String trackingId){
        Log.d(TAG, "tracking id: " + trackingId);
    }

    public void addTracker(String trackingId, String name){
        Log.d(TAG, "tracker: " + trackingId + " for " + name);
    }

    public void trackScreen(String screen, boolean highPriority){
        Log.d(TAG, "screen: " + screen);
    }

    public void trackEvent(String category, String action, String label, boolean highPriority){
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackCheckout(String product, String store){
        Log.d(TAG, "checkout: " + product + " in " + store);
    }

    public void trackPurchase(String product, String productId, double price){
        Log.d(TAG, "purchase: " + product + " (" + productId + ") " + price);
    }
}
