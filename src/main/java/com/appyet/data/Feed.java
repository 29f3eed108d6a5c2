/*
 * Plain data holder for one subscribed feed, both as stored and as parsed. SyncManager chooses a
 * parser by feedType, and after a successful parse it reads the new items from feedItems of the
 * parsed result.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    /**
     * Links the feed to Module.moduleId; SyncManager skips feeds whose id finds no module.
     */
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * Null means the format is not known yet; parse then tries RSS, Atom and RDF in that order
     * until one does not fail.
     */
    private FeedTypeEnum feedType;
    private String etag;
    private String lastModified;
    private int unreadCount;
    /**
     * SyncManager reads this from a parse result's feed, and prepareItem then points each item
     * back at its stored feed.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    /** HTTP validators of the last fetch, sent back so an unchanged feed answers 304. */
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
