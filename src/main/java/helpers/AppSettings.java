/*
 * Reads the store type, keys and product names from string resources. Keeps launch counters and
 * the first-launch flag in the private SharedPreferences file "prefs", which other code opens by
 * the same name. getPlatformName combines the store type with a TV check to give the platform
 * label the page sees.
 */
package helpers;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.bravimex.webapp.bubbles.R;

public class AppSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /* "1" direct (PayPal), "2" Google Play, "3" Amazon */
    public String getStoreType(){
        return context.getString(R.string.store_type);
    }

    public String getPublisherKey(){
        return context.getString(R.string.publisher_key);
    }

    public String getAppKey(){
        return context.getString(R.string.app_key);
    }

    public String getProductKey(){
        return context.getString(R.string.product_key);
    }

    public String getProductName(){
        return context.getString(R.string.product_name);
    }

    public String getAnalyticsId(){
        return context.getString(R.string.analytics_id);
    }

    public String getPlatformName(){
        // If no UiModeManager is returned, the device counts as not a TV.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean isTv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        // For example, store type "3" on a TV gives "firetv". Type "1" or any unknown value gives
        // "android", or "androidtv" on a TV.
        switch(getStoreType()){
            case "2":
                return isTv ? "androidtv" : "googleplay";
            case "3":
                return isTv ? "firetv" : "amazon";
            default:
                return isTv ? "androidtv" : "android";
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The settings ask for no permission, so no result is theirs to take.
    }

    public void onLaunch(Activity activity){
        // Reads the current count, with 0 when it is absent, and stores one more. apply updates
        // the in-memory value at once and writes to disk later.
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
    }

    public boolean isFirstLaunch(){
        // Stays true until onFirstLaunch stores the flag. Nothing here clears the flag again.
        return !prefs.getBoolean("first_launch_done", false);
    }

    public void onFirstLaunch(Activity activity){
        prefs.edit().putBoolean("first_launch_done", true).apply();
    }

    public void onFreeLaunch(Activity activity){
        prefs.edit().putInt("free_launch_count", prefs.getInt("free_launch_count", 0) + 1).apply();
    }
}
