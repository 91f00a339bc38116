/*
 * Robolectric tests that sync a feed served by a local server into the content provider and read
 * it back. Each test starts a LocalServer on the sample feed, runs the sync through the intent the
 * lock screen would send, and queries the provider URI from the string resource. They check order
 * and deduplication across syncs, access and types by id, that a broken item stores nothing yet
 * leaves later syncs complete, the parser's result with no server, and how description images are
 * handled.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.evririo.rss.engine.DomFeedParser;
import com.evririo.rss.engine.DomHTMLFeedParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    /**
     * Also used by the other test classes as the feed their servers serve.
     */
    static final Path FEED = Paths.get("src/test/resources/sample-feed.xml");

    private Application app;
    private LocalServer server;
    private Uri contentUri;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer(app, FEED);
        contentUri = Uri.parse(app.getString(R.string.content_uri));
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so this one is stopped to free it.
        server.stop();
    }

    /** The lock screen's sync action, as the system hands it to the service that the manifest names. */
    private void sync() {
        Intent intent = new Intent(app.getString(R.string.sync_action)).setPackage(app.getPackageName());
        // Resolving first proves the manifest routes the sync action to SyncService, not merely
        // that the service works when built directly.
        assertEquals(SyncService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // handleIntent runs onHandleIntent on the test thread, so the sync has finished when this
        // returns.
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    @Test
    public void syncStoresNewItemsNewestFirstAndOnlyOnce() {
        sync();
        try (Cursor cursor = app.getContentResolver().query(contentUri, null, null, null, null)) {
            // The sample feed has two items, listed newest first under the default sort order.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Late trading report", text(cursor, RSSItem.TITLE));
            assertEquals("Prices closed higher.", text(cursor, RSSItem.DESCRIPTION));
            assertEquals("http://www.ft.com/content/late-trading", text(cursor, RSSItem.ORIGINAL_LINK));
            assertEquals("http://im.ft-static.com/late.jpg", text(cursor, RSSItem.IMAGE_EXTERNAL_URL));
            cursor.moveToNext();
            assertEquals("Markets rally as rates hold", text(cursor, RSSItem.TITLE));
            assertEquals("Shares rose sharply.", text(cursor, RSSItem.DESCRIPTION));
            assertEquals("http://im.ft-static.com/markets.jpg", text(cursor, RSSItem.IMAGE_EXTERNAL_URL));
        }
        // A second sync of the same feed must add no rows, so already stored items are not
        // inserted again.
        sync();
        try (Cursor cursor = app.getContentResolver().query(contentUri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void providerServesRowsByIdAndTellsTheirTypes() {
        sync();
        // AUTOINCREMENT gave id 1 to the first insert, the older item that the cursor above listed
        // second.
        Uri first = ContentUris.withAppendedId(contentUri, 1);
        assertEquals(RSSItem.CONTENT_DIR_TYPE, app.getContentResolver().getType(contentUri));
        assertEquals(RSSItem.CONTENT_ITEM_TYPE, app.getContentResolver().getType(first));
        try (Cursor cursor = app.getContentResolver().query(first, new String[] { RSSItem.TITLE }, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Markets rally as rates hold", cursor.getString(0));
        }
        // Deleting by id removes exactly one row and leaves the other item.
        assertEquals(1, app.getContentResolver().delete(first, null, null));
        try (Cursor cursor = app.getContentResolver().query(contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // A path the matcher does not know throws from getType instead of yielding an empty
        // cursor.
        assertThrows(IllegalArgumentException.class,
                () -> app.getContentResolver().query(Uri.parse("content://" + app.getString(R.string.authority) + "/other"), null, null, null, null));
    }

    @Test
    public void aBrokenItemFailsTheSyncAndSkipsNoOlderItemLater() throws Exception {
        // The shared server is replaced by one serving a temporary feed whose second item has an
        // empty title.
        server.stop();
        Path feed = Files.createTempFile("feed", ".xml");
        Files.write(feed, ("<rss><channel><item><title>Late trading report</title><link>http://www.ft.com/content/late-trading</link>"
                + "<pubDate>Wed, 02 Jan 2013 12:30:00 +0000</pubDate></item><item><title></title></item></channel></rss>").getBytes("UTF-8"));
        server = new LocalServer(app, feed);
        sync();
        try (Cursor cursor = app.getContentResolver().query(contentUri, null, null, null, null)) {
            // The failed sync stores nothing, not even the valid first item.
            assertEquals(0, cursor.getCount());
        }
        // The server keeps serving the same path, so overwriting the file switches its content;
        // the next sync then stores both items, showing the failure left nothing that skips older
        // ones.
        Files.copy(FEED, feed, StandardCopyOption.REPLACE_EXISTING);
        sync();
        try (Cursor cursor = app.getContentResolver().query(contentUri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
        Files.delete(feed);
    }

    @Test
    public void parseGivesNullWhenTheFeedCannotBeFetched() {
        server.stop();
        DomFeedParser parser = new DomFeedParser(app.getString(R.string.feed_url), app);
        // With no server, parse returns null and the channel name holds the error text.
        assertNull(parser.parse());
        assertEquals("Can`t connect and get RSS", parser.getChannelName());
    }

    @Test
    public void descriptionImagesAreDroppedAndKeptOnlyWhenAsked() {
        // The img tag is removed and the tab comes out as a space in the cleaned text.
        String html = "<p>Prices <img src=\"http://im.ft-static.com/a.jpg\"/>closed\thigher.</p>";
        Pair<String, String> kept = new DomHTMLFeedParser("http://www.ft.com/rss", true, app).handleDescription(html);
        assertEquals("Prices closed higher.", kept.first);
        assertEquals("http://im.ft-static.com/a.jpg", kept.second);
        // With the flag false the image URL is not kept.
        assertNull(new DomHTMLFeedParser("http://www.ft.com/rss", false, app).handleDescription(html).second);
    }
}
