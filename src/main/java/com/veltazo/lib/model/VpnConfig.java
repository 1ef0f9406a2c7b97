package com.veltazo.lib.model;

import android.app.PendingIntent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the VPN service needs for one tunnel; it travels in the start intent.
 */
public class VpnConfig implements Serializable {
    public String sessionName;
    public transient PendingIntent configIntent;
    public List<String> dnsServers = new ArrayList<>();
    public String host;
    public String key;
    public List<Integer> udpPorts;
    public List<Integer> tcpPorts;
    public int mtu;
    public long userId;
    public String userToken;
    public List<String> blackList;
}
