/*
 * Passes a string through CryptoUtils.encryptString with the master key and 256 as arguments. Any
 * exception is logged and turned into an empty result.
 */
package com.elvonia.core.security;

import android.content.Context;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.Logger;

public class LocalKeyStore {

    private static Logger logger = LoggerHolder.getLogger().getLogger();
    // the stored key is read back with the master key (AppBootstrap.initResourceDecryption)
    private static String secretKey = CryptoUtils.getMasterKey();

    public static String decrypt(String key) {
        try {
            return CryptoUtils.encryptString(secretKey, 256, key);
        } catch (Exception ex) {
            logger.error("Exception thrown LocalKeyStore" + ex.getMessage());
        }
        // Reached only after a logged exception, so callers cannot tell a failure from an empty
        // result.
        return "";
    }

    public static boolean isEmulator(Context context) {
        return false;
    }
}
