package com.elvonia.core;

import android.os.Handler;
import android.os.Looper;

import com.elvonia.core.dialogs.ContentSyncDialog;
import com.elvonia.cron.CronManager;
import com.elvonia.download2.Constants;
import com.elvonia.sync.GroupSyncManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SyncDialogController {

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentSyncDialog dialog;

    private void runSyncOnExecutor() {
        executor.execute(() -> syncAndPost());
    }

    private void syncAndPost() {
        CronManager.executeCron(Constants.SyncMode.MANUAL);
        handler.post(() ->  dismissDialog());
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.showNoNewContent();
        }

    }

    private void retrySync() {
            runSyncOnExecutor();
    }

    public void startSync() {

        dialog = new ContentSyncDialog(CoreApplication.getActivity());
        dialog.showOkButton(false);
        dialog.showUpdateInProgress();
        dialog.show();

        if (GroupSyncManager.getInstance().isRunning() == true) {
            //Set Listener

            GroupSyncManager.getInstance().setListener(() ->  retrySync());

        } else {
            runSyncOnExecutor();
        }


    }
}
