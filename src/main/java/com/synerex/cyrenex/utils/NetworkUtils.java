package com.synerex.cyrenex.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    /**
     * The device's Wi-Fi IPv4 address as "a.b.c.d", or null when Wi-Fi has none.
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress(); // little-endian: first byte lowest
        if (ip == 0)
            return null;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
