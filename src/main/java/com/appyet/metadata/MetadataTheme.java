/*
 * Holds the theme's colours as strings and whether the dark theme is used.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDark;
}
