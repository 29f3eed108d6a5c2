/*
 * Holds one feed of imported metadata, tied to its module by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String FeedType;
    public boolean IsAllowDelete;
}
