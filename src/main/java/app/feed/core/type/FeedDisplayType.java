/*
 * Eight constants naming what a feed view may display.
 */
package app.feed.core.type;

public enum FeedDisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }
