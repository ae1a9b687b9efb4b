package com.elvonia.auth;

import com.elvonia.core.utils.AppUtils;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signed URLs carry ts (unix seconds) and mac = md5 hex of "path?ts=<ts>&mac=<master IV>", the
 * scheme of AppUtils.generateAuthUrl; the local server checks them with verify.
 */
public class AuthUrlSigner {

    /** The mac does not cover the method, which verify never learns. */
    public static String signUrl(String url, String method) {
        return AppUtils.generateAuthUrl(url);
    }

    /** requestUri is the path; uriWithQuery is the path and its query. */
    public static boolean verify(String requestUri, String uriWithQuery) {
        String ts = param(uriWithQuery, "ts");
        String mac = param(uriWithQuery, "mac");
        return ts != null && mac != null
                && mac.equalsIgnoreCase(CommonUtils.md5Hex(requestUri + "?ts=" + ts + "&mac=" + CryptoUtils.getMasterIv()));
    }

    /** A hash the server sent for this device id: md5 hex of the id keyed with the master IV. */
    public static boolean verifyHash(String serverHash, String deviceId) {
        return serverHash.equalsIgnoreCase(CommonUtils.md5Hex(deviceId + CryptoUtils.getMasterIv()));
    }

    private static String param(String url, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
