/*
 * Holds the app-wide settings from imported metadata. These are the feature switches, the
 * navigation mode and the Guids of the explore modules.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowExploreFeed;
    public boolean IsAllowSwitchLayout;
    public String ExploreFeedModuleGuid;
    public String ExploreForumModuleGuid;
    public String NavigationMode;
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
}
