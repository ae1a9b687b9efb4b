package com.elvonia.core.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a peer's hotspot.
 */
public class PeerConnector {

    /**
     * Joins the WPA network ssid with password, or the open network ssid when password is null.
     *
     * @param disableOthers passed to WifiManager.enableNetwork: true keeps the device from
     *                      switching back to other saved networks
     * @return false when the network could not be added or enabled
     */
    public static boolean connect(WifiManager manager, String ssid, String password, boolean disableOthers) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password == null)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else
            config.preSharedKey = "\"" + password + "\"";
        if (!manager.isWifiEnabled())
            manager.setWifiEnabled(true);
        int networkId = manager.addNetwork(config);
        if (networkId < 0)
            return false;
        manager.disconnect();
        boolean enabled = manager.enableNetwork(networkId, disableOthers);
        manager.reconnect();
        return enabled;
    }

    public static boolean connect(WifiManager manager, String ssid, boolean disableOthers) {
        return connect(manager, ssid, null, disableOthers);
    }
}
