/*
 * Stand-in for the VPN servers, which cannot be had here. It listens on every server of
 * stubs/data/servers.json (the server's ip at config.tcp_port[0]) and speaks the app's session
 * protocol: one handshake line {"dev_id": n, "dev_token": "...", "key": "..."}, answered "OK" only
 * when the API stand-in issued that id and token (else "DENY" and close), then it echoes every
 * byte it gets and counts them. Runs in the test JVM; JSON through Gson.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN server stand-in: start(apiServer) listens on all listed servers, stop() ends it.
 */
public class VpnServerStandIn {
    private static final Path SERVERS_FILE = Paths.get("stubs", "data", "servers.json");

    private final ApiServer apiServer;
    private final Map<String, ServerSocket> listeners = new HashMap<>();
    private final List<Socket> sessions = new ArrayList<>();
    private final List<String> acceptedTokens = new ArrayList<>();
    private final AtomicLong echoedBytes = new AtomicLong();

    private VpnServerStandIn(ApiServer apiServer) {
        this.apiServer = apiServer;
    }

    /**
     * Starts listening on each server's address; the handshake is checked against apiServer.
     */
    public static VpnServerStandIn start(ApiServer apiServer) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(SERVERS_FILE), StandardCharsets.UTF_8)).getAsJsonObject();
        int port = data.getAsJsonObject("config").getAsJsonArray("tcp_port").get(0).getAsInt();
        JsonArray servers = data.getAsJsonArray("server");

        VpnServerStandIn standIn = new VpnServerStandIn(apiServer);
        try {
            for (int i = 0; i < servers.size(); i++) {
                standIn.listen(servers.get(i).getAsJsonObject().get("ip").getAsString(), port);
            }
        } catch (IOException e) {
            standIn.stop();
            throw e;
        }
        return standIn;
    }

    public void stop() {
        synchronized (listeners) {
            for (ServerSocket listener : listeners.values()) {
                closeQuietly(listener);
            }
            listeners.clear();
        }
        synchronized (sessions) {
            for (Socket session : sessions) {
                closeQuietly(session);
            }
            sessions.clear();
        }
    }

    /**
     * Stops listening on one server's address (its open sessions go on), so that connecting to it
     * fails.
     */
    public void stopServer(String ip) {
        synchronized (listeners) {
            ServerSocket listener = listeners.remove(ip);
            if (listener != null) {
                closeQuietly(listener);
            }
        }
    }

    /**
     * The tokens of the sessions it accepted, in order.
     */
    public List<String> acceptedTokens() {
        synchronized (acceptedTokens) {
            return new ArrayList<>(acceptedTokens);
        }
    }

    /**
     * Bytes received (and sent back) after handshakes, over all sessions.
     */
    public long echoedBytes() {
        return echoedBytes.get();
    }

    private void listen(String ip, int port) throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(ip, port));
        synchronized (listeners) {
            listeners.put(ip, listener);
        }

        Thread acceptor = new Thread("vpn-stand-in " + ip) {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket session = listener.accept();
                        synchronized (sessions) {
                            sessions.add(session);
                        }
                        Thread worker = new Thread("vpn-session " + session.getRemoteSocketAddress()) {
                            @Override
                            public void run() {
                                serve(session);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException e) {
                    // the listener was closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket session) {
        try {
            InputStream in = session.getInputStream();
            OutputStream out = session.getOutputStream();

            String token = acceptedToken(readLine(in));
            if (token == null) {
                out.write("DENY\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (acceptedTokens) {
                acceptedTokens.add(token);
            }
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));

            byte[] buffer = new byte[16384];
            int length;
            while ((length = in.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
                echoedBytes.addAndGet(length);
            }
        } catch (IOException e) {
            // the app or stop() closed the session
        } finally {
            closeQuietly(session);
            synchronized (sessions) {
                sessions.remove(session);
            }
        }
    }

    /**
     * The handshake's token when its dev_id and dev_token were issued together, else null.
     */
    private String acceptedToken(String line) {
        try {
            JsonObject hello = JsonParser.parseString(line).getAsJsonObject();
            long devId = hello.get("dev_id").getAsLong();
            String token = hello.get("dev_token").getAsString();
            return apiServer.isIssued(devId, token) ? token : null;
        } catch (RuntimeException e) {
            // not a handshake
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
