/*
 * Picks readable text colors and darker shades for theme colors.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    public static final int DARK_TEXT = 0xFF212121;

    /** White text on a dark background, dark text on a light one. */
    public static int getContrastColor(String hex) {
        return getTextColor(Color.parseColor(hex));
    }

    public static int getTextColor(int color) {
        // Perceived brightness from 0 to 1: yellow gives 0.886, above 0.5, so dark text; pure blue
        // gives 0.114, so white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? DARK_TEXT : Color.WHITE;
    }

    public static int darken(int color, double amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the HSV value and keeps alpha: an amount of 0.2 keeps 80% of the value, and 1
        // gives black.
        hsv[2] = (float) (hsv[2] * (1 - amount));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
