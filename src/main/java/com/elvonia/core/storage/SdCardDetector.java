package com.elvonia.core.storage;

import android.os.Environment;

import com.elvonia.core.CoreApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds a removable SD card and its card id.
 */
public class SdCardDetector {

    /**
     * The root of the first removable volume under the key "externalSdCard"; empty when none is
     * mounted.
     */
    public static Map<String, File> getSdCardPaths() {
        Map<String, File> paths = new HashMap<>();
        File[] dirs = CoreApplication.getAppContext().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.isExternalStorageRemovable(dir)
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                continue;
            String path = dir.getAbsolutePath();
            int app = path.indexOf("/Android/");
            paths.put("externalSdCard", app > 0 ? new File(path.substring(0, app)) : dir);
            break;
        }
        return paths;
    }

    /**
     * The CID register of the card in the second MMC slot, as the kernel shows it; "" when there
     * is none.
     */
    public static String getCardId() {
        File[] cards = new File("/sys/class/mmc_host/mmc1").listFiles();
        if (cards == null)
            return "";
        for (File card : cards) {
            File cid = new File(card, "cid");
            if (!cid.isFile())
                continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(cid))) {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
