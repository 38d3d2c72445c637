/*
 * Pairs one IP address with its MAC in public fields the constructor sets.
 */
package com.example.lichunyu.wifi_aide;

/**
 * One line of /proc/net/arp: a device's IP address and its MAC.
 */
public class IP_MAC {
    public String ip;
    public String mac;

    public IP_MAC(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }
}
