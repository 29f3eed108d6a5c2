/*
 * Runs ChannelModel.LoadTask on its own thread-free path against metadata each test builds. setUp
 * turns compact module specs into metadata, clears the stored modules and imports them, then marks
 * sticky ones. load calls doInBackground directly, strips the header and footer rows, and renders
 * the rest as strings. The assertions then compare them in one line.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;

import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ChannelModel.LoadTask's ordering rules, on modules of the test's own metadata. */
@RunWith(RobolectricTestRunner.class)
public class ChannelModelOrderTest {
    ChannelModel grid;
    ApplicationContext app;

    /** Modules as "Type:Name[:sticky][:hidden]"; a Feed module gets a feed whose Guid is its own. */
    void setUp(String navigationMode, String... modules) {
        MainActivity activity = TestApp.start();
        grid = TestApp.grid(activity);
        app = TestApp.app(activity);
        // Clearing existing modules first leaves only the spec's modules in the grid.
        app.dataStore.getWritableDatabase().execSQL("DELETE FROM Module");
        Metadata metadata = new Metadata();
        metadata.MetadataSetting = new MetadataSetting();
        // The tests use modes "D" and "T". "T" keeps only modules visible on the home launcher,
        // plus Explore.
        metadata.MetadataSetting.NavigationMode = navigationMode;
        // Matches the Guid of a spec named "Feeds-Here", because Guids are the lower-cased names.
        metadata.MetadataSetting.ExploreFeedModuleGuid = "feeds-here";
        metadata.MetadataModules = new ArrayList<>();
        metadata.MetadataModuleFeeds = new ArrayList<>();
        metadata.MetadataModuleFeedSqls = new ArrayList<>();
        for (String spec : modules) {
            String[] f = spec.split(":");
            MetadataModule m = new MetadataModule();
            // Ids run from 1 in spec order, since each id is taken before its module is added.
            m.Id = metadata.MetadataModules.size() + 1;
            m.Type = f[0];
            m.Name = f[1];
            m.Guid = f[1].toLowerCase();
            m.IsSubscribed = true;
            // Only a trailing ":hidden" hides a module, so a spec can't be both sticky and hidden.
            m.IsHomeLauncherVisible = !spec.endsWith(":hidden");
            m.JsonData = f[0].equals("FeedGroup") ? "{\"feeds\":[]}" : null;
            metadata.MetadataModules.add(m);
            if (f[0].equals("Feed")) {
                MetadataModuleFeed feed = new MetadataModuleFeed();
                feed.ModuleId = m.Id;
                feed.Guid = m.Guid;
                // The feed shares its module's Guid, which is how addUnread finds it by name.
                metadata.MetadataModuleFeeds.add(feed);
            }
        }
        // LoadTask reads the settings from app.metadata, so setting it matters as much as the
        // import.
        app.metadata = metadata;
        app.dataStore.importMetadata(metadata);
        for (String spec : modules) {
            if (spec.contains(":sticky"))
                app.dataStore.setModuleStickyOnTop(moduleId(spec.split(":")[1]), true);
        }
    }

    Long moduleId(String name) {
        for (com.appyet.data.Module m : app.dataStore.getModules())
            if (m.getName().equals(name))
                return m.getModuleId();
        return null;
    }

    /**
     * Adds one item with guid "x" to each feed whose Guid is the lower-cased name. That gives Beta
     * a label of 1.
     */
    void addUnread(String name) {
        for (Feed feed : app.dataStore.getFeeds()) {
            if (feed.getGuid().equals(name.toLowerCase())) {
                FeedItem item = new FeedItem();
                item.setGuid("x");
                app.dataStore.addNewItems(feed, Collections.singletonList(item));
            }
        }
    }

    /** The grid's rows as titles with their labels, "|" for a divider; header (-1) and footer (-2) checked. */
    List<String> load() {
        // Calling doInBackground directly runs the load on the test thread and skips posting
        // results to the adapter.
        ChannelModel.LoadTask task = grid.new LoadTask();
        task.doInBackground();
        List<ChannelModel.ChannelItem> rows = task.resultItems;
        assertEquals(Long.valueOf(-1), rows.get(0).moduleId);
        assertEquals(Long.valueOf(-2), rows.get(rows.size() - 1).moduleId);
        List<String> titles = new ArrayList<>();
        for (ChannelModel.ChannelItem row : rows.subList(1, rows.size() - 1))
            titles.add(row.isFullWidth ? "|" : row.title + (row.label == null ? "" : "(" + row.label + ")"));
        return titles;
    }

    @Test
    public void sortOrdersStickyAndDividers() {
        setUp("D", "Explore:Explore", "Feed:Alpha", "Forum:Talk", "Feed:Beta", "FeedGroup:Group", "Divider:Line", "FeedQuery:Query:sticky", "Downloads:Downloads", "Home:Home");
        addUnread("Beta");

        // In sort order 0 the sticky Query leads and Talk comes next. Downloads, Home and the
        // divider's own title never appear as cells; the divider shows as "|".
        app.preferences.setHomeSortOrder(0);
        assertEquals("[Query, Talk, Alpha, Beta(1), Group, Explore, |]", load().toString());

        app.preferences.setHomeSortOrder(1);
        // Order 1 moves Beta, with its unread item, ahead of Alpha.
        assertEquals("[Query, Talk, Beta(1), Alpha, Group, Explore, |]", load().toString());

        app.dataStore.setModuleStickyOnTop(moduleId("Query"), false);
        app.dataStore.setModuleStickyOnTop(moduleId("Beta"), true);
        // Once no longer sticky, Query moves after the divider.
        assertEquals("[Beta(1), Talk, Alpha, Group, Explore, |, Query]", load().toString());
    }

    @Test
    public void placeholderSplicesGroupsAndFeedsInPlace() {
        setUp("D", "Explore:Explore", "Feed:Alpha", "Placeholder:Feeds-Here", "FeedGroup:Group", "Feed:Beta", "Forum:Talk");
        // The placeholder shows no row of its own. Group, then Alpha and Beta, follow Explore.
        assertEquals("[Talk, Explore, Group, Alpha, Beta]", load().toString());
    }

    @Test
    public void navigationModeTKeepsLauncherModulesAndExplore() {
        setUp("T", "Explore:Explore:hidden", "Feed:Alpha", "Feed:Beta:hidden", "FeedQuery:Query:hidden");
        // Hidden Beta and Query drop out in mode "T", while Explore stays though it is hidden too.
        assertEquals("[Alpha, Explore]", load().toString());
    }
}
