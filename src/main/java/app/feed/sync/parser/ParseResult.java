/*
 * Holds a parse outcome (Success, Failed or NoChange) and the Feed that goes with it. Both are
 * fixed when the object is built.
 */
package app.feed.sync.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
