/*
 * Runs blocking JSON HTTP requests through one shared instance and returns the response body as a
 * UTF-8 string. get and post both go through request, which writes a body only for post, so a null
 * body means GET and a non-null body means POST. Each connection stays in the pending list while
 * it is in flight. That lets cancelRequest, called from another thread, disconnect it, and lets
 * hasPendingRequest report it.
 */
package com.veltazo.lib.utils.net;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON over HttpURLConnection. A status outside 2xx throws an Exception whose message is the
 * status code.
 */
public class HttpClients {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static HttpClients instance;
    private final List<HttpURLConnection> pending = new ArrayList<>();

    /**
     * Lazy singleton; synchronized so two threads calling at once still get the same instance.
     */
    public static synchronized HttpClients getInstance() {
        if (instance == null) instance = new HttpClients();
        return instance;
    }

    public String get(String url, Map<String, String> headers) throws Exception {
        return request(url, headers, null);
    }

    public String post(String url, Map<String, String> headers, JSONObject body) throws Exception {
        // A null body is sent as the empty object "{}", so a post never turns into a GET.
        return request(url, headers, body == null ? "{}" : body.toString());
    }

    public synchronized boolean hasPendingRequest() {
        return !pending.isEmpty();
    }

    /**
     * Disconnects every connection in flight and forgets them all; a request still running later
     * removes its own entry in its finally block, where removing an entry already cleared does
     * nothing.
     */
    public synchronized void cancelRequest() {
        for (HttpURLConnection connection : pending) connection.disconnect();
        pending.clear();
    }

    private String request(String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this) {
            pending.add(connection);
        }
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they passed.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(UTF8));
                out.close();
            }
            // Checked before getInputStream, which throws for statuses of 400 and up, so the body
            // of a rejected response is never read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception(String.valueOf(status));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) result.write(buffer, 0, n);
            in.close();
            return new String(result.toByteArray(), UTF8);
        } finally {
            // Runs on success and on every throw, so a connection never stays in pending after its
            // request returns or fails.
            synchronized (this) {
                pending.remove(connection);
            }
            connection.disconnect();
        }
    }
}
