/*
 * parse fetches the feed with a conditional GET, lets the subclass check the root, and then
 * readDocument walks the document once. The walk keeps the chain of open element names, so each
 * start tag knows its parent and whether it sits inside an item. Elements in the format's
 * namespace go to readElement and all others to readExtension; both fill the shared Feed and the
 * current FeedItem. Items still without an image then take the first img from their description.
 */
package app.feed.sync.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed and walks its document; the format's own elements go to the subclass, the common
 * extensions (content, Dublin Core, Media RSS, podcast duration and image) are read here.
 */
public abstract class FeedParser {
    /**
     * Compared with getNamespace(), which returns these URIs only because parse turns namespace
     * processing on.
     */
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Group 1 is the src of an img tag, in either quote style and any letter case.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext context;
    /** Namespace of the format's own elements and the local name of its item element. */
    private final String namespace;
    private final String itemName;

    protected FeedParser(ApplicationContext context, String namespace, String itemName) {
        this.context = context;
        this.namespace = namespace;
        this.itemName = itemName;
    }

    protected abstract boolean isRoot(String namespace, String name);

    /**
     * Reads one of the format's own elements. item is the item the element belongs to (the item element
     * itself or its direct child), else null; parent is the enclosing element's local name.
     */
    protected abstract void readElement(XmlPullParser parser, String name, String parent, Feed feed, FeedItem item) throws Exception;

    /**
     * Never throws: failures are logged and returned as Failed, and the connection is closed on
     * every path. Items and stored validators change only on Success.
     */
    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The stored validators let the server answer 304 without a body, which leaves items
            // and validators untouched.
            if (feed.getEtag() != null)
                connection.setRequestProperty("If-None-Match", feed.getEtag());
            if (feed.getLastModified() != null)
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
                return new ParseResult(ParseResult.Status.NoChange, feed);
            if (code != HttpURLConnection.HTTP_OK)
                return new ParseResult(ParseResult.Status.Failed, feed);
            List<FeedItem> items;
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // The namespace checks here and in subclasses depend on this.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                parser.nextTag();
                if (!isRoot(parser.getNamespace(), parser.getName()))
                    return new ParseResult(ParseResult.Status.Failed, feed);
                items = readDocument(parser, feed);
            }
            // Reached only after a full parse; a missing header stores null, so the next fetch
            // sends no such validator.
            feed.setEtag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            feed.setFeedItems(items);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Starts on the root start tag. item is the FeedItem last started and stays set after its
     * element ends, so whether an element belongs to it is decided by its parent or path.
     */
    private List<FeedItem> readDocument(XmlPullParser parser, Feed feed) throws Exception {
        List<FeedItem> items = new ArrayList<FeedItem>();
        List<String> path = new ArrayList<String>();
        path.add(parser.getName());
        FeedItem item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            // Trims the path to this tag's ancestors: depth d means d-1 of them. In rss > channel
            // > item > title, title at depth 4 finds [rss, channel, item] with parent item; the
            // next item at depth 3 trims back to [rss, channel].
            while (path.size() >= parser.getDepth())
                path.remove(path.size() - 1);
            String ns = parser.getNamespace();
            String name = parser.getName();
            String parent = path.get(path.size() - 1);
            path.add(name);
            // The item is listed at once so its children fill it in place; readElement also sees
            // the item element itself.
            if (namespace.equals(ns) && itemName.equals(name)) {
                item = new FeedItem();
                item.setFeed(feed);
                items.add(item);
                readElement(parser, name, parent, feed, item);
            } else if (namespace.equals(ns)) {
                readElement(parser, name, parent, feed, itemName.equals(parent) ? item : null);
            } else {
                // Extensions belong to the item at any depth inside it, matched by local name.
                readExtension(parser, ns, name, feed, path.contains(itemName) ? item : null);
            }
        }
        // the parser ends a cut-off document without complaint
        if (parser.getDepth() > 0)
            throw new XmlPullParserException("Unexpected end of document");
        // Fallback: a description containing <img src='a.jpg'> gives the image a.jpg when no other
        // image was found.
        for (FeedItem feedItem : items) {
            if (feedItem.getImageLink() == null && feedItem.getDescription() != null) {
                Matcher m = IMG.matcher(feedItem.getDescription());
                if (m.find())
                    feedItem.setImageLink(m.group(1));
            }
        }
        return items;
    }

    /**
     * Outside items, only the first podcast channel image is read. Inside items, content:encoded
     * always replaces the description, the Dublin Core date and media images only fill empty
     * fields, and the duration always overwrites.
     */
    private void readExtension(XmlPullParser parser, String ns, String name, Feed feed, FeedItem item) throws Exception {
        if (item == null) {
            if (ITUNES.equals(ns) && "image".equals(name) && feed.getImageLink() == null)
                feed.setImageLink(parser.getAttributeValue(null, "href"));
        } else if (CONTENT.equals(ns) && "encoded".equals(name)) {
            item.setDescription(text(parser));
        } else if (DC.equals(ns) && "date".equals(name) && item.getPubDate() == null) {
            item.setPubDate(parseIsoDate(text(parser)));
        } else if (MEDIA.equals(ns) && "thumbnail".equals(name)) {
            setImage(item, parser.getAttributeValue(null, "url"));
        } else if (MEDIA.equals(ns) && "content".equals(name)) {
            String type = parser.getAttributeValue(null, "type");
            if ("image".equals(parser.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/")))
                setImage(item, parser.getAttributeValue(null, "url"));
        } else if (ITUNES.equals(ns) && "duration".equals(name)) {
            item.setEnclosureDuration(parseDuration(text(parser)));
        }
    }

    /**
     * nextText needs a start tag whose content is only text and leaves the parser on its end tag;
     * child elements make it throw, which fails the whole parse.
     */
    protected static String text(XmlPullParser parser) throws Exception {
        return parser.nextText().trim();
    }

    protected static void setImage(FeedItem item, String url) {
        if (item.getImageLink() == null && url != null)
            item.setImageLink(url);
    }

    /** An image enclosure becomes the item's image, an audio or video one its media. */
    protected static void setEnclosure(FeedItem item, String url, String type) {
        if (url == null || type == null)
            return;
        if (type.startsWith("image/")) {
            setImage(item, url);
        } else if ((type.startsWith("audio/") || type.startsWith("video/")) && item.getEnclosureLink() == null) {
            item.setEnclosureLink(url);
            item.setEnclosureType(type);
        }
    }

    /** Seconds, m:ss or h:mm:ss, in milliseconds. */
    protected static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            for (String part : text.split(":"))
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            return seconds * 1000;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Locale.US lets month and day names parse whatever the device language; a new formatter is
     * made per call, so no formatter is shared between threads. Any failure gives null.
     */
    protected static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (Exception ex) {
            return null;
        }
    }

    /** ISO 8601 (2024-05-01T10:00:00Z, with an offset or fractional seconds, or a bare date). */
    protected static Date parseIsoDate(String text) {
        // Reduced to the single pattern below: a ten-character bare date first gets midnight UTC,
        // then fractional seconds are dropped, a trailing Z becomes +0000 and a colon offset is
        // folded, so 10:00:00.5+02:00 becomes 10:00:00+0200.
        if (text.length() == 10)
            text += "T00:00:00Z";
        text = text.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return parseDate(text, "yyyy-MM-dd'T'HH:mm:ssZ");
    }
}
