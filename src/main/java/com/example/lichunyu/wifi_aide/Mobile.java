/*
 * Holds one listed device as three strings. The constructor fixes IP and MAC, and only the type
 * can be replaced later, through setType.
 */
package com.example.lichunyu.wifi_aide;

/**
 * A device on the Wi-Fi: its maker (type), IP and MAC. The type is the phone's brand for the phone
 * itself and empty for the others until the vendor lookup fills it.
 */
public class Mobile {
    private String type;
    private String ip;
    private String mac;

    public Mobile(String type, String ip, String mac) {
        this.type = type;
        this.ip = ip;
        this.mac = mac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
