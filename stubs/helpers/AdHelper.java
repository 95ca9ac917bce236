/* Stand-in for the ad service's helper, which can't be had here: it only keeps the activity it serves. */
package helpers;

import android.app.Activity;

public class AdHelper {
    private final Activity activity;

    public AdHelper(Activity activity){
        this.activity = activity;
    }
}
