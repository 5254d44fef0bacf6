/*
 * Exercises SimpleCache against its real cache directory and index database, both located through
 * Config. Each test makes its docIDs unique with System.nanoTime, so files left by earlier runs
 * don't collide with it. Results are checked by looking at the file under cache.dir and the
 * CacheIndex entry directly, not only through the cache. Values are stored zlib-compressed, and
 * the assertions expect get to return them decompressed.
 */
package com.alderel.client.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alderel.client.cache.document.Document;
import com.alderel.client.cache.index.CacheIndex;
import com.alderel.client.util.CompressHandler;
import com.alderel.client.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleCacheTest {
    private final SimpleCache cache = new SimpleCache();
    /**
     * A separate CacheIndex on the database.file path from Config, so assertions can inspect index
     * entries without going through SimpleCache.
     */
    private final CacheIndex index = new CacheIndex(Config.getItem("database.file"));
    /**
     * An expiry ten minutes ahead, which won't pass while a test runs.
     */
    private final long future = System.currentTimeMillis() + 600000;

    @Before
    public void init() {
        cache.init();
    }

    private String id(String name) {
        // The test name plus nanoTime goes through getDocID, and the result serves as both the
        // index key and the file name under cache.dir.
        return cache.getDocID(name + System.nanoTime());
    }

    private File file(String docID) {
        return new File(Config.getItem("cache.dir"), docID);
    }

    private byte[] stored(String text) throws Exception {
        return CompressHandler.compress(text.getBytes("UTF-8"));
    }

    @Test
    public void valueOverMaxAllowPacketIsNotStored() {
        String docID = id("big");
        // One byte over cache.maxAllowPacket; the cache must leave neither a file nor an index
        // entry.
        cache.cache(docID, new byte[Config.getSize("cache.maxAllowPacket") + 1], future);
        assertFalse(file(docID).exists());
        assertNull(index.getByDocID(docID));
    }

    @Test
    public void directReadFindsFileWithoutIndexEntry() throws Exception {
        String docID = id("direct");
        Files.write(file(docID).toPath(), stored("direct"));
        // A file with no index entry gives null through plain get, but get(docID, true) reads the
        // file directly and decompresses it.
        assertNull(cache.get(docID));
        assertArrayEquals("direct".getBytes("UTF-8"), cache.get(docID, true));
        file(docID).delete();
    }

    @Test
    public void cleanRemovesExpiredDocuments() throws Exception {
        String expired = id("expired");
        String fresh = id("fresh");
        cache.cache(expired, stored("old"), System.currentTimeMillis() - 1000);
        cache.cache(fresh, stored("new"), future);
        // Before clean runs, the expired document can still be read through the direct path.
        assertNotNull(cache.get(expired, true));
        cache.clean();
        assertFalse(file(expired).exists());
        assertArrayEquals("new".getBytes("UTF-8"), cache.get(fresh));
    }

    @Test
    public void checkCacheRemovesOrphanFilesAndOrphanIndexEntries() throws Exception {
        String orphanFile = id("orphanFile");
        String orphanEntry = id("orphanEntry");
        Files.write(file(orphanFile).toPath(), stored("file"));
        cache.cache(orphanEntry, stored("entry"), future);
        // The file is removed behind the cache's back, leaving an index entry that has no file.
        file(orphanEntry).delete();
        assertNotNull(index.getByDocID(orphanEntry));
        cache.checkCache();
        assertFalse(file(orphanFile).exists());
        assertNull(index.getByDocID(orphanEntry));
    }

    @Test
    public void lruDocPicksLeastRecentlyVisitedFirst() throws Exception {
        // Empties the index and the cache directory so that lruDoc sees only the three documents
        // added below.
        for (Document doc : index.getAll()) {
            index.delete(doc.getId());
            file(doc.getId()).delete();
        }
        String first = id("first");
        String second = id("second");
        String third = id("third");
        for (String docID : new String[] {first, second, third}) {
            cache.cache(docID, stored(docID), future);
            // The 5 ms pauses give each document a distinct timestamp.
            Thread.sleep(5);
        }
        // Visiting first and then second leaves third as the least recently visited document.
        cache.get(first);
        Thread.sleep(5);
        cache.get(second);

        List<String> picked = new ArrayList<String>();
        // picked is filled in place; with these arguments the test expects exactly one docID, the
        // least recently visited one.
        cache.lruDoc(1, 0, System.currentTimeMillis(), picked);
        assertEquals(1, picked.size());
        assertEquals(third, picked.get(0));
    }
}
