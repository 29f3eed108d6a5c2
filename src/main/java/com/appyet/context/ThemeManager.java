/*
 * Turns the metadata theme's color strings into Android color ints. Badges use the floating action
 * button background, and ColorUtils picks a text color that contrasts with it.
 */
package com.appyet.context;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The theme the bundled metadata sets. */
public class ThemeManager {
    public final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public MetadataTheme getTheme() {
        return context.metadata.MetadataTheme;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDark;
    }

    public int getPrimaryColor() {
        // Color.parseColor throws IllegalArgumentException when the stored string is not a color
        // format it understands.
        return Color.parseColor(getTheme().ActionBarBgColor);
    }

    public int getBadgeColor() {
        return Color.parseColor(getTheme().FloatActionButtonBgColor);
    }

    public int getBadgeTextColor() {
        return ColorUtils.getContrastColor(getTheme().FloatActionButtonBgColor);
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(getBadgeColor());
    }
}
