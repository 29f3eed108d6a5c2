/*
 * Parses RSS 0.9x and 2.0 documents, whose root rss element is in no namespace, by supplying
 * FeedParser's root test and element handler. With no current item, readElement takes the channel
 * title and the first image url. Inside an item it sets the title, link, guid, publication date,
 * first description, and the enclosure's url and type. Every other element is ignored.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 0.9x / 2.0: rss/channel/item. */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext context) {
        super(context, "", "item");
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return "".equals(namespace) && "rss".equals(name);
    }

    @Override
    protected void readElement(XmlPullParser parser, String name, String parent, Feed feed, FeedItem item) throws Exception {
        if (item == null) {
            if ("channel".equals(parent) && "title".equals(name))
                feed.setTitle(text(parser));
            else if ("image".equals(parent) && "url".equals(name) && feed.getImageLink() == null)
                feed.setImageLink(text(parser));
        } else if ("title".equals(name)) {
            item.setTitle(text(parser));
        } else if ("link".equals(name)) {
            item.setLink(text(parser));
        } else if ("guid".equals(name)) {
            item.setGuid(text(parser));
        } else if ("pubDate".equals(name)) {
            // RFC 822; the day name is optional
            String date = text(parser);
            // Without a comma, indexOf gives -1, so substring(0) keeps the whole string. With a
            // day name, everything up to and including the comma is dropped, and the rest is
            // trimmed before it is matched against the pattern.
            item.setPubDate(parseDate(date.substring(date.indexOf(',') + 1).trim(), "d MMM yyyy HH:mm:ss Z"));
        } else if ("description".equals(name) && item.getDescription() == null) {
            // Only the first description is kept. A later one is skipped because the item's
            // description is already non-null.
            item.setDescription(text(parser));
        } else if ("enclosure".equals(name)) {
            setEnclosure(item, parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
        }
    }
}
