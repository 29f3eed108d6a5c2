/*
 * Syncs Feed and Media feeds on a background SyncTask. Each task raises runningCount before it
 * starts, parses every matching stored feed, links the items through prepareItem and stores the
 * new ones through processItems. When it ends, it lowers the count, records updatedCount and
 * broadcasts both context actions to this package.
 */
package com.appyet.context;

import android.content.Intent;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.util.AppTask;
import app.core.util.ErrorLogger;
import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;

/** Fetches the subscribed Feed and Media modules' feeds and stores their new items. */
public class SyncManager {
    public final ApplicationContext context;
    /**
     * Counts tasks started and not yet finished; above zero means a sync is under way. It is
     * changed and read only while holding this manager's lock.
     */
    public int runningCount;
    public int updatedCount;

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public void startSync(Object listener, boolean forced) {
        syncAll(forced);
    }

    public void syncAll(boolean forced) {
        new SyncTask(null, forced).execute();
    }

    public void syncModule(Long moduleId, boolean forced) {
        new SyncTask(moduleId, forced).execute();
    }

    public synchronized int getRunningCount() {
        return runningCount;
    }

    /** New items of the last finished sync. */
    public int getUpdatedCount() {
        return updatedCount;
    }

    /**
     * Must run before processItems, which takes the target feed from the first item. An item
     * without its own image takes the feed's image.
     */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getImageLink() == null)
            item.setImageLink(feed.getImageLink());
    }

    /** Orders the items newest first and, when asked, stores the new ones; returns how many were stored. */
    public int processItems(List<FeedItem> items, boolean store) {
        // Sorts the caller's list in place, newest first. A missing date counts as 0, so undated
        // items go last: dates 10, null, 20 become 20, 10, null.
        Collections.sort(items, new Comparator<FeedItem>() {
            @Override
            public int compare(FeedItem a, FeedItem b) {
                long ta = a.getPubDate() == null ? 0 : a.getPubDate().getTime();
                long tb = b.getPubDate() == null ? 0 : b.getPubDate().getTime();
                return Long.compare(tb, ta);
            }
        });
        if (!store || items.isEmpty())
            return 0;
        // Every item is stored under the first item's feed, so the list must come from one feed.
        return context.dataStore.addNewItems(items.get(0).getFeed(), items);
    }

    /** Parses with the parser of the feed's type; a feed of unknown type is tried as RSS, Atom, then RDF. */
    public ParseResult parse(Feed feed) {
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM)
            return new AtomParser(context).parse(feed);
        if (feed.getFeedType() == Feed.FeedTypeEnum.RDF)
            return new RdfParser(context).parse(feed);
        ParseResult result = new RssParser(context).parse(feed);
        // The fallback applies only to a feed of unknown type and only on Failed. A feed typed RSS
        // that fails returns that failure, and any other status stops the chain.
        if (feed.getFeedType() == null && result.getStatus() == ParseResult.Status.Failed)
            result = new AtomParser(context).parse(feed);
        if (feed.getFeedType() == null && result.getStatus() == ParseResult.Status.Failed)
            result = new RdfParser(context).parse(feed);
        return result;
    }

    public class SyncTask extends AppTask<Void, Void, Integer> {
        public final Long moduleId;
        public final boolean forced;

        public SyncTask(Long moduleId, boolean forced) {
            this.moduleId = moduleId;
            this.forced = forced;
        }

        @Override
        public void onPreExecute() {
            synchronized (SyncManager.this) {
                runningCount++;
            }
        }

        @Override
        public Integer doInBackground(Void... params) {
            int updated = 0;
            Map<Long, Module> modules = new HashMap<Long, Module>();
            for (Module module : context.dataStore.getModules())
                modules.put(module.getModuleId(), module);
            for (Feed feed : context.dataStore.getFeeds()) {
                Module module = modules.get(feed.getModuleId());
                // Skips feeds with no stored module or whose module type is neither Feed nor
                // Media. For a single-module sync, it also skips feeds of other modules.
                if (module == null || !("Feed".equals(module.getType()) || "Media".equals(module.getType())))
                    continue;
                if (moduleId != null && !moduleId.equals(module.getModuleId()))
                    continue;
                // An error in one feed is logged and the loop goes on, so a bad feed does not stop
                // the rest of the sync.
                try {
                    ParseResult result = parse(feed);
                    // Any status other than Success leaves the stored feed and its items as they
                    // are.
                    if (result.getStatus() != ParseResult.Status.Success)
                        continue;
                    context.dataStore.updateFeed(feed);
                    List<FeedItem> items = result.getFeed().getFeedItems();
                    for (FeedItem item : items)
                        prepareItem(feed, item);
                    updated += processItems(items, true);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return updated;
        }

        @Override
        public void onPostExecute(Integer updated) {
            synchronized (SyncManager.this) {
                runningCount--;
            }
            updatedCount = updated == null ? 0 : updated;
            // A null result counts as 0 new items. Both actions are sent only to this package, and
            // "moduleid" is added only for a single-module sync.
            for (String action : new String[]{context.broadcastAction, context.refreshAction}) {
                Intent intent = new Intent(action);
                intent.setPackage(context.getPackageName());
                intent.putExtra("forced", forced);
                if (moduleId != null)
                    intent.putExtra("moduleid", moduleId.longValue());
                context.sendBroadcast(intent);
            }
        }
    }
}
