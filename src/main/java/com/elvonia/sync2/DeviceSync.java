/*
 * Keeps device registration, app sync settings and the user's products in step with the server,
 * using the session user, device id and app settings from LoggerHolder. syncDevice registers the
 * device and records a device error on a 403. syncSettings stores the server's settings encrypted
 * under the master key. syncUserProducts stores the product list and the latest expiry date found
 * in it. Each method catches and logs its own exceptions.
 */
package com.elvonia.sync2;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.objects.ObjectHandler;

public class DeviceSync {

    private static String TAG = "SyncDevice";
    /**
     * logger and config are fetched once when the class loads and are shared by all calls.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    private static AppConfig config = AppConfig.getInstance();

    public static void syncDevice(){

        try {
            HttpHelper httpHelper = new HttpHelper();
            String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
            int statusCode = 0;
            // An empty user id means no request is made; a null id throws, and the catch logs it.
            if (uid.length() <= 0) return;

            String deviceId = LoggerHolder.getLogger().getAppSettings().getDeviceId();
            String registrationId = LoggerHolder.getLogger().getSessionStore().getUserValue("fcmregid");

            String siteurl = ApiUrls.registerDevice;
            // The query carries the user id, the device id, the stored fcmregid value and the
            // systemtype config value.
            String urlString = siteurl + "&uid=" + uid + "&deviceid=" + deviceId+ "&fcmregid=" + registrationId + "&devicetype=" + config.getValue("systemtype");
            HttpResult httpResponse = httpHelper.get(urlString);

            // When SyncFlags.syncEnabled is true the response is ignored and no local state
            // changes.
            if(SyncFlags.syncEnabled) return;

            statusCode = httpResponse.getStatusCode();

            // 200 clears the stored device record and the error URL; 403 stores the device record
            // and appends the ERROR_DEVICE config value to the error URL, again on each further
            // 403; other codes change nothing.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ObjectHandler.removeObject("device", deviceId);
                LoggerHolder.getLogger().getAppSettings().setErrorUrl("");
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                logger.error(TAG + "\n isDeviceValid ");
                ObjectHandler.saveObject("device", deviceId, "content", deviceId);
                String strClient = LoggerHolder.getLogger().getAppSettings().getErrorUrl() + config.getValue("ERROR_DEVICE");
                LoggerHolder.getLogger().getAppSettings().setErrorUrl(strClient);
            }

        } catch (Exception e) {
            logger.error(TAG + "\n isDeviceValid = " + e.getMessage());
        }
    }

    public static void syncSettings(){
        try {
            HttpHelper httpHelper = new HttpHelper();
            String deviceId = LoggerHolder.getLogger().getAppSettings().getDeviceId();
            int statusCode = 0;

            String urlString = ApiUrls.getAppSyncSettings;

            HttpResult httpResponse = httpHelper.get(urlString);

            if(SyncFlags.syncEnabled) return;

            statusCode = httpResponse.getStatusCode();

            // On 200 the fixed syncsettings-123 record is replaced by the body encrypted with the
            // master key at size 256, and the last sync time is set to now in milliseconds.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ObjectHandler.removeObject("syncsettings", "syncsettings-123");
                ObjectHandler.saveObject("syncsettings", "syncsettings-123", "content", CryptoUtils.encryptString(CryptoUtils.getMasterKey(), 256 , httpResponse.getBody()));
                ObjectHandler.addOrUpdateLastSyncTime(CommonUtils.nowMillis());
            }
        }catch (Exception e){
            logger.error(TAG + "\n isDeviceValid = " + e.getMessage());
        }
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time.
     */
    public synchronized static void syncUserProducts(){
        try {
            HttpHelper httpHelper = new HttpHelper();
            String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
            int statusCode = 0;
            if (uid.length() <= 0) return;

            String urlString = ApiUrls.getUserProducts;

            HttpResult httpResponse = httpHelper.get(urlString + "&uid=" + uid + "&auth=true");
            statusCode = httpResponse.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String strProductList = httpResponse.getBody();
                if (strProductList != null && strProductList.length() > 0) {

                    // The raw list is stored per user before parsing, so it is kept even if
                    // parsing fails afterwards.
                    ObjectHandler.saveObject("userproducts", uid, "content", httpResponse.getBody());

                    JSONArray userproductArray = new JSONArray(strProductList);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String maxExpiryDate = "";

                    // For an empty array no expiry is saved.
                    if (userproductArray.length() > 0) {
                        for (int i = 0; i < userproductArray.length(); i++) {
                            try {
                                JSONObject userProduct = userproductArray.getJSONObject(i);
                                String expiry = userProduct.getString("expiry");
                                if (expiry != null && expiry.length() > 0) {
                                    // The first non-empty expiry is taken as is; each later one is
                                    // parsed as yyyy-MM-dd and kept, reformatted, if it falls
                                    // after the current maximum.
                                    if (maxExpiryDate.equals("")) {
                                        maxExpiryDate = expiry;
                                    } else {
                                        Date oldExpiryDate = formatter.parse(expiry);
                                        Date currentExpiryDate = formatter.parse(maxExpiryDate);
                                        if (currentExpiryDate.before(oldExpiryDate)) {
                                            maxExpiryDate = formatter.format(oldExpiryDate);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A product without a readable expiry is logged and skipped.
                                LoggerHolder.getLogger().getLogger().error("downloadPendingUserProducts: " + e.getMessage());
                            }
                        }
                        // If no product gave an expiry, the saved expiry defaults to two years
                        // from now.
                        if (maxExpiryDate.length() == 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.YEAR, 2);
                            maxExpiryDate = formatter.format(calendar.getTime());
                        }

                        if (maxExpiryDate.length() > 0) {
                            ObjectHandler.saveProductExpiry(maxExpiryDate);
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.error(TAG + "\n isProductValid = " + e.getMessage());
        }
    }
}
