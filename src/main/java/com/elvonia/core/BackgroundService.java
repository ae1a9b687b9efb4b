package com.elvonia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.update.ContentStore;
import com.elvonia.core.database.DatabaseUpdater;
import com.elvonia.cron.CronManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.UserHelper;
import com.elvonia.executor.TaskExecutor;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.offline.DownloadManager;
import com.elvonia.sync2.SyncManager;
import com.elvonia.sync2.SyncSettingsHelper;

public class BackgroundService extends Service implements Runnable {

    private static String TAG = "BackgroundActivity";
    private final String CLASSNAME = "BackgroundService";

    private final long DEF_WAIT_TIME = (20 * 1000 * 60); //wakeup in every 20 min
    private final Object backgroundJobLock = new Object();
    private TaskExecutor threadPool;
    private Runnable mRunnable;

    private DownloadManager downloadutill;

    Thread thread = null;
    private long WAIT_TIME = 0;
    private boolean shutdown = false;
    private int waitCounter = 0;

    private Object downloadLock = new Object();


    public BackgroundService() {
    }

    private void setWaitTime() {
        try {
            String waitTime = AppConfig.getInstance().getValue("background_job_freq");
            WAIT_TIME = waitTime.length() > 0 ? Long.parseLong(waitTime) : DEF_WAIT_TIME;
        } catch (Exception e) {
            WAIT_TIME = DEF_WAIT_TIME;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LoggerHolder.getLogger().getLogger().info("background service has stopped");
            synchronized (thread) {
                if (thread.isAlive()) {
                    this.shutdown = true;
                    thread.notify();

                    thread.wait(5 * 1000);
                    downloadutill.shutdown();
                    Constants.SyncFlags.enableSync();
                    LoggerHolder.getLogger().getLogger().info(TAG + " Background job is stopped up ");
                    if (thread.isAlive())
                        thread.interrupt();
                }
            }

        } catch (InterruptedException e) {
            if (LoggerHolder.getLogger() != null)
                LoggerHolder.getLogger().getLogger().error(e.getMessage());
        } catch (Exception e) {
            if (LoggerHolder.getLogger() != null)
                LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (thread != null && thread.isAlive()) {
            synchronized (thread) {
                thread.notify();
            }
        } else {

            setWaitTime();
            threadPool = new TaskExecutor(2, 5, 10);
            CoreApplication.setAppContext(getApplicationContext());
            AppBootstrap.getInstance().initialize(getApplicationContext());
            AppBootstrap.getInstance().initResourceDecryption();
            downloadutill = new DownloadManager();

            thread = new Thread(this);
            thread.start();
            thread.setName("BackGroundJobThread");
            LoggerHolder.getLogger().getLogger().info("Starting new thread");
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent("com.elvonia.core.CoreBroadCastReciever");
        restartServiceIntent.setAction("fromservice");
        this.sendBroadcast(restartServiceIntent);
    }


    @Override
    public void run() {

        LoggerHolder.getLogger().getLogger().info("Starting Background activity thread");

        while (!shutdown) {
            try {
                if (LoggerHolder.getLogger().getSessionStore().getBootstrapState().contains("completed")) {

                    Thread.currentThread().setName("BACKGROUND_THREAD");

                    String isdbDownload = LoggerHolder.getLogger().getSessionStore().getUserValue("database_download");
                    String isStartContentSync = LoggerHolder.getLogger().getSessionStore().getUserValue("startcontentsync");

                    threadPool.submitTask(() -> {

                        synchronized (this) {
                            Thread.currentThread().setName("BACKGROUND_THREAD");
                            ContentStore.getInstance().sync();

                            //Check for asset updates (if any)
                            AssetCache.getInstance().checkForUpdate();
                        }
                    });

                    // "true" means a downloaded update waits to be merged at the next start.
                    if (isdbDownload == null || !isdbDownload.equalsIgnoreCase("true")) {
                        threadPool.submitTask(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (BackgroundService.this) {
                                    Thread.currentThread().setName("");
                                    String UserId = LoggerHolder.getLogger().getSessionStore().getUserId();
                                    UserHelper.getInstance().login(UserId);
                                    DatabaseUpdater.getInstance().checkForUpdate();
                                }
                            }
                        });
                    }

                    if (waitCounter == 0) {
                        SyncManager.runFirstTimeSyncs();
                    }

                    if (AppBootstrap.getInstance().isStartInBackground() && !AppBootstrap.getInstance().isBackgroundJobStarted()) {
                        AppBootstrap.getInstance().setStartInBackground(false);

                        if (!LoggerHolder.getLogger().getDownloadQueue().isAllPaused()) {
                            threadPool.submitTask(() -> {
                                downloadutill.queuePendingDownloads();
                            });
                        }
                    } else {
                        AppBootstrap.getInstance().setBackgroundJobStarted(false);

                        String userForceSync = LoggerHolder.getLogger().getSessionStore().getUserValue("user_force_sync");

                        if (SyncSettingsHelper.isSyncAllowedNow() || "true".equalsIgnoreCase(userForceSync)) {
                            LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "false");
                            threadPool.submitTask(() -> {
                               CronManager.executeCron(Constants.SyncMode.AUTO);
                            });
                        }

                        threadPool.submitTask(() -> {
                            SyncManager.runAllSyncs();
                        });

                        if (!LoggerHolder.getLogger().getDownloadQueue().isAllPaused()) {
                            threadPool.submitTask(() -> {
                                downloadutill.queuePendingDownloads();
                            });
                        }

                        ++waitCounter;
                    }

                    synchronized (backgroundJobLock) {
                        ObjectHandler.verifyIsCourseLevelDownloadCompleted();
                        ObjectHandler.verifyCategoryLevelDownloadCompleted();
                        if (waitCounter % 6 == 0) {
                            LogRecorder.readLogs("0");
                        }
                    }
                }

                synchronized (thread) {
                    if (!shutdown && !AppBootstrap.getInstance().isStartInBackground() && !AppBootstrap.getInstance().isBackgroundJobStarted()) {
                        if (WAIT_TIME <= 0) {
                            setWaitTime();
                        }
                        thread.wait(this.WAIT_TIME);
                    }
                }
            } catch (InterruptedException e) {
                LoggerHolder.getLogger().getLogger().error(TAG + " Exception in Background activity thread" + e.getMessage());
            }
        }
        LoggerHolder.getLogger().getLogger().error(TAG + " Ending Background activity thread");
    }

    static final String SMS_NOINTERNET = "No internet available for 1 day for user %s";

}
