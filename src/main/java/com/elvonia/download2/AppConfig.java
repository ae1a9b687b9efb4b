/*
 * Holds one process-wide JSON configuration. load reads a UTF-8 JSON stream once, decrypts the
 * APPKEY and APPSECRET entries in place, and then copies version_url, ALLOW_USB_DEBUGGING and
 * intro_video from the conf file over the loaded values. Readers use getValue, getNestedValue and
 * getJsonObject, which give empty results for missing keys. setValue and removeValue edit only the
 * in-memory JSON. Nothing here writes it back to disk.
 */
package com.elvonia.download2;

import com.elvonia.crypto.CryptoUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app configuration loaded from a JSON stream
 */
public class AppConfig {

    private static AppConfig instance = new AppConfig();

    private JSONObject configJson;
    private Map<String, String> overrides;

    public static AppConfig getInstance() {
        if(instance == null) instance = new AppConfig();
        return instance;
    }

     /**
      * Values from the conf file replace the same keys from the stream, so the conf file wins for
      * these three keys. Any failure, including an unreadable file, is printed and ignored.
      */
     private void fetchRemoteConfig(){
         try {
             JSONObject jsonObject = CommonUtils.readJsonFile(LoggerHolder.getLogger().getAppSettings().getConfFilePath());
            if (jsonObject != null && jsonObject.has("version_url")) {
                String value = jsonObject.getString("version_url");
                configJson.put("version_url", value);
            }
             if (jsonObject != null && jsonObject.has("ALLOW_USB_DEBUGGING")) {
                 String value = jsonObject.getString("ALLOW_USB_DEBUGGING");
                 configJson.put("ALLOW_USB_DEBUGGING", value);
             }
             if (jsonObject != null && jsonObject.has("intro_video")) {
                 String value = jsonObject.getString("intro_video");
                 configJson.put("intro_video", value);
             }
         }
         catch(Exception e){
             e.printStackTrace();
         }

    }

    public void load(InputStream inputStream) {
        try {

            // Once a config has been parsed, later calls return here and also skip
            // fetchRemoteConfig.
            if (this.configJson != null) {
                return;
            }

            byte[] buffer = new byte[8192];
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();

            // The whole stream is read, however many reads it takes.
            for (int n; (n = inputStream.read(buffer, 0, 8192)) > 0; ) {
                data.write(buffer, 0, n);
            }
            // An empty stream leaves configJson null. The steps after this then fail, and their
            // exceptions are caught or printed.
            if (data.size() > 0) {
                String configData = data.toString("UTF-8");
                this.configJson = new JSONObject(configData);
            }

            decryptField("APPKEY");
            decryptField("APPSECRET");
            // overrides is created only if nothing above threw. A parse error leaves it null, so a
            // getValue for a key the JSON lacks fails when it reaches the map.
            overrides = new HashMap<>();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fetchRemoteConfig();
    }

    /**
     * A key present in the JSON is removed only there. The overrides map is touched only when the
     * JSON lacks the key. The method always returns true.
     */
    public boolean removeValue(String key) {
        if(configJson.has(key)) {
            configJson.remove(key);
        } else if(overrides.containsKey(key)) {
            overrides.remove(key);
        }
        return true;
    }

    /**
     * Writes into the JSON, so getValue returns this value ahead of any override for the same key.
     * The method always returns true.
     */
    public boolean setValue(String key, String value) {
        try {
            configJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The JSON is checked before the overrides map. A missing key, or a JSONException, gives an
     * empty string.
     */
    public String getValue(String key) {
        try {
            if (configJson.has(key)) {
                return configJson.getString(key);
            }
            if(overrides.containsKey(key)) {
                return overrides.get(key);
            }
        } catch (JSONException e) {
            return "";
        }

        return "";
    }

    /**
     * Any failure, such as a missing object or key, gives an empty string.
     */
    public String getNestedValue(String objectName, String key) {
        try {
            return configJson.getJSONObject(objectName).getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the stored object itself, so changes to it alter the config. A missing key or a
     * non-object value gives a new empty object.
     */
    public JSONObject getJsonObject(String key) {
        JSONObject result = new JSONObject();
        try{
            if (configJson.has(key)) {
                return configJson.getJSONObject(key);
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Replaces the stored value with its decrypted form. If decryption fails, the error is logged
     * and the encrypted value stays in place.
     */
    public void decryptField(String name) {
        try {
            if(configJson.has(name)) {
                String encryptedVal = configJson.getString(name);
                String decryptedVal = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, encryptedVal);
                configJson.put(name, decryptedVal);
            }
        } catch(Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" decryptConfig failed "+ ex.getMessage());
        }
    }

    /**
     * Before a successful load this returns an empty object, {}.
     */
    @Override
    public String toString() {
        if(this.configJson!=null)
            return this.configJson.toString();
        return new JSONObject().toString();
    }
}
