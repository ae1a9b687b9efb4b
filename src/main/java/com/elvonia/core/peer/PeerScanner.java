package com.elvonia.core.peer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvonia.core.CoreApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds peers on WiFi: the devices joined to this device's hotspot, and the networks in range.
 */
public class PeerScanner {

    private static PeerScanner instance;
    private final WifiManager wifiManager;

    private PeerScanner(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized PeerScanner getInstance() {
        if (instance == null)
            instance = new PeerScanner(CoreApplication.getAppContext());
        return instance;
    }

    /**
     * The devices in the kernel's ARP table with a resolved hardware address.
     */
    public List<PeerDevice> getConnectedPeers() throws Exception {
        List<PeerDevice> peers = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[2].equals("0x2") && !fields[3].equals("00:00:00:00:00:00"))
                    peers.add(new PeerDevice(fields[0], fields[3]));
            }
        }
        return peers;
    }

    /**
     * The networks of the last scan; a new scan is started for the next call.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        wifiManager.startScan();
        return results == null ? new ArrayList<>() : results;
    }

    /**
     * Leaves and forgets the network named ssid.
     */
    public void disableWifi(String ssid) {
        String quoted = "\"" + ssid + "\"";
        if (wifiManager.getConnectionInfo() != null && quoted.equals(wifiManager.getConnectionInfo().getSSID()))
            wifiManager.disconnect();
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured == null)
            return;
        for (WifiConfiguration config : configured) {
            if (quoted.equals(config.SSID))
                wifiManager.removeNetwork(config.networkId);
        }
    }
}
