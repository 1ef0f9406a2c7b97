// Stand-in for the system's TUN device: a Robolectric shadow of VpnService.Builder. Under
// Robolectric the real Builder cannot configure an interface (addAddress throws) and establish()
// has no system service behind it. This shadow records what the app asked for and establish()
// hands out one end of a connected loopback socket pair as the "TUN" descriptor; a test reads the
// packets the app writes and writes the packets the app should read through getTunPeer().
// (VpnService.protect(Socket) needs no shadow here: Robolectric's ShadowVpnService answers true.)
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric shadow of VpnService.Builder: records each build and establishes a socket-pair
 * "TUN" interface.
 */
@Implements(value = VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static int lastMtu;
    private static List<String> lastDisallowedApps = Collections.emptyList();
    private static SocketChannel tunPeer;

    @RealObject
    private VpnService.Builder realBuilder;

    private int mtu;
    private final List<String> disallowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return realBuilder;
    }

    /**
     * Keeps this build as the last one and returns the app's end of a fresh socket pair; the other
     * end becomes getTunPeer().
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open();
        final SocketChannel appEnd;
        SocketChannel peerEnd;
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            appEnd = SocketChannel.open(server.getLocalAddress());
            peerEnd = server.accept();
        } finally {
            server.close();
        }

        synchronized (ShadowVpnServiceBuilder.class) {
            lastMtu = mtu;
            lastDisallowedApps = new ArrayList<>(disallowedApps);
            tunPeer = peerEnd;
        }

        return new ParcelFileDescriptor(fileDescriptorOf(appEnd)) {
            @Override
            public void close() throws IOException {
                // Shutting down first wakes a thread blocked reading the descriptor, as closing a
                // real TUN descriptor does.
                try {
                    appEnd.socket().shutdownInput();
                    appEnd.socket().shutdownOutput();
                } catch (IOException e) {
                    // already shut down
                }
                appEnd.close();
                try {
                    // Marks the descriptor closed and releases its close guard; the platform's own
                    // close of the (already closed) fd fails on this JVM and is not needed.
                    super.close();
                } catch (RuntimeException e) {
                    // see above
                }
            }
        };
    }

    /**
     * The channel's FileDescriptor (the JDK offers no public way to it; read through Unsafe).
     */
    private static FileDescriptor fileDescriptorOf(SocketChannel channel) throws IOException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, fd);
            return (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no descriptor for " + channel, e);
        }
    }


    public static synchronized int getMtu() {
        return lastMtu;
    }




    public static synchronized List<String> getDisallowedApps() {
        return lastDisallowedApps;
    }

    /**
     * The test's end of the last established TUN interface (null before any): what the app writes
     * to its TUN descriptor arrives here, and what is written here the app reads. Sees end of
     * stream once the app closes the interface.
     */
    public static synchronized Socket getTunPeer() {
        return tunPeer == null ? null : tunPeer.socket();
    }

    @Resetter
    public static synchronized void reset() {
        if (tunPeer != null) {
            try {
                tunPeer.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        tunPeer = null;
        lastMtu = 0;
        lastDisallowedApps = Collections.emptyList();
    }
}
