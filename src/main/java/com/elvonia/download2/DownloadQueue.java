/*
 * Per-id download state (queued, downloading, paused, cancelled) plus a global pause flag;
 * HttpHelper passes local file paths as the ids.
 */
package com.elvonia.download2;

public interface DownloadQueue {
    boolean isQueued(String id);
    boolean isDownloading(String id);
    boolean isCancelled(String id);
    boolean hasActiveDownloads();
    void cancel(String id);
    void setAllPaused(String id);
    void setPaused(String id, String status);
    boolean isPaused(String id);
    boolean isAllPaused();
    void deleteDownload(String id);
    boolean isPaused();
}
