/*
 * Wraps HTTPS calls to three fixed routes, authenticated by cookies taken from the WebView cookie
 * store. request() performs one GET, or a form POST carrying the CSRF token, and parses a
 * size-capped JSON reply. state() fetches that token once and pins the user id. action() runs
 * state() first if needed, so a POST never goes out without a token. Lost sign-in surfaces as
 * AccessLost.
 */
package com.norbelio.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Calls only three first-party safety routes. Requests carry the WebView session cookies and a CSRF token. */
final class SafetyApi {
    static final String SITE = "https://www.portal.example";
    long user;
    String csrf;

    /**
     * AccessLost extends IOException, so callers that catch IOException or Exception also catch
     * it.
     */
    static final class AccessLost extends IOException {}
    JSONObject request(String route, JSONObject form) throws Exception {
        if (!route.equals("/api/v1/auth/session") && !route.equals("/safety/state") && !route.equals("/safety/action")) throw new IOException("Invalid route");
        String cookies = CookieManager.getInstance().getCookie(SITE);
        if (cookies == null) throw new AccessLost();
        HttpsURLConnection c = (HttpsURLConnection) new URL(SITE + route).openConnection();
        // Redirects are not followed, so a 303 reaches the status check below and counts, like 401
        // or 403, as lost access.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(12000);
        c.setRequestProperty("Cookie", cookies); c.setRequestProperty("Accept", "application/json");
        try {
            if (form != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Origin", SITE);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The token goes first, then each form field in the JSONObject's key order, with
                // every name and value URL-encoded as UTF-8.
                StringBuilder body = new StringBuilder("_csrf=").append(URLEncoder.encode(csrf, StandardCharsets.UTF_8));
                Iterator<String> keys = form.keys();
                while (keys.hasNext()) {
                    String key = keys.next(); Object value = form.get(key);
                    body.append('&').append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int code = c.getResponseCode();
            if (code == 401 || code == 403 || code == 303) throw new AccessLost();
            if (code != 200) throw new IOException("Safety request unavailable (" + code + ")");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[4096]; int n;
                while ((n = in.read(chunk)) != -1) {
                    // The check runs before writing, so with 130000 bytes held, a 4096-byte chunk
                    // makes 134096 and throws.
                    if (buffer.size() + n > 131072) throw new IOException("Response too large");
                    buffer.write(chunk, 0, n);
                }
            }
            return new JSONObject(buffer.toString(StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    JSONObject state() throws Exception {
        // The token is fetched only while csrf is null and is then reused for this object's
        // lifetime.
        if (csrf == null) csrf = request("/api/v1/auth/session", null).getString("csrf_token");
        JSONObject state = request("/safety/state", null);
        long current = state.getJSONObject("settings").getLong("user_id");
        // A user of 0 means none has been seen yet. Once an id is stored, a reply for a different
        // user throws AccessLost instead of returning that user's state.
        if (user != 0 && user != current) throw new AccessLost();
        user = current; return state;
    }

    JSONObject action(JSONObject form) throws Exception {
        if (csrf == null) state();
        return request("/safety/action", form);
    }
}
