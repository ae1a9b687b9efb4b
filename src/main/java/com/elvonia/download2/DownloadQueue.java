package com.elvonia.download2;

/**
 * In HttpHelper, the ids passed here are local file paths.
 */
public interface DownloadQueue {
    boolean isQueued(String id);
    boolean isDownloading(String id);
    boolean isCancelled(String id);
    boolean hasActiveDownloads();
    void addDownload(String id);
    void removeDownload(String id);
    void updateStatus(String id, String status);
    boolean isCompleted(String id);
    boolean isStopped();
    void pauseDownload(String id);
    boolean isPaused();
}
