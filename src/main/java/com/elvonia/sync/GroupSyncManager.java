/*
 * Tracks pending work per group as a JSON map from group id to count, restored on first use from
 * the saved group_sync object and written back by savePending. A sync counts as running while the
 * map has any entry. While one is running, showBlockingUiIfSyncing shows a progress dialog on the
 * UI thread when the block_ui_during_group_sync setting is "true" and the manager is not
 * suspended. finishSync clears the map and the total, dismisses the dialog and notifies the single
 * registered listener.
 */
package com.elvonia.sync;

import android.content.Context;
import android.util.Log;

import com.elvonia.core.dialogs.GroupSyncProgressDialog;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.objects.ObjectHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSyncManager {
    private static GroupSyncManager instance;
    private boolean running;

    private GroupSyncProgressDialog progressDialog;
    private JSONObject pendingJson;
    /**
     * Holds the sum of all per-group counts. incrementPending keeps it in step, and the
     * constructor recomputes it from a restored map.
     */
    private int pendingCount = 0;
    private boolean suspended = false;
    private static final String LOCK_KEY = "b";


    /**
     * Missing or invalid saved JSON leaves an empty map and a zero total.
     */
    private GroupSyncManager() {
        running = false;
        pendingJson = new JSONObject();
        try {
            String existingJson = ObjectHandler.getObjectById("group_sync");
            if (existingJson != null && existingJson.length() > 0) {
                pendingJson = new JSONObject(existingJson);
                pendingCount = computePendingCount();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static GroupSyncManager getInstance() {
        if (instance == null) {
            synchronized (LOCK_KEY){
                // The second null check, made inside the lock, stops a thread that was waiting on
                // the lock from building another instance.
                if (instance == null) {
                    instance = new GroupSyncManager();
                }
            }
        }
        return instance;
    }


    private void showDialog(Context ctx) {
        progressDialog = new GroupSyncProgressDialog(ctx);
        progressDialog.show();
    }

    /**
     * Adds up every value in the map, with optInt turning a non-numeric value into 0;
     * {"g1":2,"g2":3} gives 5.
     */
    private int computePendingCount() {
        JSONObject jsonObject = getPendingJson();
        Iterator<String> iterator = jsonObject.keys();
        int computedCount = 0;
        while (iterator.hasNext()) {
            String value = iterator.next();
            computedCount += jsonObject.optInt(value);
        }
        return computedCount;
    }


    /**
     * A new dialog is created only when none exists or the last one is no longer showing, so
     * repeated calls during one sync do not stack dialogs. ctx must be a BrowserShell, otherwise
     * the cast throws ClassCastException.
     */
    public void showBlockingUiIfSyncing(Context ctx) {
        if (suspended) {
            return;
        }
        boolean blockUi = "true".equals(AppConfig.getInstance().getValue("block_ui_during_group_sync"));
        android.util.Log.d(" isRunning()",String.valueOf(isRunning()));
        if (blockUi && isRunning()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                ((BrowserShell) ctx).runOnUiThread(() -> showDialog(ctx));
            }
        }
    }


    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    private OnFinishListener listener;


    /**
     * Adds one to the group's count, creating the entry at 0 first, and adds one to the total; two
     * calls for g1 give {"g1":2} and a total of 2. The map is not persisted here, only by
     * savePending.
     */
    public void incrementPending(String groupId) {
        try {
            if (!pendingJson.has(groupId)) {
                pendingJson.put(groupId, 0);
            }
            int count = pendingJson.getInt(groupId) + 1;
            pendingJson.put(groupId, count);
            pendingCount++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public JSONObject getPendingJson() {
        return pendingJson;
    }

    public void markRunning() {
        this.running = true;
    }

    /**
     * Derived from the map rather than from the running field, so any recorded group keeps this
     * true until finishSync.
     */
    public boolean isRunning() {
        return pendingJson.length() > 0;
    }


    /**
     * Replacing the map makes isRunning return false, and the total goes back to 0. The dialog is
     * dismissed if shown, then the listener is notified.
     */
    public void finishSync() {
        running = false;
        pendingJson = new JSONObject();
        pendingCount = 0;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void savePending() {
        //Stores the per-group pending counts as JSON under the group_sync key.
        ObjectHandler.saveObject("group_sync", "group_sync", "content", pendingJson.toString());
    }

    public int getPendingCount(){
        return pendingCount;
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
