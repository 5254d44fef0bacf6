/*
 * Holds small standalone checks of the utility layer under Robolectric, which supplies Android's
 * Log for the logging check. They cover rejection of bad zlib input, the deque's capacity and
 * order, size parsing in both config classes, the logging tag and a file write-read round trip.
 * Each test sets up its own input, except the Config_bak test, which writes a properties file at a
 * fixed absolute path.
 */
package com.alderel.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alderel.client.request.threadpool.MyBlockingDeque;
import com.alderel.client.test.ReadDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.DataFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test(expected = DataFormatException.class)
    public void decompressRejectsBytesThatAreNotZlib() throws Exception {
        // Plain text fails the zlib header check, so the Inflater throws DataFormatException by
        // itself.
        CompressHandler.decompress("not zlib at all".getBytes("UTF-8"));
    }

    @Test
    public void dequeOffersNewestFirstAndRefusesWhenFull() {
        // The argument is the capacity: two offers succeed and the third returns false.
        MyBlockingDeque deque = new MyBlockingDeque(2);
        assertTrue(deque.offer("old"));
        assertTrue(deque.offer("new"));
        assertFalse(deque.offer("extra"));
        // poll returns the item offered last, so newer entries come out first.
        assertEquals("new", deque.poll());
    }

    @Test
    public void configSizesTakeMegabytes() {
        // getSize returns bytes, and for these two keys the test expects 30 MiB and 1 MiB.
        assertEquals(30 * 1024 * 1024, Config.getSize("cache.size"));
        assertEquals(1024 * 1024, Config.getSize("cache.maxAllowPacket"));
    }

    @Test
    public void configBakReadsItsPropertiesFile() throws Exception {
        // Config_bak is expected to read this fixed path, so the test creates the directory and
        // writes the file there first.
        File props = new File("/data/ehoo/cache.properties");
        props.getParentFile().mkdirs();
        Files.write(props.toPath(), "cache.size=2M\nlog.level=ERROR\n".getBytes("UTF-8"));
        assertEquals(2 * 1024 * 1024, Config_bak.getSize("cache.size"));
        // The test expects log.level=ERROR to come back as 4.
        assertEquals(4, Config_bak.getLogLevel());
    }

    @Test
    public void logWritesUnderConfiguredTag() {
        String message = "logged " + System.nanoTime();
        Log.e(message);
        // Messages must be logged under the tag "cache", and this message must be the first entry
        // recorded for it.
        assertEquals(message, ShadowLog.getLogsForTag("cache").get(0).msg);
    }

    @Test
    public void readDocumentReadsWhatItWrote() throws Exception {
        final File dir = Files.createTempDirectory("D").toFile();
        // getSavedPath is overridden to place files in a temporary directory, so the round trip
        // stays away from real storage.
        ReadDocument reader = new ReadDocument() {
            @Override
            public String getSavedPath(String docID) {
                return new File(dir, docID).getPath();
            }
        };
        assertTrue(reader.write("doc", "stored text".getBytes("UTF-8")));
        assertArrayEquals("stored text".getBytes("UTF-8"), reader.read("doc"));
    }
}
