/*
 * Stand-in for the cloud service and its sign-in, which cannot be reached from here: one small HTTP
 * server on 127.0.0.1 that answers the paths ScioInternalCloud and ScioLoginActivity call under
 * Config's URLs. It issues tokens at sign-in and refuses any other with 401, keeps the state_info
 * of apply-many between calls, and computes every result from the request: a model's value is the
 * mean reflectance of the decoded sample against its white reference.
 */
package com.jalvotec.android.stubs;

import com.jalvotec.android.config.Config;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class CloudServer {

    /** A model of the catalogue: estimations give the mean reflectance in percent, classifiers rank. */
    public static class Model {
        final String id, name, collection;
        final boolean classifier;
        final int minScans;
        final List<String> scioVersions;

        public Model(String id, String name, String collection, boolean classifier, int minScans, List<String> scioVersions) {
            this.id = id;
            this.name = name;
            this.collection = collection;
            this.classifier = classifier;
            this.minScans = minScans;
            this.scioVersions = scioVersions;
        }
    }

    /** client id to its registered redirect URI */
    public final Map<String, String> clients = new HashMap<>();
    /** issued token to the client it was issued for */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, Model> models = new LinkedHashMap<>();
    /** device id to its SCiO version */
    public final Map<String, String> devices = new HashMap<>();
    /** device id to {scan_diff, min_scans_for_new_batch, temp_diff, time_diff} */
    public final Map<String, int[]> thresholds = new HashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile JSONObject lastBody;
    public volatile Headers lastHeaders;

    private final HttpServer server;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's URLs at this server. */
    public CloudServer install() {
        Config.BASE_API_URL[0] = base() + "/v";
        Config.BASE_AUTH_URL[0] = base() + "/oauth";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs a user of the client in, as the sign-in page would, and gives the token. */
    public String signIn(String clientId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, clientId);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        lastHeaders = exchange.getRequestHeaders();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/oauth/login")) {
                login(exchange, query);
                return;
            }
            if (path.equals("/oauth/done")) {
                send(exchange, 200, "text/html", "<html>signed in</html>");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? null : auth.replace("Bearer ", "");
            if (token == null || !tokens.containsKey(token)) {
                error(exchange, 401, "unauthorized", "The access token is missing or was not issued here.");
                return;
            }
            String body = body(exchange);
            lastBody = body.isEmpty() ? null : new JSONObject(body);
            if (method.equals("POST") && path.equals("/oauth/logout")) {
                tokens.remove(token);
                json(exchange, new JSONObject().put("logged_out", true));
            } else if (path.equals("/v1/user/me")) {
                String client = tokens.get(token);
                json(exchange, new JSONObject().put("user", new JSONObject().put("first_name", "User of")
                        .put("last_name", client).put("username", client + "@example.org")));
            } else if (path.equals("/v2/sdk/models/by-client")) {
                JSONArray list = new JSONArray();
                for (Model model : models.values()) {
                    list.put(new JSONObject().put("id", model.id).put("name", model.name).put("is_classifier", model.classifier)
                            .put("min_scans", model.minScans).put("collection_name", model.collection));
                }
                json(exchange, new JSONObject().put("models", list));
            } else if (path.equals("/v2/sdk/cp-models")) {
                JSONArray list = new JSONArray();
                for (Model model : models.values()) {
                    if (model.scioVersions != null) {
                        list.put(new JSONObject().put("id", model.id).put("name", model.name).put("is_classifier", model.classifier)
                                .put("min_scans", model.minScans).put("scio_versions", new JSONArray(model.scioVersions)));
                    }
                }
                json(exchange, new JSONObject().put("models", list));
            } else if (path.matches("/v1/sdk/device/[^/]+/scio_version") && devices.containsKey(path.split("/")[4])) {
                json(exchange, new JSONObject().put("scio_version", devices.get(path.split("/")[4])));
            } else if (path.equals("/v1/device/calibration_thresholds") && thresholds.containsKey(query.get("device_id"))) {
                int[] t = thresholds.get(query.get("device_id"));
                json(exchange, new JSONObject().put("thresholds", new JSONObject().put("scan_diff", t[0])
                        .put("min_scans_for_new_batch", t[1]).put("temp_diff", t[2]).put("time_diff", t[3])));
            } else if (method.equals("POST") && path.equals("/v1/sdk/models/apply")) {
                apply(exchange, lastBody);
            } else if (method.equals("POST") && path.equals("/v2/sdk/models/apply-many")) {
                applyMany(exchange, lastBody);
            } else {
                error(exchange, 404, "not_found", "No such resource: " + path);
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "bad_request", String.valueOf(e.getMessage()));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        String registered = clients.get(query.get("client_id"));
        if (redirect == null || !redirect.equals(registered)) {
            // an unverified redirect URI is never followed: the error is shown on the page itself
            error(exchange, 400, "invalid_request", "The redirect URI is not registered for this client.");
        } else {
            redirect(exchange, redirect + "#access_token=" + signIn(query.get("client_id")) + "&token_type=bearer");
        }
    }

    /** Mean over the pixels of (sample - dark) / (white - white dark). */
    public static double reflectance(String sample, String dark, String white, String whiteDark) {
        int[] s = values(sample), d = values(dark), w = values(white), wd = values(whiteDark);
        double sum = 0;
        int count = 0;
        for (int i = 0; i < s.length; i++) {
            if (w[i] != wd[i]) {
                sum += (double) (s[i] - d[i]) / (w[i] - wd[i]);
                count++;
            }
        }
        return sum / count;
    }

    /** A spectrum as the SCiO sends it: a U32 status, then U16 values, little-endian. */
    private static int[] values(String base64) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.getMimeDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int[] values = new int[(bytes.limit() - 4) / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = bytes.getShort(4 + 2 * i) & 0xFFFF;
        }
        return values;
    }

    /** What a model makes of one scan: a classifier's ripeness from 0 to 1, an estimation's value. */
    private static double score(Model model, JSONObject request) throws JSONException {
        double reflectance = reflectance(request.getString("sample"), request.getString("sample_dark"),
                request.getString("sample_white"), request.getString("sample_white_dark"));
        if (model.classifier) {
            return Math.max(0, Math.min(1, reflectance));
        }
        double value = reflectance * 100;
        JSONArray inputs = request.optJSONArray("additional_model_inputs");
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            value *= inputs.getDouble(i);
        }
        return value;
    }

    /** The result block of a score: ranked classes for a classifier, a labelled value otherwise. */
    private static JSONObject result(Model model, double score) throws JSONException {
        if (model.classifier) {
            return new JSONObject().put("low_confidence", Math.abs(score - 0.5) < 0.1).put("ranked_results", new JSONArray()
                    .put(new JSONObject().put("value", score >= 0.5 ? "ripe" : "unripe").put("confidence", Math.max(score, 1 - score)))
                    .put(new JSONObject().put("value", score >= 0.5 ? "unripe" : "ripe").put("confidence", Math.min(score, 1 - score))));
        }
        return new JSONObject().put("value", score).put("label", score >= 50 ? "high" : "low");
    }

    private static JSONObject entry(Model model, double score) throws JSONException {
        JSONObject entry = new JSONObject().put("model_id", model.id).put("model_name", model.name)
                .put("is_classifier", model.classifier).put("result", result(model, score));
        if (model.classifier) {
            entry.put("target_attribute", new JSONObject().put("id", model.id + "-class").put("type", "string"));
        } else {
            entry.put("target_attribute", new JSONObject().put("id", model.id + "-value").put("type", "numeric").put("numeric_unit", "%"));
        }
        return entry;
    }

    private void apply(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        Model model = models.get(request.getString("model_id"));
        if (model == null) {
            error(exchange, 404, "not_found", "No such model.");
            return;
        }
        // a single scan carries no state to keep, so its state_info is empty
        json(exchange, new JSONObject().put("model_results", new JSONArray().put(entry(model, score(model, request))))
                .put("state_info", new JSONObject()));
    }

    /**
     * Aggregated models keep each scan's score in state_info until they have min_scans of them,
     * then give the result of their mean.
     */
    private void applyMany(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject state = new JSONObject(request.optString("state_info", "{}"));
        JSONArray results = new JSONArray();
        JSONArray ids = request.getJSONArray("model_ids");
        for (int i = 0; i < ids.length(); i++) {
            Model model = models.get(ids.getString(i));
            if (model == null) {
                error(exchange, 404, "not_found", "No such model.");
                return;
            }
            double score = score(model, request);
            JSONObject entry = entry(model, score);
            if (model.minScans > 1) {
                JSONArray stored = state.optJSONArray(model.id);
                stored = stored == null ? new JSONArray() : stored;
                stored.put(score);
                state.put(model.id, stored);
                JSONObject aggregated = new JSONObject().put("min_scans", model.minScans).put("stored_scans", stored.length());
                if (stored.length() >= model.minScans) {
                    double sum = 0;
                    for (int s = 0; s < stored.length(); s++) {
                        sum += stored.getDouble(s);
                    }
                    double mean = sum / stored.length();
                    aggregated.put("value", mean).put("result", result(model, mean));
                }
                entry.put("aggregated", aggregated);
            }
            results.put(entry);
        }
        json(exchange, new JSONObject().put("model_results", results).put("state_info", state));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/html", "");
    }

    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        try {
            send(exchange, status, "application/json", new JSONObject().put("error_type", type).put("http_status", status)
                    .put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
