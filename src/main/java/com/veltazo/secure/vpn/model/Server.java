/*
 * Holds one server's details as mutable fields, with a getter and setter for each; nothing
 * validates or derives values, so every getter returns what was last set or the field's default.
 */
package com.veltazo.secure.vpn.model;

/**
 * Uses Object's equals and hashCode, so two instances with the same ip are still distinct.
 */
public class Server {

    private String area;
    private String country;
    private String ip;
    private boolean is_bt;
    private boolean is_vip;
    private boolean is_running;
    /**
     * Has no enforced range and reads 0 until setLoad is called.
     */
    private int load;
    private String obs_key;
    /**
     * Starts at -1 rather than 0, so a fresh instance reports -1 from getPingDelay until a value
     * is stored.
     */
    private int pingDelay = -1;
    /**
     * Also starts at -1 but is stored apart from pingDelay; setting one never changes the other.
     */
    private int randomPing = -1;

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getObs_key() {
        return obs_key;
    }

    public void setObs_key(String obs_key) {
        this.obs_key = obs_key;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean is_bt() {
        return is_bt;
    }

    public void setIs_bt(boolean is_bt) {
        this.is_bt = is_bt;
    }

    public boolean is_vip() {
        return is_vip;
    }

    public void setIs_vip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    public boolean is_running() {
        return is_running;
    }

    public void setIs_running(boolean is_running) {
        this.is_running = is_running;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public void setPingDelay(int pingDelay) {
        this.pingDelay = pingDelay;
    }

    public int getRandomPing() {
        return randomPing;
    }

    public void setRandomPing(int randomPing) {
        this.randomPing = randomPing;
    }
}
