/*
 * Tests MyHTTPFactory's static GET and setCredentials against an in-process JDK HttpServer on a
 * loopback port. The server starts once before the tests and stops after them. Any /auth request
 * without the exact Basic header for alice:secret gets 401 with a Basic challenge; every other
 * request gets 200 plus a Set-Cookie counter. Each body echoes the request's Cookie header, so a
 * later GET shows whether the factory kept the cookie from an earlier one.
 */
package ucar.httpservices;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs MyHTTPFactory against a local server: /auth wants Basic alice:secret, /open does not. */
public class MyHTTPFactoryTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        AtomicInteger count = new AtomicInteger();
        // Compared by exact string equality, so any other encoding, case or spacing of the header
        // counts as unauthorized.
        String good = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            if (exchange.getRequestURI().getPath().equals("/auth")
                && !good.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            } else {
                // The counter rises with each 200 response, so every cookie value is distinct.
                exchange.getResponseHeaders().add("Set-Cookie", "n=" + count.incrementAndGet());
            }
            // The body echoes the cookies that the request sent.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
            // A request without a Cookie header yields the body "null", so the length is never
            // zero and a fixed Content-Length is sent instead of chunked encoding.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the OS choose a free port, read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Status code of a GET, with the response closed. */
    private static int status(String path) throws Exception {
        try (CloseableHttpResponse response = MyHTTPFactory.GET(base + path)) {
            return response.getStatusLine().getStatusCode();
        }
    }

    @Test
    public void getReturnsResponseAndCarriesCookies() throws Exception {
        String cookie;
        try (CloseableHttpResponse first = MyHTTPFactory.GET(base + "/open")) {
            assertEquals(200, first.getStatusLine().getStatusCode());
            cookie = first.getFirstHeader("Set-Cookie").getValue();
        }
        try (CloseableHttpResponse second = MyHTTPFactory.GET(base + "/open")) {
            // Passes only if the factory stored the first cookie and sent it back, e.g. Set-Cookie
            // n=3 must come back as body n=3.
            assertEquals(cookie, EntityUtils.toString(second.getEntity()));
        }
    }

    @Test
    public void setCredentialsAnswersBasicAuth() throws Exception {
        // Expects that no credentials are set yet.
        assertEquals(401, status("/auth"));
        MyHTTPFactory.setCredentials("alice", "wrong");
        assertEquals(401, status("/auth"));
        MyHTTPFactory.setCredentials("alice", "secret");
        assertEquals(200, status("/auth"));
    }
}
