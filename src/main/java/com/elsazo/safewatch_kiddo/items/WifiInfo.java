/*
 * Serializable pair of a Wi-Fi network's SSID and MAC strings, set once in the constructor and
 * only read afterwards.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;

public class WifiInfo implements Serializable {

    private String ssid = "";
    private String mac = "";

    public WifiInfo(String ssid, String mac) {
        this.ssid = ssid;
        this.mac = mac;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }
}
