/*
 * Links a module, by its ModuleId, to the SQL condition that selects its items.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A condition on the FeedItem table, run as given. */
    public String Query;
}
