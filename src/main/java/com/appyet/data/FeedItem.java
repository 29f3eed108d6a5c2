/*
 * One article or episode with its media enclosure, the states a user changes, and the list's
 * download display state. compare and applyChange cover the same four user states, so after
 * applyChange copies one item's changes onto another, compare returns true for the pair.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum { None }

    /** Download state as the list shows it: -2 not polled yet, -1 no download, else Download.STATE_*. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * Set by SyncManager.prepareItem. processItems reads the first item's feed to decide where the
     * whole list is stored, so it must be set by then.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    /**
     * May be null; processItems then treats the item as time 0 and sorts it after all dated items.
     */
    private Date pubDate;
    /**
     * prepareItem fills this with the feed's image when the parser gave none.
     */
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    /**
     * The play position. Objects.equals in compare treats two nulls as equal, so items never
     * played compare as the same.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Starts at None, the only value of FlagEnum.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The media this item plays or downloads. */
    public String getMediaUrl() {
        // DownloadTracker looks up enclosureLink after Uri.parse, so an item without an enclosure
        // has no download and the MediaManager actions do nothing for it.
        return enclosureLink;
    }

    /** True when the states a user can change (read, star, deleted, play position) are the same. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Content such as title, link or dates is not compared, so two versions of an item that
        // differ only there count as the same.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies exactly the fields that compare checks, leaving content and feed untouched.
     */
    public void applyChange(FeedItem from) {
        isRead = from.isRead;
        isStar = from.isStar;
        isDeleted = from.isDeleted;
        enclosureCurrentPosition = from.enclosureCurrentPosition;
    }
}
