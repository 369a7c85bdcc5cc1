/*
 * Reports the device type, fixed at GOOGLE since nothing here changes it.
 */
package com.synerex.cyrenex.controller;

public class DeviceManager {
    public enum DEVICE { GOOGLE, AMAZON, SAMSUNG, MDC };

    private static DEVICE device = DEVICE.GOOGLE;

    public static DEVICE getDevice() {
        return device;
    }
}
