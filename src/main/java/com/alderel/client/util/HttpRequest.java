/*
 * Sends blocking GET and POST requests through HttpURLConnection and returns the response body
 * bytes unchanged. The two POST forms build their bodies differently, one URL-encoded and one
 * multipart, but both open the connection through openPost, write the whole body and close the
 * output before handing the connection to readResponse. readResponse turns an error status into
 * IOException, reads the body to its end and disconnects on every path. Nothing is shared between
 * calls, so each call uses its own connection.
 */
package com.alderel.client.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Blocking HTTP calls. Each returns the response body as received and throws on a connection
 * failure or an error status.
 */
public class HttpRequest {

    public static byte[] getData(String url) throws IOException {
        // No explicit connect: the request is actually sent when readResponse calls
        // getResponseCode.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        return readResponse(conn);
    }

    /**
     * POST of paramMap as application/x-www-form-urlencoded.
     */
    public static byte[] postData(String url, Map<String, String> paramMap) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            // '&' goes only between pairs, so {a=1, b="x y"} becomes "a=1&b=x+y" (URLEncoder
            // writes a space as '+'); pair order follows the map's iteration order.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = openPost(url, "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        return readResponse(conn);
    }

    /**
     * multipart/form-data POST: each param is a field and each file a file part under its key.
     */
    public static byte[] postData(String url, Map<String, String> paramMap, Map<String, File> fileMap)
            throws IOException {
        // The boundary is "----" plus System.nanoTime() in hex. Each part opens with "--" plus the
        // boundary, and the body ends with the same string followed by "--".
        String boundary = "----" + Long.toHexString(System.nanoTime());
        HttpURLConnection conn = openPost(url, "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            // Field values are written as raw UTF-8 text inside the part, with no encoding.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> file : fileMap.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // Each file is read whole into memory; if a file can't be read, IOException is thrown
            // after earlier parts have already been written.
            out.write(Files.readAllBytes(file.getValue().toPath()));
            out.write("\r\n".getBytes("UTF-8"));
        }
        // This closing delimiter marks the end of the multipart body; it has to come after every
        // part.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return readResponse(conn);
    }

    private static HttpURLConnection openPost(String url, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // setDoOutput(true) is required before getOutputStream() may be called.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        return conn;
    }

    private static byte[] readResponse(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            // Only statuses of 400 and above throw; every lower status, success or not, falls
            // through and its body is returned.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + conn.getURL());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // Disconnect sits in finally, so the connection is released on the error-status path
            // as well.
            conn.disconnect();
        }
    }
}
