package com.veltazo.lib.model;

/**
 * One address to measure; pingDelay is in ms, -1 until measured or when it failed.
 */
public class Ping {
    public String ip;
    public int port;
    public int pingDelay = -1;

    public Ping(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
