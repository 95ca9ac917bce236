/*
 * Styles the activity window from a colour string. It sets the status and navigation bar colour,
 * adds or clears the fullscreen flag, and chooses light or dark bar icons. Every public apply
 * method goes through applyBars. The icon shade always comes from the colour's brightness, never
 * from the method's name.
 */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ThemeUtils {

    /* "#rrggbb" or "#aarrggbb" */
    public static int parseColor(String color){
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        return Color.parseColor(color);
    }

    public static boolean isLightColor(String color){
        int c = parseColor(color);
        // Weighted brightness from 0 to 1; alpha is ignored. The weights add up to 1, so a grey
        // gives channel/255. For example, "#f0f0f0" gives 240/255 ≈ 0.94, which is light, and
        // "#202020" gives 32/255 ≈ 0.13, which is dark.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5;
    }

    public static void applyTransparentTheme(Activity activity, String color){
        // The bars are fully transparent, but the icon shade still follows the given colour.
        applyBars(activity, Color.TRANSPARENT, isLightColor(color), false);
    }

    public static void applyDarkFullscreenTheme(Activity activity, String color){
        applyBars(activity, parseColor(color), isLightColor(color), true);
    }

    public static void applyLightFullscreenTheme(Activity activity, String color){
        applyBars(activity, parseColor(color), isLightColor(color), true);
    }

    public static void applyDarkTheme(Activity activity, String color){
        applyBars(activity, parseColor(color), isLightColor(color), false);
    }

    public static void applyLightTheme(Activity activity, String color){
        applyBars(activity, parseColor(color), isLightColor(color), false);
    }

    // Works before and after the content view is set: window flags and colours only
    private static void applyBars(Activity activity, int barColor, boolean lightBars, boolean fullscreen){
        Window window = activity.getWindow();

        // setStatusBarColor and setNavigationBarColor take effect only while the window draws its
        // own bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);

        if(fullscreen)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // Light bars mean dark icons, which suit a light bar colour.
        controller.setAppearanceLightStatusBars(lightBars);
        controller.setAppearanceLightNavigationBars(lightBars);
    }
}
