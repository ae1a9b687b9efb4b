package com.elvonia.core.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.elvonia.h.files.LoggerHolder;

import java.lang.reflect.Method;

/**
 * This device's open WiFi hotspot, through WifiManager's access-point calls (hidden API, reached
 * by reflection as IJavascript.updateWifiConfiguration does).
 */
public class WifiHotspot {

    private static WifiHotspot instance;
    private final WifiManager wifiManager;

    private WifiHotspot(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHotspot getInstance(Context context) {
        if (instance == null)
            instance = new WifiHotspot(context);
        return instance;
    }

    /**
     * Turns WiFi off and starts an open hotspot named ssid, then waits up to timeoutMs for it.
     *
     * @return whether the hotspot is on
     */
    public Boolean enableHotspot(String ssid, int timeoutMs) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiManager.setWifiEnabled(false);
        if (!setApEnabled(config, true))
            return false;
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (!isApEnabled() && SystemClock.elapsedRealtime() < end)
            SystemClock.sleep(500);
        return isApEnabled();
    }

    /**
     * Stops the hotspot when it is the one named ssid.
     */
    public void disableHotspot(String ssid) {
        try {
            WifiConfiguration config = (WifiConfiguration) wifiManager.getClass()
                    .getMethod("getWifiApConfiguration").invoke(wifiManager);
            if (config != null && ssid.equals(config.SSID))
                setApEnabled(config, false);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("disableHotspot " + e);
        }
    }

    private boolean setApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("setWifiApEnabled " + e);
            return false;
        }
    }

    private boolean isApEnabled() {
        try {
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
