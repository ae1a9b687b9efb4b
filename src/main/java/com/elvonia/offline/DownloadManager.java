package com.elvonia.offline;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.FileManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DownloadManager class responds for managing the downloads.
 * Downloads are performed asynchronously.
 */
public class DownloadManager {
	private Object lock = new Object();

    private AppConfig settings = AppConfig.getInstance();
    private int min_threads = 3;
    private int max_threads = 8;
    private int keep_alive_time = 10;
    private BlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;

    /**
     * Initialize the download manager and its properties.
     */
    public DownloadManager() {
    	// An empty setting falls back to 3, 8 or 10. A non-numeric value makes parseInt throw,
    	// which fails the constructor.
    	min_threads = 	(settings.getValue("downloadminthread").isEmpty())?3:
    					Integer.parseInt(settings.getValue("downloadminthread"));

    	max_threads = 	(settings.getValue("downloadmaxthread").isEmpty())?8:
    					Integer.parseInt(settings.getValue("downloadmaxthread"));

    	keep_alive_time = (settings.getValue("keepalivetime").isEmpty())?10:
    					Integer.parseInt(settings.getValue("keepalivetime"));

        queue = new LinkedBlockingQueue<Runnable>();
        // Keep-alive is in milliseconds. With an unbounded queue, the pool never grows past
        // min_threads, and extra tasks wait in the queue.
        executor = new ThreadPoolExecutor(min_threads, max_threads, keep_alive_time, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * Queue all pending downloads. Gets the files to be downloaded and queues each one that is not
     * already active, stopping once the download queue reports active downloads.
     * @return Returns false if there are no files to be downloaded, otherwise true.
     */
    public boolean queuePendingDownloads() {
    	synchronized (lock) {
    		try {
                Thread.currentThread().setName("BACKGROUND_THREAD");
                
                JSONArray files = FileManager.getAllFilesToBeDownloaded();
    
                if(files.length() == 0) {

                    return false;
                }
                DownloadQueue downloadQueue = LoggerHolder.getLogger().getDownloadQueue();

                for(int i=0;i<files.length();i++) {

                	// This is checked before each file, so true can come back even when no file
                	// was queued.
                	if(downloadQueue.isPaused()) {
                		break;
                	}

                	JSONObject obj = (JSONObject) files.get(i);
                	
                	String id = obj.getString("id");
                	String serverUrl = obj.getString("server_url");
                	String localUrl = obj.getString("local_url");

                	// The sleep runs while holding the lock, so a pass over 20 files takes at
                	// least 10 s.
                	Thread.sleep(500); // Sleep for sometime and queue file for download...

                    if(!FileDownloadTask.isActive(id)) {
                    	// The id is marked before execute so a later pass skips it while the task
                    	// waits in the queue.
                    	FileDownloadTask.markActive(id);
                        Runnable newTask = new FileDownloadTask(serverUrl, localUrl, id);
                        executor.execute(newTask);
                    }
                }
                return true;
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(" CLASSNAME : Download file task " + e.getMessage());
                // Errors still return true, so the caller sees the same result as a successful
                // pass.
                return true;
            }
    	}
    }

    /**
     * Shutdown the current download execution.
     */
	public void shutdown() {
		if(!executor.isShutdown()) {
			// Tasks already queued still run; after shutdown, execute rejects new tasks.
			executor.shutdown();
		}
	}
}
