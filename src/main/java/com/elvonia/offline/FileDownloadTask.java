package com.elvonia.offline;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Constants.SyncFlags;

import java.io.File;
import java.util.HashMap;

/**
 * FileDownloadTask class responds for downloading the file. 
 */
public class FileDownloadTask implements Runnable {	
    private final String downloadUrl;
	private final String localPath;
    private final String downloadId;
    private static String pendingDefaultUrl = "";
    /**
     * Maps a download id to the id of the worker thread; "0" means queued but not yet started.
     * Every access locks on this map.
     */
    public static HashMap<String, String> activeDownloads = new HashMap<String, String>();

    /**
     * Download the file to the local path based on server url and download id.
     * @param serverUrl Req server url.
     * @param localUrl Req local url.
     * @param fileId Req file id.
     */
    public FileDownloadTask(String serverUrl, String localUrl, String fileId) {
    	// This names the thread that builds the task, not the worker; run() names the worker.
    	Thread.currentThread().setName("BACKGROUND_THREAD");
		downloadUrl = serverUrl;
		localPath = localUrl;
    	downloadId = fileId;
    }

    /**
     * Check whether the file download is active to given file id.
     * @param fid Req file id.
     * @return retruns true if active otherwise false.
     */
    public static boolean isActive(String fid) {
    	synchronized (activeDownloads) {
    		if (activeDownloads.containsKey(fid)) {
    			//thread corresponding to this file is already in progress
    			return true;
    		} else {
    			return false;
    		}
    	}
    }

    /**
     * Add the given file id to the active download.
     * @param fid Req file id.
     */
    public static void markActive(String fid) {
    	synchronized (activeDownloads) {
    		activeDownloads.put(fid, "0");
    	}
    }

    /**
     * Thread start to execute the download of the file.
     */
	@Override
	public void run() {
		try {
            Thread.currentThread().setName("BACKGROUND_THREAD");
            // Only one movie_default.png download runs at a time: the first task claims
            // pendingDefaultUrl, and later ones drop their transfer record. If the file already
            // exists, the record is dropped without downloading.
            if(localPath!=null && localPath.contains("movie_default.png") ){
            	if(!(new File(localPath).exists())){
            		boolean claimed = false;
            		synchronized (activeDownloads) {
            			if(pendingDefaultUrl.length()<=0){
            				pendingDefaultUrl = downloadId;
            				claimed = true;
            			}
            		}
            		if(!claimed){
            			FileManager.removeTransferRecord(downloadId, "FILEDOWNLOAD");
            			return;
            		}
            	} else{
            		FileManager.removeTransferRecord(downloadId, "FILEDOWNLOAD");
        			return;
            	}
            }
            
            // record the thread handling this download
    		synchronized(activeDownloads) {
    			activeDownloads.put(downloadId,String.valueOf(Thread.currentThread().getId()));
    		}
            
    		// check is sync in progress. 
    		if(SyncFlags.syncEnabled) {
				return;
			}
    		
			if(!downloadUrl.contains("http")) {
				LoggerHolder.getLogger().getLogger().info("file download url " + downloadUrl + " is not proper.");
            	FileManager.removeTransferRecord(downloadId, "FILEDOWNLOAD");
			} else if(localPath.contains("null")) {				
				LoggerHolder.getLogger().getLogger().info("file local url " + localPath + " is not proper.");
            	FileManager.removeTransferRecord(downloadId, "FILEDOWNLOAD");
			}else if(FileManager.downloadFile(downloadUrl, localPath, downloadId)) {
				LoggerHolder.getLogger().getLogger().info(downloadUrl + " form downloaded successfully");
            	FileManager.removeTransferRecord(downloadId, "FILEDOWNLOAD");
			}

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(" Exception in download service thread " + e.getMessage());
		} finally {
			// The default-image claim is released only by the task that holds it. Every exit
			// removes the active entry, so isActive turns false again.
			synchronized (activeDownloads) {
				if ((pendingDefaultUrl != null) && pendingDefaultUrl.equals(downloadId)) {
					pendingDefaultUrl = "";
				}
				activeDownloads.remove(downloadId);
			}
        }
	}

}
