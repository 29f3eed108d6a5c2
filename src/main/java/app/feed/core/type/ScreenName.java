/*
 * Holds a single screen name, FeedArticleView.
 */
package app.feed.core.type;

public enum ScreenName { FeedArticleView }
