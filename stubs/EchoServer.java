// Stand-in for the remote HTTP server that this library talks to, which can't be had here.
// It answers every request with status 200 and a zlib-deflated echo of the method, the path
// with its query and the request body as received.
// Start it with: java stubs/EchoServer.java 8080
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.Deflater;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("echo server on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            echo.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n").getBytes("UTF-8"));
            InputStream in = exchange.getRequestBody();
            echo.write(in.readAllBytes());
            in.close();
            byte[] body = deflate(echo.toByteArray());
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
