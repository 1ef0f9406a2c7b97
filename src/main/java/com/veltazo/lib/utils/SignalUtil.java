/*
 * Static helpers for the VPN interface check, whole-file UTF-8 reading and writing, and
 * dp-to-pixel conversion.
 */
package com.veltazo.lib.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * Files, units and the VPN interface check.
 */
public class SignalUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * True when a tunnel interface (tun or ppp) is up.
     */
    public static boolean hasVpnConnected() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                // Any interface that is up and named tun or ppp counts, whichever app created it;
                // a failure while enumerating counts as no VPN.
                if (nif.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) return true;
            }
        } catch (Exception e) {
            Log.printException(e);
        }
        return false;
    }

    public static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // All bytes are collected before decoding, so a UTF-8 sequence split across 4096-byte
            // reads decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    public static void writeFile(String path, String content) throws IOException {
        // Opening without append replaces any existing content of the file.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel; for example,
        // 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
