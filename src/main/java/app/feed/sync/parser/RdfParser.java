/*
 * Parses RSS 1.0 documents by supplying FeedParser's two hooks: the root-element test and a
 * handler for each element. readElement gets the element name, its parent, and either a null item
 * or the item being filled. A null item means channel-level content: it takes the channel title
 * and the first image url. Inside an item it takes the guid, title, link and first description,
 * and it ignores every other element.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0 (RDF): rdf:RDF with channel, image and item as siblings; dates are dc:date. */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext context) {
        super(context, RSS1, "item");
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return RDF.equals(namespace) && "RDF".equals(name);
    }

    @Override
    protected void readElement(XmlPullParser parser, String name, String parent, Feed feed, FeedItem item) throws Exception {
        if (item == null) {
            if ("channel".equals(parent) && "title".equals(name))
                feed.setTitle(text(parser));
            else if ("image".equals(parent) && "url".equals(name) && feed.getImageLink() == null)
                feed.setImageLink(text(parser));
        } else if ("item".equals(name)) {
            // When the item element itself starts, its guid is read from the about attribute in
            // the RDF namespace rather than from any child element.
            item.setGuid(parser.getAttributeValue(RDF, "about"));
        } else if ("title".equals(name)) {
            item.setTitle(text(parser));
        } else if ("link".equals(name)) {
            item.setLink(text(parser));
        } else if ("description".equals(name) && item.getDescription() == null) {
            item.setDescription(text(parser));
        }
    }
}
