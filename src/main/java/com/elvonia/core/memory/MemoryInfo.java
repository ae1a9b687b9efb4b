package com.elvonia.core.memory;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage figures as text. Sizes are whole "MB" or, below one megabyte, "KB", the forms
 * CommonUtils.isWithinDocumentRootSize parses.
 */
public class MemoryInfo {

    /**
     * Space a download may still take in the folder: the free space of the storage that holds it
     * (the nearest existing parent when the folder is not there yet).
     * AndroidPlatform.updateDocumentRootSize stores this as "documentrootsize", which HttpUtils
     * compares with the size of each download.
     */
    public static String getFolderSize(File folder) {
        File existing = folder.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return formatSize(existing == null ? 0L : existing.getUsableSpace());
    }

    public static String getTotalInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getAvailableInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    private static String formatSize(long bytes) {
        long kb = bytes / 1024;
        if (kb >= 1024) {
            return (kb / 1024) + "MB";
        }
        return kb + "KB";
    }
}
