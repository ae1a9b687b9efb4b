/*
 * Static helpers around CryptoFactory and AesCipher: choosing the active key, making random hex
 * strings, encrypting and decrypting strings and byte arrays with a caller-supplied key, and
 * copying a file into an encrypting stream picked by the destination's extension. The string and
 * byte helpers build a fresh AesCipher with PKCS5 padding on each call, and the byte helpers
 * report failure by logging and returning null.
 */
package com.elvonia.crypto;

import com.elvonia.h.files.LoggerHolder;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class CryptoUtils {

    public static void configureKeys(String keyType) {
        // "content" re-applies the key and algorithm stored earlier under "content" and "algo";
        // any other value makes the master key current under the name "app". A null keyType throws
        // NullPointerException.
        if (keyType.equals("content")) {
            CryptoFactory.setKeys(CryptoFactory.keyMap.get("content"), CryptoFactory.keyMap.get("algo"), "content");
        } else {
            CryptoFactory.setKey(getMasterKey(), "app");

        }
    }

    public static String getMasterKey() {
        return masterKey;
    }

    public static String getMasterIv() {
        return masterIv;
    }

    private static String masterKey = "MASTER_KEY_PLACEHOLDER";
    private static String masterIv = "MASTER_IV_PLACEHOLDER";

    /**
     * 32 bytes from SecureRandom become 64 lowercase hex characters; generateRandomHex(n) gives 2n
     * characters and generateRandomKey gives 128.
     */
    public static String generateKey() {
        Random random = new SecureRandom();
        byte[] tmp = new byte[32];
        random.nextBytes(tmp);
        return toHex(tmp);
    }

    public static String generateRandomHex(int num) {
        Random random = new SecureRandom();
        byte[] tmp = new byte[num];
        random.nextBytes(tmp);
        return toHex(tmp);
    }

    public static String generateRandomKey() {
        Random random = new SecureRandom();
        byte[] tmp = new byte[64];
        random.nextBytes(tmp);
        return toHex(tmp);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns signed bytes into 0 to 255, so (byte)-1 prints as "ff"
            // instead of a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String tag = "CryptoUtils";


    /**
     * Text bytes in the platform charset are encrypted with padding and then Base64-encoded;
     * decryptString reverses the steps. A 5-byte text gives 16 cipher bytes and a 24-character
     * result.
     */
    public static String encryptString(String key, int buferSize, String text) {
        byte[] encrypt = encryptBytes(key, buferSize, text.getBytes());
        byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(encrypt);
        return new String(encoded);
    }


    public static String decryptString(String key, int buferSize, String encoded) {
        byte[] bytesone = encoded.getBytes();
        byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(bytesone);
        byte[] newtext = decryptBytes(key, buferSize, decoded);
        return new String(newtext);
    }


    public static byte[] encryptBytes(String key, int buferSize, byte[] bytes) {
        try {
            // Encrypt

            AesCipher encryptCrypto = new AesCipher(key, true, buferSize, true);
            byte[] encryptedBytes = encryptCrypto.encrypt(bytes);
            return encryptedBytes;

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " Encrypt bytes failed " + e.getMessage());
        }
        return null;
    }


    public static byte[] decryptBytes(String key, int buferSize, byte[] encryptedBytes) {
        byte[] decryptedBytes = null;
        try {
            AesCipher decryptCrypto = new AesCipher(key, false, buferSize, true);
            decryptedBytes = decryptCrypto.decrypt(encryptedBytes);


        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " Decrypt byte failed " + e.getMessage());
        }
        return decryptedBytes;
    }

    /**
     * Copies the source in reads of up to 1024 bytes into the stream CryptoFactory picks for the
     * destination, so the destination's extension decides the encryption type; an unrecognized
     * extension returns false before the source is opened. The output is closed in finally, which
     * completes encryption and writes the ".len" file for document types, then the input is
     * closed. Any exception yields false.
     */
    public static boolean encryptFile(String startFilePath, String destinationPath) {

        String filePath = destinationPath;

        try {
            OutputStream out = CryptoFactory.getEncryptOutputStream(filePath);
            if (out == null) {
                return false;
            } else {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(startFilePath);
                    byte[] buffer = new byte[1024];
                    int lenI;
                    while ((lenI = fis.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, lenI);
                        out.flush();
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }

    }
}
