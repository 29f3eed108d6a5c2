/*
 * Picks the dark or light app theme from the application's theme manager and sets it on an
 * activity. updateConfiguration makes the same choice again.
 */
package app.feed.theme;

import android.app.Activity;

import com.appyet.context.ApplicationContext;

public class ActivityUtil {
    public static void applyTheme(Activity activity) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // setTheme only affects views inflated after it runs, so callers need to apply the theme
        // before setContentView.
        activity.setTheme(app.themeManager.isDarkTheme() ? com.hash.samastha.madrasa.online.R.style.AppTheme_Dark : com.hash.samastha.madrasa.online.R.style.AppTheme);
    }

    /** Applies the theme again after a configuration change. */
    public static void updateConfiguration(Activity activity) {
        applyTheme(activity);
    }
}
