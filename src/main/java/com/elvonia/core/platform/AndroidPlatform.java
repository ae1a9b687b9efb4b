/*
 * Supplies the Android side of the AppSettings contract: it shows toasts and notifications that
 * reopen the app's launch activity, loads pages into the BrowserShell web view, and reports
 * device, network and package details. Local content is located through a conf.txt under
 * elvonia/<client_name> on external storage. getConfFilePath builds that path, isElvoniaFolder
 * checks it, and getLocalUrl, getDatabaseVersion and getLocalAppFolderUrl read from it or from
 * beside it. getBaseUrl and loadPage consult the local app folder url, taken from the AppSettings
 * reached through LoggerHolder, before falling back to configured values. Many methods catch their
 * own exceptions and return a fallback such as an empty string, "0" or true.
 */
package com.elvonia.core.platform;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.memory.MemoryInfo;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.core.permission.PermissionManager;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.user.UserStatus;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppSettings;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileManager;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AndroidPlatform implements AppSettings {
    /**
     * Static, so it is shared by every instance; setErrorUrl writes it, getErrorUrl reads it back,
     * and it starts as an empty string.
     */
    private static String storedValue = "";

    @Override
    public void showToast(final String s) {
        // Toasts must be shown from the main thread, so the call is posted to the current
        // activity's UI thread; s is final so the anonymous Runnable can capture it.
        CoreApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CoreApplication.getAppContext(), s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showNotification(String senderName, String action, String message) {
        Context context = CoreApplication.getAppContext();
        String packageName = context.getPackageName();
        // The launch intent reopens the app's entry activity; it carries the action under
        // NOTIFICATION_URL and the raw message under body.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        intent.putExtra("NOTIFICATION_URL", action);
        intent.putExtra("body", message);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of that activity forward instead
        // of stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Icon selector handed to NotificationHelper: 0 here with an empty channel name, 2 in
        // showImageNotification with the caller's channel.
        int iconRes = 0;
        // Normalised only after the extra is set, so body in the intent can still be null while
        // the notification text becomes an empty string.
        message = message != null && message.length() > 0 ? message : "";
        NotificationHelper.showNotification(context, senderName, message, intent, iconRes, "");
    }

    @Override
    public void showImageNotification(String senderName, String action, String channelName, String message) {
        Context context = CoreApplication.getAppContext();
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        intent.putExtra("NOTIFICATION_URL", action);
        intent.putExtra("body", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Same flow as showNotification except that icon selector 2 and the caller's channel name
        // are passed on.
        int iconRes = 2;
        message = message != null && message.length() > 0 ? message : "";
        NotificationHelper.showNotification(context, senderName, message, intent, iconRes, channelName);
    }

    /**
     * Checks whether the client's conf.txt exists on external storage.
     */
    public boolean isElvoniaFolder() {
        boolean status = false;
        try {
            // Any exception is logged and leaves status false; the return inside finally means
            // nothing propagates to the caller.
            if (FileManager.fileExists(getConfFilePath())) {
                status = true;
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("isElvoniaFolder Exception " + ex.getMessage());
        } finally {
            return status;
        }

    }

    @Override
    public String getConfFilePath() {
        String folder_path = "";
        /** check from sdcard if available **/
        try {
            // Example: with external storage at /storage/emulated/0 and client_name demo this
            // gives /storage/emulated/0/elvonia/demo/conf.txt; on an exception the empty string is
            // returned.
            folder_path = Environment.getExternalStorageDirectory()
                    + File.separator + "elvonia" + File.separator + AppConfig.getInstance().getValue("client_name") + File.separator + "conf.txt";
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getElvoniaFolderPath Exception " + ex.getMessage());
        }
        return folder_path;
    }

    @Override
    public void loadPage(String url) {
        /** prefix the local domain if no local url is configured **/
        if ("".equalsIgnoreCase(LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl()) && !url.contains(AppConfig.getInstance().getValue("LOCALDOMAIN"))) {
            url = AppConfig.getInstance().getValue("LOCALDOMAIN") + url;
        }
        System.out.println("Url Loaded = " + url);
        // The possibly prefixed url goes through AppUtils.generateAuthUrl, and that result is what
        // the BrowserShell web view loads.
        url = AppUtils.generateAuthUrl(url);
        BrowserShell browserShellActivity = (BrowserShell) BrowserShell.getBorwserShellActivity();
        browserShellActivity.getWebview().loadUrl(url);
    }

    /**
     * Reads the local url from conf.txt, or returns an empty string.
     */
    public String getLocalUrl() {
        String local_url = "";
        try {
            // conf.txt is read only when it exists; a missing file, a missing localurl key or any
            // exception all yield the empty string.
            if (isElvoniaFolder()) {
                JSONObject jsonObject = CommonUtils.readJsonFile(getConfFilePath());
                if (jsonObject != null && jsonObject.has("localurl")) {
                    local_url = jsonObject.getString("localurl");
                }
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("isLocalURLConfigAvailable Exception " + ex.getMessage());
        } finally {
            return local_url;
        }

    }

    @Override
    public String getValue(String asyncDownload) {
        // Always returns "0", whether parsing and queueing succeed or not; if the argument is not
        // JSON object text, the error is only logged.
        String resp = "0";
        try {
            JSONObject resourceObj = new JSONObject(asyncDownload);
            FileManager.addAsyncDownload(resourceObj);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("addAsyncDownload Exception " + ex.toString());
        }
        return resp;
    }

    @Override
    public void setErrorUrl(String value) {
        storedValue = value;
    }


    @Override
    public boolean isConnected() {
        Context context = CoreApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // True as soon as any reported network is in the CONNECTED state; false when the
            // manager or the list is null or nothing is connected.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    @Override
    public String getDeviceId() {
        String macAddress = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                String ifName = networkInterface.getName();
                // Only the wlan0 interface is examined; if none exists the loop ends and the empty
                // string is returned.
                if (!ifName.equalsIgnoreCase("wlan0")) continue;


                byte macBytes[] = networkInterface.getHardwareAddress();
                // An interface without a hardware address yields the empty string at once rather
                // than continuing the search.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, so bytes 0A 1B 2C
                    // give 0A:1B:2C:, and the trailing colon is removed next to give 0A:1B:2C.
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }

                return mac.toString();
            }
        } catch (Exception ex) {
            System.out.println("MAC Address Failed" + ex.toString());
            return "";
        }
        return macAddress;
    }

    @Override
    public boolean isNetworkAvailable(String feature) {
        // The feature argument is ignored; the answer is the same as isConnected.
        return isConnected();
    }

    @Override
    public String getImei() {
        String id = "";
        TelephonyManager telephonyManager = null;
        try {
            // The device id is read only when READ_PHONE_STATE is granted; otherwise, or on any
            // exception, the empty string is returned.
            if (PermissionManager.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                telephonyManager = (TelephonyManager) CoreApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                id = telephonyManager.getDeviceId();
            }

        } catch (Exception ex) {
            System.out.println("IMEI Address Failed" + ex.toString());
            id = "";
        }
        return id;
    }


    @Override
    public String getVersionName() {
        PackageManager manager = CoreApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 request the basic package info with nothing extra; a missing package yields
            // the empty string.
            info = manager.getPackageInfo(
                    CoreApplication.getAppContext().getPackageName(), 0);


        } catch (PackageManager.NameNotFoundException e2) {
            return "";
        }

        return info.versionName;
    }

    @Override
    public String getVersionCode() {
        PackageManager manager = CoreApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    CoreApplication.getAppContext().getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e2) {
            // A missing package reports version code "0"; otherwise the integer versionCode is
            // returned as a decimal string, e.g. 42 becomes "42".
            return "0";
        }
        int version = info.versionCode;
        return String.valueOf(version);
    }

    @Override
    public String getDatabaseVersion() {
        String portal_domain = "";
        try {
            // Same lookup as getLocalUrl but for the database_version key; a missing file, a
            // missing key or any exception gives the empty string.
            if (isElvoniaFolder()) {
                JSONObject jsonObject = CommonUtils.readJsonFile(getConfFilePath());
                if (jsonObject != null && jsonObject.has("database_version")) {
                    portal_domain = jsonObject.getString("database_version");
                }
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("isDatabseConfigAvailable Exception " + ex.getMessage());
        } finally {
            return portal_domain;
        }

    }

    @Override
    public String getLocalAppFolderUrl() {
        try {
            String user_agent = "";
            String local_url = getLocalUrl();
            /** check app folder in sdcard **/
            if (local_url.length() > 0) {
                user_agent = local_url + File.separator + AppConfig.getInstance().getValue("client_name");
            } else {
                boolean bootstrapExists = FileManager.fileExists(new File(getConfFilePath()).getParent() + File.separator + "html" + File.separator + "bootstrap.html");
                user_agent = bootstrapExists ? "file:///" + Environment.getExternalStorageDirectory()
                        + File.separator + "elvonia" + File.separator + AppConfig.getInstance().getValue("client_name") : "";
            }
            return user_agent;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("loadFileFormLocalUrl " + ex.toString());
            return "";
        }
    }

    @Override
    public File getDownloadDir() {
        return CoreApplication.getAppContext().getExternalFilesDir(null);
    }

    @Override
    public String getIpAddress() {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) CoreApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The wifi address is an int with the first octet in the lowest byte, so the octets
            // are taken from the low bits upward.
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            int p1 = ((int) (ipAddress >> 0) & 0xff);
            int p2 = ((int) (ipAddress >> 8) & 0xff);
            int p3 = ((int) (ipAddress >> 16) & 0xff);
            int p4 = ((int) (ipAddress >> 24) & 0xff);


            ip = String.valueOf(p1) + '.' + String.valueOf(p2) + '.' + String.valueOf(p3) + '.' + String.valueOf(p4);
        } catch (Exception ex) {

            System.out.println("IP Address" + ex.toString());
            ip = "";
        } finally {
            return ip;
        }
    }

    @Override
    public void updateDocumentRootSize() {
        // The documentroot value is treated as a folder path, and the size MemoryInfo reports for
        // it is stored in AppConfig as documentrootsize.
        String key = AppConfig.getInstance().getValue("documentroot");
        File root_folder = new File(key);
        String size = MemoryInfo.getFolderSize(root_folder);
        AppConfig.getInstance().setValue("documentrootsize", size);
    }


    @Override
    public String getErrorUrl() {
        return storedValue;
    }

    @Override
    public String getBaseUrl() {
        try {
            // A non-empty local app folder url wins; otherwise the base is the relative path
            // /app/<client_name>, and any exception gives the empty string.
            String agent = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
            if (!"".equalsIgnoreCase(agent)) {
                return agent;
            }
            return "/app/" + AppConfig.getInstance().getValue("client_name");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    public String getUserAgentDetail() {
        // Joins a fixed client prefix, the app version, the Android release and the device model
        // with slashes, e.g. <prefix>/1.4/11/<model>.
        return "tribytehttpmobileclient/android/" + AppUtils.getAppVersion(CoreApplication.getAppContext()) + "/" + Build.VERSION.RELEASE + "/" + Build.MODEL;
    }

    @Override
    public void startDownloads() {
        try {
            // Failures are logged and not rethrown, so callers cannot tell from this method
            // whether the background work started.
            AppBootstrap.getInstance().enableBackgroundAndStart();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("startDownloads Exception " + ex.toString());
        }
    }

    @Override
    public boolean isBackgroundJobStarted() {
        try {
            return AppBootstrap.getInstance().isBackgroundJobStarted();
        } catch (Exception ex) {
            // An exception reports the job as started, so a failure to query the bootstrap reads
            // as started rather than not started.
            return true;
        }

    }

    @Override
    public boolean isUserBlocked() {
        return UserStatus.isUserBlocked();
    }

    /**
     * No licence key source exists on the device, so this stays empty and bootstrap stores none.
     */
    @Override
    public String getLicenseKey() {
        return "";
    }

}
