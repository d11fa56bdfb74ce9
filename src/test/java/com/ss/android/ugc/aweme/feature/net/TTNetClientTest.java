/*
 * Exercises TTNetClient against a local HttpServer that records every request and answers "ok".
 * The ttnet.base.url property sends the client's traffic to this server whatever host the test
 * URLs name, and the assertions show that only the path arrives. The tests check how a header map
 * is split into the request's Content-Type and other headers, that a header map is sent on a
 * request without a body, and that a 503 status surfaces as HttpResponseException.
 */
package com.ss.android.ugc.aweme.feature.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.common.utility.HttpResponseException;
import com.ss.android.ugc.aweme.livewallpaper.AppReset;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTNetClientTest {
    /** Each request the server saw: method, path, Content-Type, X-Test header, body. */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Created fresh in setUp and stopped in tearDown, so each test sees only its own requests.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the actual port is
        // read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's thread, which is why requests is a
        // CopyOnWriteArrayList; the body is read to the end before the response is sent.
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestHeaders().getFirst("X-Test"),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)});
            }
            // Any path starting with /fail gets 503, which the failure test relies on; every other
            // path gets 200.
            int status = exchange.getRequestURI().getPath().startsWith("/fail") ? 503 : 200;
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The client must build its URL from this property, since the test URLs' host is never
        // contacted.
        System.setProperty("ttnet.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
        server.stop(0);
    }

    @Test
    public void postSendsTheContentTypeAsTheBodysTypeAndTheRestAsHeaders() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Test", "1");
        // The host in this URL differs from the server's, so the recorded path shows the host was
        // replaced and the path kept.
        String reply = new TTNetClient().d("https://log.wallpaper.example/service/2/app_log/",
                "{\"a\":1}".getBytes(StandardCharsets.UTF_8), headers, null);
        assertEquals("ok", reply);
        // The assertion requires the call to take Content-Type out of the caller's own map, while
        // the server still receives it as the request's Content-Type.
        assertFalse(headers.containsKey("Content-Type"));
        String[] request = requests.get(0);
        assertEquals("POST", request[0]);
        assertEquals("/service/2/app_log/", request[1]);
        assertEquals("application/json", request[2]);
        assertEquals("1", request[3]);
        assertEquals("{\"a\":1}", request[4]);
    }

    @Test
    public void getSendsTheMapAsHeaders() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "2");
        assertEquals("ok", new TTNetClient().b("https://log.wallpaper.example/get?x=1", headers, null));
        assertEquals("GET", requests.get(0)[0]);
        assertEquals("2", requests.get(0)[3]);
    }

    @Test
    public void aFailedRequestGivesHttpResponseException() throws Exception {
        try {
            // An empty body and empty header map are enough; the /fail path alone produces the
            // 503.
            new TTNetClient().d("https://log.wallpaper.example/fail", new byte[0], new HashMap<>(), null);
            fail();
        } catch (HttpResponseException e) {
            // The exception's message must include the status code, here 503.
            assertTrue(e.getMessage().contains("503"));
        }
    }
}
