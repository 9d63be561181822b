/*
 * Tests HttpRequest and HttpHandler under Robolectric against real sockets on the loopback
 * address. The peer is either a CloudServer made fresh for each test, or a bare ServerSocket that
 * never answers or cuts its reply short. setUp registers client "app-1" so that tokens and the
 * login redirect are accepted, and tearDown stops the server so its port is freed. Each test
 * checks both sides: what reached the server, through its lastHeaders, lastBody and requests, and
 * the code, body and headers that came back.
 */
package com.jalvotec.android.serverconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.sdk.communication.HttpHandler;
import com.jalvotec.android.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    /** A response as a caller of HttpRequest would keep it. */
    private static class Response extends BaseServerResponse {
        /**
         * Only the status code is copied, so the isSuccess, isFail and isUnAuthorized checks below
         * are read from that code alone.
         */
        Response(HttpCodeAndStream result) {
            setCode(result.code);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // The stub's login only redirects when redirect_uri equals the URI stored here for
        // client_id, so this entry is what lets the redirect test reach /oauth/done.
        server.clients.put("app-1", server.base() + "/oauth/done");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAndPostReachTheServerWithTheirHeadersAndBody() throws Exception {
        // signIn puts the token straight into the server's map without the login page; every path
        // other than /oauth/login and /oauth/done gets 401 unless its Bearer token is in that map.
        String token = server.signIn("app-1");
        HttpCodeAndStream user = HttpRequest.create(app, HttpRequest.Method.GET, server.base() + "/v1/user/me")
                .setToken(token).setDebugEnabled(true).execute();
        assertTrue(new Response(user).isSuccess());
        assertEquals("app-1@example.org", new JSONObject(user.asString()).getJSONObject("user").getString("username"));
        assertEquals("Bearer " + token, server.lastHeaders.getFirst("Authorization"));
        assertTrue(server.lastHeaders.getFirst("X-SCiO-Client-Version").startsWith("Android "));

        HttpCodeAndStream logout = HttpRequest.create(app, HttpRequest.Method.POST, server.base() + "/oauth/logout")
                .setToken(token).setData(new JSONObject().put("client_id", "app-1")).execute();
        assertEquals(200, logout.code);
        // lastHeaders and lastBody hold only the latest request, so they must be checked before
        // the next call; the stub inflates the body only because of this header, so reading
        // client_id back shows the gzipped JSON arrived whole.
        assertEquals("gzip", server.lastHeaders.getFirst("Content-Encoding"));
        assertEquals("app-1", server.lastBody.getString("client_id"));

        // The logout removed the token from the server's map, so the same token now meets the 401
        // branch.
        Response refused = new Response(HttpRequest.create(app, HttpRequest.Method.GET, server.base() + "/v1/user/me")
                .setToken(token).execute());
        assertTrue(refused.isUnAuthorized());
        assertTrue(refused.isFail());
    }

    @Test
    public void aRedirectIsFollowedByHandWhenRedirectsAreIgnored() {
        // The redirect URI is URL-encoded so that its "://" and "/" stay inside one query value;
        // the stub's query parser decodes it back before comparing it with the registered URI.
        String login = server.base() + "/oauth/login?response_type=token&client_id=app-1&redirect_uri="
                + HttpRequest.urlEncode(server.base() + "/oauth/done");
        HttpCodeAndStream result = HttpRequest.create(app, HttpRequest.Method.GET, login).setIgnoreRedirects(true).execute();

        assertEquals(200, result.code);
        assertEquals("<html>signed in</html>", result.asString());
        // The stub answered the login with a 302 to the registered URI plus a token fragment; a
        // last recorded request of GET /oauth/done shows HttpRequest fetched that Location itself.
        assertEquals("GET /oauth/done", server.requests.get(server.requests.size() - 1));
        // No Location header means the headers returned are those of the final 200, not of the
        // 302.
        assertFalse(result.headers.containsKey("Location"));
    }

    @Test
    public void aServerThatNeverAnswersTimesOutAfterTheSocketTimeout() throws Exception {
        // the connection is taken at once, but no reply ever comes
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of 1 and no accept, the handshake still completes, but nothing is
            // ever read or written, so only a timeout can end the wait.
            long start = System.currentTimeMillis();
            HttpCodeAndStream result = HttpRequest.create(app, HttpRequest.Method.GET,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/v1/user/me").execute(20000, 300);

            assertEquals(BaseServerResponse.TIMEOUT, result.code);
            // 10000 ms is under the 20000 passed above, so the call must have ended on the 300
            // value rather than the 20000 one.
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }

    @Test
    public void aReplyCutShortIsAnErrorAndNotAResponse() throws Exception {
        // The thread sends a 200 that promises 100 bytes but carries only the 7 of {"user", then
        // closes the socket, so the body ends early.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = "";
                    // Reads one byte at a time until the CRLFCRLF that ends the request head, or
                    // end of stream, so the reply only goes out once the whole request head has
                    // arrived.
                    for (int c; !request.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                        request += (char) c;
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"user\"".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            }).start();
            // Shared between the test thread and whichever thread runs the callbacks, hence
            // synchronized.
            final List<String> outcome = Collections.synchronizedList(new ArrayList<>());
            new HttpHandler(app, new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + "/v1/user/me").build()) {
                public void onResponse(String result) { outcome.add("response " + result); }
                public void onError(Integer code, String reason, String result) { outcome.add("error " + code); }
                public void onTimeout(String result) { outcome.add("timeout"); }
            }.execute();
            // Polls up to 500 times 10 ms, about 5 seconds, idling the paused main looper each
            // round so callbacks posted to it can run; it stops at the first outcome.
            for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Exactly one outcome is expected: onError with 999, and neither onResponse with the
            // partial body nor onTimeout.
            assertEquals(Collections.singletonList("error 999"), outcome);
        }
    }
}
