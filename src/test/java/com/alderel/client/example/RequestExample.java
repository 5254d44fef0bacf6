/*
 * Runs Request once against a live server named by the example.url system property, printing each
 * answer as UTF-8 text. The second identical type 'r' GET shows how a repeated request is
 * answered. The POST sends a Base64-encoded request param together with a plain user field. The
 * stats map is printed before the Request is closed.
 */
package com.alderel.client.example;

import com.alderel.client.request.Request;
import com.alderel.client.util.Base64Handler;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example use of the library, run under Robolectric for Android's Log and SQLite:
 * mvn -B test -Dtest=RequestExample -Dexample.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("example.url", "http://127.0.0.1:8080/");
        Request request = new Request();
        // true is the forceCache flag, as newRequest in RequestTest passes it.
        request.init(true);

        print("GET", request.get(url, 'r'));
        print("GET again", request.get(url, 'r'));

        Map<String, String> params = new HashMap<String, String>();
        // The request param is given Base64-encoded, the form RequestTest shows Request expects
        // for it.
        params.put("request", Base64Handler.encode("hello from the example".getBytes("UTF-8")));
        params.put("user", "example");
        print("POST", request.post(url, 'r', params));

        System.out.println("stats: " + request.getStats());
        request.close();
    }

    private static void print(String what, byte[] answer) throws Exception {
        // A null answer prints as the word null instead of throwing.
        System.out.println(what + ": " + (answer == null ? null : new String(answer, "UTF-8")));
    }
}
