/*
 * One ordered list of Guids; nothing else is kept.
 */
package app.feed.entity;

import java.util.List;

/** A FeedGroup module's JSON data: the Guids of the feeds it groups. */
public class FeedGroupData {
    public List<String> feeds;
}
