/*
 * Reads Atom documents for FeedParser: the root must be feed in the Atom namespace, entry elements
 * become items, and feed-level title and logo fill in the Feed.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0: feed/entry. */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext context) {
        super(context, ATOM, "entry");
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return ATOM.equals(namespace) && "feed".equals(name);
    }

    @Override
    protected void readElement(XmlPullParser parser, String name, String parent, Feed feed, FeedItem item) throws Exception {
        // Feed fields come only from direct children of feed, so an entry's author name, whose
        // parent is author, is ignored; the first logo or icon wins.
        if (item == null) {
            if ("feed".equals(parent) && "title".equals(name))
                feed.setTitle(text(parser));
            else if ("feed".equals(parent) && ("logo".equals(name) || "icon".equals(name)) && feed.getImageLink() == null)
                feed.setImageLink(text(parser));
        } else if ("title".equals(name)) {
            item.setTitle(text(parser));
        } else if ("id".equals(name)) {
            item.setGuid(text(parser));
        } else if ("link".equals(name)) {
            String rel = parser.getAttributeValue(null, "rel");
            String href = parser.getAttributeValue(null, "href");
            // Links without rel, or with alternate, give the first item link; enclosure links go
            // to setEnclosure with their MIME type; other rels are ignored.
            if ((rel == null || "alternate".equals(rel)) && item.getLink() == null)
                item.setLink(href);
            else if ("enclosure".equals(rel))
                setEnclosure(item, href, parser.getAttributeValue(null, "type"));
        } else if ("published".equals(name)) {
            item.setPubDate(parseIsoDate(text(parser)));
        } else if ("updated".equals(name) && item.getPubDate() == null) {
            item.setPubDate(parseIsoDate(text(parser)));
        } else if ("summary".equals(name) && item.getDescription() == null) {
            item.setDescription(text(parser));
        } else if ("content".equals(name) && !"xhtml".equals(parser.getAttributeValue(null, "type"))) {
            item.setDescription(text(parser));
        }
    }
}
