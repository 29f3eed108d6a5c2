/*
 * Reads and writes home screen choices in the private "preferences" file. Each setter saves with
 * apply, which writes in the background while later reads already see the new value.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The home screen's kept choices. */
public class Preferences {
    public final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** 1 = circle cells, 0 = square cells. */
    public int getHomeLayout() { return prefs.getInt("HomeLayout", 1); }
    public void setHomeLayout(int layout) { prefs.edit().putInt("HomeLayout", layout).apply(); }
    /**
     * Sort order 0 is returned until a setter has stored another value.
     */
    public int getHomeSortOrder() { return prefs.getInt("HomeSortOrder", 0); }
    public void setHomeSortOrder(int order) { prefs.edit().putInt("HomeSortOrder", order).apply(); }

    /**
     * A null id is ignored, so the previously stored selection stays in place.
     */
    public void setSelectedModuleId(Long moduleId) {
        if (moduleId != null)
            prefs.edit().putLong("SelectedModuleId", moduleId).apply();
    }

    /** 1 shows the toolbar search icon, 2 the app-bar search field. */
    public int getSearchMode() { return prefs.getInt("SearchMode", 1); }
}
