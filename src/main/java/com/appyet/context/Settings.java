/*
 * Keeps the "settings" file, and also holds hide-read and sort order in fields so their getters
 * need no file read. The constructor loads those fields and the setters write field and file
 * together, while the other getters read the file on every call.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The feed-list settings a user changes. */
public class Settings {
    public final SharedPreferences prefs;
    public boolean hideRead;
    public int sortOrder;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        loadSettings();
    }

    /**
     * Call this again after the file is changed by anything other than these setters, or the
     * fields keep stale values.
     */
    public void loadSettings() {
        hideRead = prefs.getBoolean("HideRead", false);
        sortOrder = prefs.getInt("SortOrder", 0);
    }

    /** 1 draws home thumbnails as circles. */
    public int getThumbnailStyle() { return prefs.getInt("ThumbnailStyle", 1); }
    public String getDefaultLayout() { return prefs.getString("DefaultLayout", "LIST"); }
    public boolean isConfirmMarkAllRead() { return prefs.getBoolean("ConfirmMarkAllRead", true); }
    public boolean isMarkUnreadOnStar() { return prefs.getBoolean("MarkUnreadOnStar", false); }
    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public int getSortOrder() { return sortOrder; }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }
}
