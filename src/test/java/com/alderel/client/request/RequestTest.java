/*
 * Tests Request end to end against EchoServer on a free loopback port; its zlib echo of method,
 * path and body shows each assertion exactly what was sent. A typical test fetches while the
 * server runs, then calls stop() and fetches again, so any answer that still arrives must come
 * from the cache. nanoTime query strings keep entries cached by earlier tests out of the way. The
 * failRequest value from getStats is read to count calls that could not reach the server.
 */
package com.alderel.client.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alderel.client.util.Base64Handler;
import com.alderel.client.util.CompressHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer server;
    private String base;
    private Request request;

    @Before
    public void startServer() throws Exception {
        server = EchoServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The default instance is built with forceCache false.
        request = newRequest(false);
    }

    @After
    public void stopServer() {
        // The server is stopped before the request is closed.
        stop();
        request.close();
    }

    private void stop() {
        // server is set to null, so the second stop() after a test that already stopped the server
        // does nothing.
        if (server != null) server.stop(0);
        server = null;
    }

    private Request newRequest(boolean forceCache) {
        Request r = new Request();
        r.init(forceCache);
        return r;
    }

    private String text(byte[] data) throws Exception {
        return data == null ? null : new String(data, "UTF-8");
    }

    private int failures() {
        return Integer.parseInt(request.getStats().get("failRequest"));
    }

    @Test
    public void getWithTypeRAnswersFromServerThenFromCache() throws Exception {
        String path = "/get?id=" + System.nanoTime();
        String other = "/other?id=" + System.nanoTime();
        // Type 'r' answers are cached and type 'n' answers are not: once the server is stopped,
        // the 'r' URL still returns its echo and the 'n' URL returns null.
        assertEquals("GET " + path + "\n", text(request.get(base + path, 'r')));
        assertEquals("GET " + other + "\n", text(request.get(base + other, 'n')));
        stop();
        assertEquals("GET " + path + "\n", text(request.get(base + path, 'r')));
        assertNull(request.get(base + other, 'n'));
    }

    @Test
    public void expiredEntryGoesToServerAndForceCacheAnswersFromFile() throws Exception {
        String url = base + "/expired?id=" + System.nanoTime();
        // The third argument is an expiry already one second in the past, so the stored entry is
        // stale from the start.
        assertTrue(text(request.get(url, 'r', System.currentTimeMillis() - 1000)).startsWith("GET /expired?id="));
        stop();
        int before = failures();
        // With the server down and the entry expired, a Request without forceCache returns null.
        assertNull(request.get(url, 'r'));
        Request forced = newRequest(true);
        try {
            // A Request built with forceCache true returns the stored file despite the expiry.
            assertTrue(text(forced.get(url, 'r')).startsWith("GET /expired?id="));
        } finally {
            forced.close();
        }
        // The count read through request rises by two, so the forced instance's failed contact is
        // recorded in the same stats.
        assertEquals(before + 2, failures());
    }

    @Test
    public void postWithTypeRKeysCacheBySortedParamsAndCompressesRequestParam() throws Exception {
        byte[] raw = ("payload " + System.nanoTime()).getBytes("UTF-8");
        String encoded = Base64Handler.encode(raw);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("request", encoded);
        params.put("a", "1");
        // LinkedHashMap sends request before a here; the second post reverses that order.
        String answer = text(request.post(base + "/post", 'r', params));

        // The echo's first line is the method and path, and everything after it is the form body
        // as sent.
        String form = answer.substring(answer.indexOf('\n') + 1);
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("1", fields.get("a"));
        // Decoding the sent value from Base64 and then inflating it gives the raw bytes, so
        // Request decoded the caller's Base64, compressed the result and encoded it again.
        assertArrayEquals(raw, CompressHandler.decompress(Base64Handler.decodeBuffer(fields.get("request"))));

        stop();
        Map<String, String> reordered = new LinkedHashMap<String, String>();
        reordered.put("a", "1");
        reordered.put("request", encoded);
        // The same params in the other order, with the server stopped, give the identical answer,
        // so the cache key does not depend on param order.
        assertEquals(answer, text(request.post(base + "/post", 'r', reordered)));
    }

    @Test
    public void postMultipartSendsFieldsAndFileBytes() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "file-content-42".getBytes("UTF-8"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("field", "value");
        Map<String, File> files = new HashMap<String, File>();
        files.put("upload", file);

        String answer = text(request.postMultipart(base + "/multipart", params, files));
        assertTrue(answer.startsWith("POST /multipart\n"));
        // Checks the exact framing: a part header, a blank line, the value, then CRLF.
        assertTrue(answer.contains("name=\"field\"\r\n\r\nvalue\r\n"));
        assertTrue(answer.contains("name=\"upload\"; filename=\"" + file.getName() + "\""));
        assertTrue(answer.contains("\r\n\r\nfile-content-42\r\n"));
    }
}
