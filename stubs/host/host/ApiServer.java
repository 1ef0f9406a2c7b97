/*
 * Stand-in for the app's API server, which cannot be had here. It serves the endpoints of
 * ApiUrls.ApiEndpoint over plain HTTP on the address the app's api_base_url setting names:
 * activation (registers the device and issues it a random token), the server list (only to a
 * registered device, from stubs/data/servers.json), the update check (stubs/data/updates.json,
 * replaceable by a test), feedback and invites (recorded for tests) and the ISP look-up (from the
 * caller's address). Runs in the test JVM; JSON through Gson.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The API stand-in: start(baseUrl) listens on the URL's host and port, stop() ends it.
 */
public class ApiServer {
    private static final Path DATA_DIR = Paths.get("stubs", "data");
    private static final String[] RECORDED_HEADERS = {"dev_id", "dev_token", "app_package", "app_ver"};

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final JsonObject servers;
    private volatile JsonObject updates;

    /** Registrations by the device id the app posts (its own UUID). */
    private final Map<String, Registration> devices = new ConcurrentHashMap<>();
    private final AtomicLong nextDevId = new AtomicLong(1000);
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(String baseUrl) throws IOException {
        servers = readData("servers.json");
        updates = readData("updates.json");

        URI uri = URI.create(baseUrl);
        String prefix = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        httpServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "api-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(executor);

        httpServer.createContext(prefix + "api/activate", new Endpoint("POST") {
            @Override
            void answer(HttpExchange exchange, JsonObject body) throws IOException {
                activate(exchange, body);
            }
        });
        httpServer.createContext(prefix + "api/servers", new Endpoint("GET") {
            @Override
            void answer(HttpExchange exchange, JsonObject body) throws IOException {
                if (isRegistered(exchange)) {
                    send(exchange, 200, servers);
                } else {
                    send(exchange, 401, error("device not registered"));
                }
            }
        });
        httpServer.createContext(prefix + "api/updates", new Endpoint("GET") {
            @Override
            void answer(HttpExchange exchange, JsonObject body) throws IOException {
                send(exchange, 200, updates);
            }
        });
        httpServer.createContext(prefix + "api/feedback", recorder(feedbacks, "feedback_id"));
        httpServer.createContext(prefix + "api/invite", recorder(invites, "invite_id"));
        httpServer.createContext(prefix + "api/isp", new Endpoint("GET") {
            @Override
            void answer(HttpExchange exchange, JsonObject body) throws IOException {
                send(exchange, 200, ispOf(exchange.getRemoteAddress().getAddress()));
            }
        });
    }

    /**
     * Starts listening on the host and port of baseUrl (the app's api_base_url setting).
     */
    public static ApiServer start(String baseUrl) throws IOException {
        ApiServer apiServer = new ApiServer(baseUrl);
        apiServer.httpServer.start();
        return apiServer;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /**
     * Whether this number and token were issued together (and the token is still the device's
     * current one).
     */
    public boolean isIssued(long devId, String token) {
        for (Registration registration : devices.values()) {
            if (registration.id == devId && registration.token.equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each feedback received: {"headers": {dev_id, dev_token, app_package, app_ver}, "body": {...}}.
     */
    public List<JsonObject> feedbacks() {
        synchronized (feedbacks) {
            return new ArrayList<>(feedbacks);
        }
    }

    /**
     * Each invite received, in the same shape as feedbacks().
     */
    public List<JsonObject> invites() {
        synchronized (invites) {
            return new ArrayList<>(invites);
        }
    }

    /**
     * Replaces what the update check answers.
     */
    public void setUpdates(JsonObject updates) {
        this.updates = updates;
    }

    /**
     * Registers the posted device. A device that registers again keeps its number and gets a new
     * token, which replaces the old one.
     */
    private void activate(HttpExchange exchange, JsonObject body) throws IOException {
        JsonElement devId = body.get("dev_id");
        if (devId == null || !devId.isJsonPrimitive() || devId.getAsString().isEmpty()) {
            send(exchange, 400, error("dev_id missing"));
            return;
        }
        String device = devId.getAsString();
        Registration old = devices.get(device);
        long id = old != null ? old.id : nextDevId.getAndIncrement();
        Registration registration = new Registration(id, newToken());
        devices.put(device, registration);

        JsonObject answer = new JsonObject();
        answer.addProperty("dev_id", registration.id);
        answer.addProperty("dev_token", registration.token);
        send(exchange, 200, answer);
    }

    private boolean isRegistered(HttpExchange exchange) {
        String device = exchange.getRequestHeaders().getFirst("dev_id");
        String token = exchange.getRequestHeaders().getFirst("dev_token");
        Registration registration = device == null ? null : devices.get(device);
        return registration != null && registration.token.equals(token);
    }

    /** Records each posted body with its headers and answers the next id under idKey. */
    private Endpoint recorder(final List<JsonObject> list, final String idKey) {
        final AtomicLong nextId = new AtomicLong(1);
        return new Endpoint("POST") {
            @Override
            void answer(HttpExchange exchange, JsonObject body) throws IOException {
                JsonObject answer = new JsonObject();
                answer.addProperty(idKey, nextId.getAndIncrement());
                record(list, exchange, body);
                send(exchange, 200, answer);
            }
        };
    }

    private void record(List<JsonObject> list, HttpExchange exchange, JsonObject body) {
        JsonObject headers = new JsonObject();
        for (String name : RECORDED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers.addProperty(name, value);
            }
        }
        JsonObject entry = new JsonObject();
        entry.add("headers", headers);
        entry.add("body", body);
        synchronized (list) {
            list.add(entry);
        }
        System.out.println("   api stand-in received " + exchange.getRequestURI().getPath() + ": " + entry);
    }

    /**
     * What the look-up knows of an address: the country of the listed server at that address,
     * else this machine's, and the kind of network it belongs to.
     */
    private JsonObject ispOf(InetAddress address) {
        String ip = address.getHostAddress();
        String country = Locale.getDefault().getCountry();
        for (JsonElement element : servers.getAsJsonArray("server")) {
            JsonObject server = element.getAsJsonObject();
            if (ip.equals(server.get("ip").getAsString())) {
                country = server.get("country").getAsString();
            }
        }
        String isp;
        if (address.isLoopbackAddress()) {
            isp = "Loopback";
        } else if (address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            isp = "Private network";
        } else {
            isp = "Public network";
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("ip", ip);
        answer.addProperty("country", country.isEmpty() ? "US" : country);
        answer.addProperty("isp", isp);
        return answer;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static JsonObject readData(String name) throws IOException {
        String json = new String(Files.readAllBytes(DATA_DIR.resolve(name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * One endpoint: checks the method, reads a JSON body for POST and answers 405/400 itself.
     */
    private abstract static class Endpoint implements HttpHandler {
        private final String method;

        Endpoint(String method) {
            this.method = method;
        }

        abstract void answer(HttpExchange exchange, JsonObject body) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!method.equals(exchange.getRequestMethod())) {
                    send(exchange, 405, error("method not allowed"));
                    return;
                }
                JsonObject body = new JsonObject();
                if ("POST".equals(method)) {
                    try {
                        body = JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();
                    } catch (RuntimeException e) {
                        send(exchange, 400, error("body is not a JSON object"));
                        return;
                    }
                }
                answer(exchange, body);
            } finally {
                exchange.close();
            }
        }

        private static String readBody(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static class Registration {
        final long id;
        final String token;

        Registration(long id, String token) {
            this.id = id;
            this.token = token;
        }
    }
}
