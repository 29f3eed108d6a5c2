/*
 * SQLite store in app.db for modules, feeds and feed items. importMetadata seeds modules and feeds
 * from the metadata, addNewItems adds fetched items keyed per feed by guid or link, and
 * readModules and readItems turn rows into objects. Every item list passes through getItems, which
 * adds the deleted and hide-read filters and the sort order from the app's settings, so changing a
 * setting affects every list. Flags such as read, star and deleted are stored as 0/1 integers and
 * become booleans when rows are read.
 */
package com.appyet.context;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.entity.FeedGroupData;

/** The app's SQLite store of modules, feeds and feed items. */
public class DataStore extends SQLiteOpenHelper {
    /**
     * readItems reads these columns by position (0 is FeedItemId, 14 is IsDeleted), so reordering
     * or inserting a column here must be matched there.
     */
    public static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, ImageLink, EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";

    public final ApplicationContext context;

    public DataStore(ApplicationContext context) {
        // Schema version 1; onCreate builds the tables the first time app.db is opened.
        super(context, "app.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsSubscribed defaults to 1 and the other flags to 0, so a row inserted without them is a
        // subscribed, ordinary module.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT, Type TEXT, Name TEXT, Icon TEXT, JsonData TEXT, GroupName TEXT, Layout TEXT, IsCreatedByUser INTEGER DEFAULT 0, IsStickyOnTop INTEGER DEFAULT 0, IsHomeLauncherVisible INTEGER DEFAULT 0, IsSubscribed INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, Etag TEXT, LastModified TEXT)");
        // PubDate holds epoch milliseconds; addNewItems writes them and readItems turns them back
        // into a Date.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0)");
        // Covers the per-feed guid lookups in addNewItems and the FeedId filters in the item
        // queries.
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Imports the metadata's modules (under their metadata ids) and their feeds; a module already stored (same Guid) is kept. */
    public synchronized void importMetadata(Metadata metadata) {
        // All inserts share one transaction: an exception before setTransactionSuccessful rolls
        // back the whole import, and endTransaction always runs.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                if (longQuery("SELECT ModuleId FROM Module WHERE Guid = ?", m.Guid) == null) {
                    ContentValues v = new ContentValues();
                    // The metadata's own id is inserted as ModuleId, so feeds' ModuleId values
                    // from the same metadata point at the right module.
                    v.put("ModuleId", m.Id);
                    v.put("Guid", m.Guid);
                    v.put("Type", m.Type);
                    v.put("Name", m.Name);
                    v.put("Icon", m.Icon);
                    v.put("JsonData", m.JsonData);
                    v.put("GroupName", m.GroupName);
                    v.put("Layout", m.Layout);
                    v.put("IsHomeLauncherVisible", m.IsHomeLauncherVisible);
                    v.put("IsSubscribed", m.IsSubscribed);
                    db.insert("Module", null, v);
                }
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                // Feeds are matched by Guid across all modules, not within one module.
                if (longQuery("SELECT FeedId FROM Feed WHERE Guid = ?", f.Guid) != null)
                    continue;
                ContentValues v = new ContentValues();
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                v.put("FeedType", f.FeedType);
                // Etag, LastModified and ImageLink start null until updateFeed fills them.
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- modules

    public List<Module> getModules() {
        // Only subscribed modules, in id order.
        return readModules("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId");
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", String.valueOf(moduleId));
        // Null when no row has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleStickyOnTop(Long moduleId, boolean sticky) {
        update("UPDATE Module SET IsStickyOnTop = ? WHERE ModuleId = ?", sticky ? 1 : 0, moduleId);
    }

    public void setSubscribed(Long moduleId, boolean subscribed) {
        update("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed ? 1 : 0, moduleId);
    }

    public void setLayout(Long moduleId, String layout) {
        update("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    /** Drops the items of feeds whose module is no longer subscribed. */
    public void cleanUp() {
        // Only the items go; the module and feed rows stay.
        update("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    // ---- feeds

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<Feed>();
        // The subquery counts, per feed, the items neither read nor deleted; the hide-read setting
        // has no effect on this count.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.*, (SELECT COUNT(*) FROM FeedItem i WHERE i.FeedId = f.FeedId AND i.IsRead = 0 AND i.IsDeleted = 0) AS UnreadCount FROM Feed f ORDER BY f.FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // valueOf throws IllegalArgumentException for stored text that is not the name of
                // a FeedTypeEnum constant.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setEtag(c.getString(c.getColumnIndexOrThrow("Etag")));
                feed.setLastModified(c.getString(c.getColumnIndexOrThrow("LastModified")));
                feed.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("UnreadCount")));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public void updateFeed(Feed feed) {
        // COALESCE keeps the stored title and image when the feed's are null, but Etag and
        // LastModified are always overwritten: title null with etag "x" leaves Title as stored and
        // sets Etag to "x".
        update("UPDATE Feed SET Title = COALESCE(?, Title), ImageLink = COALESCE(?, ImageLink), Etag = ?, LastModified = ? WHERE FeedId = ?",
                feed.getTitle(), feed.getImageLink(), feed.getEtag(), feed.getLastModified(), feed.getFeedId());
    }

    public long getFeedsUnreadCount(List<String> feedGuids) {
        // Returns 0 without querying, because placeholders(0) would still produce a "?" with no
        // value to bind.
        if (feedGuids == null || feedGuids.isEmpty())
            return 0;
        // One placeholder per guid, bound in list order.
        Long count = longQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(feedGuids.size()) + "))", feedGuids.toArray(new String[0]));
        return count == null ? 0 : count;
    }

    public Long getQueryUnreadCount(String query) {
        // The caller's condition is inserted as SQL text in brackets, so OR terms in it cannot
        // combine with the added read and deleted conditions.
        return longQuery("SELECT COUNT(*) FROM FeedItem WHERE (" + query + ") AND IsRead = 0 AND IsDeleted = 0");
    }

    // ---- items

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        return getItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Substring match on title or description; % or _ inside term also act as LIKE wildcards.
        String like = "%" + term + "%";
        return getItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        // The group's feeds are named by guid, one bound placeholder each.
        return getItems("FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(data.feeds.size()) + "))", data.feeds.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // Only items whose feed belongs to a subscribed module.
        return getItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))", null, limit, offset);
    }

