/*
 * Builds the explore list from the metadata's modules and the stored Module rows, and holds the
 * current search query. getItems rebuilds the whole list on every call. search and toggle push
 * their results through the adapter field, which must be set before either runs. Modules keep
 * metadata order within their group, and groups appear in the order their first module is met.
 */
package app.home.ui;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.util.TitleUtils;
import app.feed.content.label.LabelTarget;
import app.home.list.HomeAdapter;

/** The explore list: the metadata's explorable modules by group, each selected while subscribed. */
public class HomePresenter {
    /**
     * One row of the list. Its type is either a module type or one of the markers _HEADER, _SEARCH
     * and _GROUP. Only module rows get a module id, selection and thumbnails.
     */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> thumbnailUrls;
        public Long moduleId;

        public HomeItem(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    public final ApplicationContext app;
    public HomeAdapter adapter;
    /**
     * Null means no filter, and search never stores an empty string.
     */
    public String query;

    public HomePresenter(ApplicationContext app) {
        this.app = app;
    }

    /** A header, the search row, then each group's row and its modules; while searching only modules whose title matches. */
    public List<HomeItem> getItems() {
        // Stored modules are keyed by GUID so each metadata entry can find its row. An entry with
        // no stored row is skipped below.
        Map<String, Module> stored = new HashMap<String, Module>();
        for (Module module : app.dataStore.readModules("SELECT * FROM Module"))
            stored.put(module.getGuid(), module);

        Map<String, List<HomeItem>> groups = new LinkedHashMap<String, List<HomeItem>>();
        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
            Module module = stored.get(metadataModule.Guid);
            if (!metadataModule.IsExplorable || module == null)
                continue;
            HomeItem item = new HomeItem(module.getType(), TitleUtils.format(app, module.getName()));
            // The match is a case-insensitive substring test on the formatted title, so a query of
            // "news" keeps a module titled "Daily News".
            if (query != null && !item.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                continue;
            item.moduleId = module.getModuleId();
            item.selected = module.getIsSubscribed();
            item.thumbnailUrls = app.getLabels(module, null, LabelTarget.Launcher);
            // Modules without a group name share the "" group, which gets no group row of its own.
            String group = metadataModule.GroupName == null ? "" : metadataModule.GroupName;
            if (!groups.containsKey(group))
                groups.put(group, new ArrayList<HomeItem>());
            groups.get(group).add(item);
        }

        List<HomeItem> items = new ArrayList<HomeItem>();
        // The header and search rows are added even when no module matches, so the search field
        // stays on screen.
        items.add(new HomeItem("_HEADER", null));
        items.add(new HomeItem("_SEARCH", null));
        for (Map.Entry<String, List<HomeItem>> group : groups.entrySet()) {
            if (!group.getKey().isEmpty())
                items.add(new HomeItem("_GROUP", group.getKey()));
            items.addAll(group.getValue());
        }
        return items;
    }

    /** Filters the module rows by title; null or empty shows them all again. */
    public void search(String query) {
        this.query = TextUtils.isEmpty(query) ? null : query;
        adapter.replaceItems(getItems());
    }

    /** Subscribes or unsubscribes a module row's module; the home grid reloads it when shown again. */
    public void toggle(HomeItem item) {
        if (item.moduleId == null)
            return;
        // The row's flag flips before the store write. The adapter then redraws just this item.
        item.selected = !item.selected;
        app.dataStore.setSubscribed(item.moduleId, item.selected);
        adapter.updateItem(item);
    }
}
