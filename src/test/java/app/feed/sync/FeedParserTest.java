/*
 * Tests the RSS, Atom and RDF parsers against a local FeedServer that serves stub files. Each test
 * gets a fresh server on PORT from setUp, and tearDown stops whichever server the field holds. The
 * parsers fill the passed Feed in place, and the parse helper checks both the status and that the
 * result carries that same Feed. The tests cover field extraction, cross-format rejection,
 * truncated XML and ETag-based no-change fetches.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.FeedParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    static final int PORT = 8781;
    /**
     * The expected links use this host and port rather than PORT, so they come from the feed files
     * as written, not from the URL they were fetched from.
     */
    static final String BASE = "http://127.0.0.1:8770/";

    ApplicationContext app;
    FeedServer server;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = FeedServer.start(PORT, new File("stubs/feeds"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Feed feed(String file) {
        Feed feed = new Feed();
        // Each feed points at the local server, so only the file name varies between tests.
        feed.setLink("http://127.0.0.1:" + PORT + "/" + file);
        return feed;
    }

    /**
     * Returns the result so a caller can make further checks. Most callers read the filled-in Feed
     * instead.
     */
    ParseResult parse(FeedParser parser, Feed feed, ParseResult.Status expected) {
        ParseResult result = parser.parse(feed);
        assertEquals(expected, result.getStatus());
        assertSame(feed, result.getFeed());
        return result;
    }

    @Test
    public void rss() {
        Feed feed = feed("news.rss");
        parse(new RssParser(app), feed, ParseResult.Status.Success);
        assertEquals("Sample News", feed.getTitle());
        assertEquals(BASE + "images/news.png", feed.getImageLink());
        // An ETag is stored after a successful fetch; secondFetchIsNoChange depends on it.
        assertNotNull(feed.getEtag());
        List<FeedItem> items = feed.getFeedItems();
        assertEquals(4, items.size());
        FeedItem first = items.get(0);
        assertEquals("New term timetable published", first.getTitle());
        assertEquals(BASE + "news/timetable.html", first.getLink());
        assertEquals("news-1", first.getGuid());
        assertEquals(1714987800000L, first.getPubDate().getTime());
        assertEquals("<p>The timetable for the new term is out. Classes start on Monday.</p>", first.getDescription());
        assertEquals(BASE + "images/item1.png", first.getImageLink());
        assertEquals(1714917600000L, items.get(1).getPubDate().getTime());
        assertEquals(BASE + "images/item2.png", items.get(1).getImageLink());
        // The third item's image equals the feed's own image, while the fourth item has neither a
        // guid nor an image, so missing values are left null.
        assertEquals(BASE + "images/news.png", items.get(2).getImageLink());
        assertNull(items.get(2).getEnclosureLink());
        assertNull(items.get(3).getGuid());
        assertNull(items.get(3).getImageLink());
    }

    @Test
    public void podcast() {
        Feed feed = feed("podcast.rss");
        parse(new RssParser(app), feed, ParseResult.Status.Success);
        assertEquals(BASE + "images/podcast.png", feed.getImageLink());
        List<FeedItem> items = feed.getFeedItems();
        assertEquals(3, items.size());
        assertEquals(BASE + "media/episode3.wav", items.get(0).getEnclosureLink());
        assertEquals("audio/wav", items.get(0).getEnclosureType());
        // Durations are parsed to Integer objects. The first and third episodes give the same
        // value.
        assertEquals(Integer.valueOf(1000), items.get(0).getEnclosureDuration());
        assertEquals(Integer.valueOf(2000), items.get(1).getEnclosureDuration());
        assertEquals(Integer.valueOf(1000), items.get(2).getEnclosureDuration());
    }

    @Test
    public void atom() {
        Feed feed = feed("blog.atom");
        parse(new AtomParser(app), feed, ParseResult.Status.Success);
        assertEquals("Sample Blog", feed.getTitle());
        assertEquals(BASE + "images/blog.png", feed.getImageLink());
        List<FeedItem> items = feed.getFeedItems();
        assertEquals(3, items.size());
        FeedItem first = items.get(0);
        assertEquals("Teaching with stories", first.getTitle());
        assertEquals("urn:sample:blog:3", first.getGuid());
        assertEquals(BASE + "blog/stories.html", first.getLink());
        assertEquals(1715169600000L, first.getPubDate().getTime());
        assertEquals("<p>Why stories help children remember.</p>", first.getDescription());
        assertEquals(BASE + "images/item1.png", first.getImageLink());
        assertEquals(1714634130000L, items.get(1).getPubDate().getTime());
        assertEquals(BASE + "images/item2.png", items.get(1).getImageLink());
    }

    @Test
    public void rdf() {
        Feed feed = feed("notes.rdf");
        parse(new RdfParser(app), feed, ParseResult.Status.Success);
        assertEquals("Sample Notes", feed.getTitle());
        assertEquals(BASE + "images/notes.png", feed.getImageLink());
        List<FeedItem> items = feed.getFeedItems();
        assertEquals(3, items.size());
        // In RDF the item's guid and link are the same URL.
        assertEquals(BASE + "notes/3.html", items.get(0).getGuid());
        assertEquals(BASE + "notes/3.html", items.get(0).getLink());
        assertEquals("Parents' meeting", items.get(0).getTitle());
        assertEquals("The parents' meeting moves to Thursday.", items.get(0).getDescription());
        assertEquals(1715011200000L, items.get(0).getPubDate().getTime());
        assertEquals(1713139200000L, items.get(2).getPubDate().getTime());
    }

    @Test
    public void otherFormatsFail() {
        // Each parser rejects a well-formed feed of another format, and a missing file also ends
        // as Failed rather than throwing.
        parse(new RssParser(app), feed("blog.atom"), ParseResult.Status.Failed);
        parse(new AtomParser(app), feed("notes.rdf"), ParseResult.Status.Failed);
        parse(new RdfParser(app), feed("news.rss"), ParseResult.Status.Failed);
        parse(new RssParser(app), feed("missing.rss"), ParseResult.Status.Failed);
    }

    @Test
    public void brokenXmlFails() throws Exception {
        Path dir = Files.createTempDirectory("feeds");
        String rss = new String(Files.readAllBytes(new File("stubs/feeds/news.rss").toPath()), StandardCharsets.UTF_8);
        // Cuts news.rss just before its first closing item tag, leaving an unterminated document.
        Files.write(dir.resolve("broken.rss"), rss.substring(0, rss.indexOf("</item>")).getBytes(StandardCharsets.UTF_8));
        // The old server must stop before a new one can bind the same port. tearDown then stops
        // this replacement, because the field now holds it.
        server.stop();
        server = FeedServer.start(PORT, dir.toFile());
        Feed feed = feed("broken.rss");
        parse(new RssParser(app), feed, ParseResult.Status.Failed);
        // A failed parse leaves the feed's item list unset rather than partly filled.
        assertNull(feed.getFeedItems());
    }

    @Test
    public void secondFetchIsNoChange() {
        Feed feed = feed("notes.rdf");
        parse(new RdfParser(app), feed, ParseResult.Status.Success);
        // The stored ETag makes the server report no change on the second fetch. Clearing it
        // brings a full Success again.
        parse(new RdfParser(app), feed, ParseResult.Status.NoChange);
        feed.setEtag(null);
        parse(new RdfParser(app), feed, ParseResult.Status.Success);
    }
}
