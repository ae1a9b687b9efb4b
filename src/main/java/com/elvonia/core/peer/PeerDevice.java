package com.elvonia.core.peer;

/**
 * A device joined to this device's hotspot.
 */
public class PeerDevice {

    private final String ipAddress;
    private final String macAddress;

    public PeerDevice(String ipAddress, String macAddress) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
