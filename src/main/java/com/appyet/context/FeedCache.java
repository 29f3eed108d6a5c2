/*
 * Holds feed lists shared through ApplicationContext and finds the rows of query modules in the
 * data store. getQueryItems links a stored Module to its bundled metadata by Guid, and then links
 * that metadata module to its query by Id.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Hashtable;
import java.util.List;

/** The feeds an open item list last loaded, and the items of query modules. */
public class FeedCache {
    public final ApplicationContext context;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** The items of a FeedQuery module: its metadata query, run as given. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        // The first match wins. Each query is checked against every metadata module, and the first
        // query whose ModuleId equals the Id of a module with the given Guid is wrapped in
        // parentheses and used as the item condition. With no match, or a null Guid, the result is
        // null rather than an empty list.
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid()))
                    return context.dataStore.getItems("(" + sql.Query + ")", null, limit, offset);
            }
        }
        return null;
    }
}
