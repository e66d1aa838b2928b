package standin.oauth;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the account provider's OAuth uid server (a sign-in service that cannot be had): a small
 * HTTP server on 127.0.0.1 answering what AccountSyncUtil.getUidInfo asks: /oauth/1.0/datetime (its
 * time) and /oauth/1.0/uid (the country code, account type and uid of an access token that a run put
 * in), the latter only when its x-lge-oauth-signature is the HMAC-SHA1 of "path?query\ndate" under the
 * secret of the app key it names (the code's placeholder keys). The app reaches it through the setting
 * lms.oauth.url (url()).
 */
public class OAuthServer {
    private static final Map<String, String> APPS = new HashMap<>();   // app key -> secret, as the app names them

    static {
        APPS.put("YOUR_QA_APP_KEY", "YOUR_QA_APP_SECRET");
        APPS.put("YOUR_OP_APP_KEY", "YOUR_OP_APP_SECRET");
    }

    private final HttpServer server;
    private final Map<String, String[]> accounts = new HashMap<>();     // access token -> {country, type, uid}

    public OAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public OAuthServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to set as lms.oauth.url, e.g. "http://127.0.0.1:41234" (no end slash: the paths follow it). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The account that signed in with accessToken. */
    public synchronized void putAccount(String accessToken, String countryCode, String accountType, String uid) {
        accounts.put(accessToken, new String[]{countryCode, accountType, uid});
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String appKey = exchange.getRequestHeaders().getFirst("x-lge-appkey");
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!APPS.containsKey(appKey)) {
            status = 401;
        } else if (path.equals("/oauth/1.0/datetime")) {
            answer.addProperty("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        } else if (path.equals("/oauth/1.0/uid")) {
            String date = exchange.getRequestHeaders().getFirst("x-lge-oauth-date");
            String[] account = accounts.get(field(query, "access_token"));
            if (date == null || !sign(APPS.get(appKey), path + "?" + query + "\n" + date)
                    .equals(exchange.getRequestHeaders().getFirst("x-lge-oauth-signature"))) {
                status = 401;
            } else if (account == null) {
                status = 404;
            } else {
                answer.addProperty("country_code", account[0]);
                answer.addProperty("account_type", account[1]);
                answer.addProperty("uid", account[2]);
            }
        } else {
            status = 404;
        }
        if (status != 200) {
            answer.addProperty("error", status);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One field of a query a=b&c=d, decoded; null when absent. */
    private static String field(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
