package com.jalvotec.android.serverconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    /** A response as a caller of HttpRequest would keep it. */
    private static class Response extends BaseServerResponse {
        Response(HttpCodeAndStream result) {
            setCode(result.code);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.clients.put("app-1", server.base() + "/oauth/done");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAndPostReachTheServerWithTheirHeadersAndBody() throws Exception {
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
        assertEquals("gzip", server.lastHeaders.getFirst("Content-Encoding"));
        assertEquals("app-1", server.lastBody.getString("client_id"));

        Response refused = new Response(HttpRequest.create(app, HttpRequest.Method.GET, server.base() + "/v1/user/me")
                .setToken(token).execute());
        assertTrue(refused.isUnAuthorized());
        assertTrue(refused.isFail());
    }

    @Test
    public void aRedirectIsFollowedByHandWhenRedirectsAreIgnored() {
        String login = server.base() + "/oauth/login?response_type=token&client_id=app-1&redirect_uri="
                + HttpRequest.urlEncode(server.base() + "/oauth/done");
        HttpCodeAndStream result = HttpRequest.create(app, HttpRequest.Method.GET, login).setIgnoreRedirects(true).execute();

        assertEquals(200, result.code);
        assertEquals("<html>signed in</html>", result.asString());
        assertEquals("GET /oauth/done", server.requests.get(server.requests.size() - 1));
        assertFalse(result.headers.containsKey("Location"));
    }
}