    public List<FeedItem> getDownloadItems(String where, List<Long> ids, long limit, long offset) {
        // The ids are bound as strings, one placeholder each; where is the caller's SQL and is
        // bracketed below.
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = String.valueOf(ids.get(i));
        return getItems("(" + where + ") AND FeedItemId IN (" + placeholders(args.length) + ")", args, limit, offset);
    }

    /** Items matching the condition, in the chosen sort order, without deleted ones and, while hidden, read ones. */
    public List<FeedItem> getItems(String where, String[] args, long limit, long offset) {
        // where follows an AND without brackets, so callers that use OR bracket it themselves, as
        // searchItems and getDownloadItems do.
        String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND " + where;
        if (context.settings.isHideRead())
            sql += " AND IsRead = 0";
        // Sort order 1 lists oldest first; any other value lists newest first.
        String order = context.settings.getSortOrder() == 1 ? "ASC" : "DESC";
        // FeedItemId breaks ties between equal PubDates, so pages stay consistent; e.g. limit 20
        // with offset 40 returns items 41 to 60 in that order.
        sql += " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT " + limit + " OFFSET " + offset;
        return readItems(sql, args);
    }

    public List<FeedItem> reloadItems(List<FeedItem> items) {
        List<String> ids = new ArrayList<String>();
        for (FeedItem item : items) {
            // Skips null items, missing ids and negative ids; a failed insert leaves -1.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0)
                ids.add(String.valueOf(item.getFeedItemId()));
        }
        if (ids.isEmpty())
            return new ArrayList<FeedItem>();
        // No ORDER BY, so the returned order need not match items, and ids no longer in the table
        // are simply missing.
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0]));
    }

    /** Stores the items not stored yet for this feed (matched by guid, else link); returns how many were new. */
    public synchronized int addNewItems(Feed feed, List<FeedItem> items) {
        // Synchronized and wrapped in one transaction, so two concurrent imports for a feed cannot
        // both pass the duplicate check for the same key.
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Guid is preferred as the key: an item with a null guid and link L is matched on
                // Link = L; an item with neither is skipped.
                String key = item.getGuid() != null ? item.getGuid() : item.getLink();
                String column = item.getGuid() != null ? "Guid" : "Link";
                if (key == null || longQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND " + column + " = ?", String.valueOf(feed.getFeedId()), key) != null)
                    continue;
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                v.put("Guid", item.getGuid());
                v.put("Title", item.getTitle());
                v.put("Link", item.getLink());
                v.put("Description", item.getDescription());
                // A missing date is stored as the insert time, so such an item sorts as the
                // newest.
                v.put("PubDate", item.getPubDate() == null ? System.currentTimeMillis() : item.getPubDate().getTime());
                v.put("ImageLink", item.getImageLink());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureType", item.getEnclosureType());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                // Writes the new row id back into the item; SQLiteDatabase.insert returns -1 when
                // a row cannot be inserted.
                item.setFeedItemId(db.insert("FeedItem", null, v));
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public void markAllRead() {
        // Covers every item, including deleted ones and those of unsubscribed modules.
        update("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0");
    }

    /** Marks a module's items read; a FeedGroup module's are those of its feeds. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup module lists its feeds by guid in its JsonData, instead of owning them
        // through ModuleId.
        if (module != null && "FeedGroup".equals(module.getType())) {
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            // A missing or empty feed list marks nothing.
            if (data != null && data.feeds != null && !data.feeds.isEmpty())
                update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(data.feeds.size()) + "))", data.feeds.toArray());
        } else {
            // Other module types, and ids with no module row, are matched through the feeds'
            // ModuleId.
            update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", moduleId);
        }
    }

    public void markQueryRead(String query) {
        // The caller's condition is bracketed SQL text, as in getQueryUnreadCount.
        update("UPDATE FeedItem SET IsRead = 1 WHERE (" + query + ")");
    }

    public void markItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Same id filter as reloadItems; each item is a separate UPDATE.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0)
                setRead(item, true);
        }
    }

    public void setRead(FeedItem item, boolean read) {
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read ? 1 : 0, item.getFeedItemId());
    }

    public void setStar(Long feedItemId, boolean star) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star ? 1 : 0, feedItemId);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted ? 1 : 0, item.getFeedItemId());
        // Also updates the in-memory item, so lists holding it show the change without reloading.
        item.setIsDeleted(deleted);
    }

    public synchronized int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        // Counts only the items with a usable id; each is updated separately by setDeleted, with
        // no shared transaction.
        int count = 0;
        for (FeedItem item : items) {
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                continue;
            setDeleted(item, deleted);
            count++;
        }
        return count;
    }

    // ---- helpers

    public static String placeholders(int count) {
        // Always yields at least one placeholder: 3 gives "?,?,?" and 0 gives "?".
        return TextUtils.join(",", java.util.Collections.nCopies(Math.max(count, 1), "?"));
    }

    public void update(String sql, Object... args) {
        // execSQL binds args in order, so callers pass 0 or 1 for flags and the id last.
        getWritableDatabase().execSQL(sql, args);
    }

    public Long longQuery(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Null when there is no row or the first column is NULL; COUNT(*) always yields a row,
            // while a Guid lookup with no match yields null.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    public List<Module> readModules(String sql, String... args) {
        List<Module> modules = new ArrayList<Module>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                // Columns are found by name, so the column order of SELECT * does not matter here,
                // unlike in readItems.
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                m.setIcon(c.getString(c.getColumnIndexOrThrow("Icon")));
                m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                m.setGroupName(c.getString(c.getColumnIndexOrThrow("GroupName")));
                m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                m.setIsCreatedByUser(c.getInt(c.getColumnIndexOrThrow("IsCreatedByUser")) == 1);
                m.setIsStickyOnTop(c.getInt(c.getColumnIndexOrThrow("IsStickyOnTop")) == 1);
                m.setIsHomeLauncherVisible(c.getInt(c.getColumnIndexOrThrow("IsHomeLauncherVisible")) == 1);
                m.setIsSubscribed(c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) == 1);
                modules.add(m);
            }
        }
        return modules;
    }

    public List<FeedItem> readItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                // Read by position in ITEM_COLUMNS order; the item's feed is a stub holding only
                // its id.
                item.setFeedItemId(c.getLong(0));
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(1));
                item.setFeed(feed);
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                // A NULL PubDate, duration or position stays null rather than becoming 0.
                item.setPubDate(c.isNull(6) ? null : new Date(c.getLong(6)));
                item.setImageLink(c.getString(7));
                item.setEnclosureLink(c.getString(8));
                item.setEnclosureType(c.getString(9));
                item.setEnclosureDuration(c.isNull(10) ? null : c.getInt(10));
                item.setEnclosureCurrentPosition(c.isNull(11) ? null : c.getInt(11));
                item.setIsRead(c.getInt(12) == 1);
                item.setIsStar(c.getInt(13) == 1);
                item.setIsDeleted(c.getInt(14) == 1);
                items.add(item);
            }
        }
        return items;
    }
}
