/*
 * Drains the pending-events queue one event at a time under an instance lock. Each pass reads the
 * next event's JSON, drops names starting with sync and modified-objects events that belong to
 * another user, and hands every other event to a ContentSyncManager. When the queue is empty it
 * downloads forms and loops again while that reports more work pending. init creates the single
 * instance, refreshes the user id and logger from the session, and runs the loop unless the client
 * flag skipRealtimeSync is set.
 */
package com.elvonia.sync;

import com.elvonia.download2.ClientFlags;
import com.elvonia.download2.Constants;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.Form;
import com.elvonia.objects.PendingEvents;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncQueueProcessor {
    private static SyncQueueProcessor instance;
    private static final String TAG = "d";
    private static String deviceId;
    private static Logger logger;
    private final Object lock = new Object();
    private ContentSyncManager listener;

    public static void init() {
        if (instance == null) {
            instance = new SyncQueueProcessor();
        }
        deviceId = LoggerHolder.getLogger().getSessionStore().getUserId();
        logger = LoggerHolder.getLogger().getLogger();
        if(!ClientFlags.skipRealtimeSync){
            instance.processQueue();
        }
    }

    /**
     * Returns at once whenever the syncActive flag is seen. Otherwise it loops while events remain
     * or forms are pending, and stops early when a background job has started or an event's JSON
     * is invalid. After the loop ends without such a return, the last event parsed is logged at
     * error level.
     */
    public void processQueue() {
        if (listener == null) {
            listener = new ContentSyncManager();
        }
        JSONObject json = null;
        synchronized (lock) {
            boolean formPending = false;
            String pendingListJson;
            do {
                pendingListJson = PendingEvents.getPendingEventsJson();
                // The flag is checked on every pass after reading the queue, so an active sync
                // stops processing between events.
                if (Constants.SyncFlags.syncActive) {
                    return;
                }
                try {
                    if (pendingListJson.length() > 0) {
                        json = new JSONObject(pendingListJson);
                        String name = json.getString("name");
                        // Names starting with "sync" are removed without being handed to the
                        // listener, so the next pass reads the next event.
                        if (name.startsWith("sync")) {//ignoring sync tasks
                            PendingEvents.removePendingEvent(json.getString("id"));
                            if (Constants.SyncFlags.syncActive) {
                                return;
                            }
                            continue;
                        }
                        // A modified-objects event for a different user id is removed from the
                        // queue and not processed.
                        if (name.contains("objectsmodified") && !name.equals("objectsmodified-" + deviceId)) {
                            PendingEvents.removePendingEvent(json.getString("id"));
                            continue;
                        }
                        listener.processEvent(json);
                    } else {
                        // With an empty queue, Form.downloadAllForms returns whether forms remain,
                        // and a true result keeps the loop going.
                        formPending = Form.downloadAllForms();
                    }
                    // A started background job ends the loop after this pass by clearing both loop
                    // conditions.
                    if (LoggerHolder.getLogger().getAppSettings().isBackgroundJobStarted()) {
                        pendingListJson = null;
                        formPending = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.error(TAG + " invalid json " + e.getMessage());
                    // A malformed event, or one without a name, ends the whole loop rather than
                    // being skipped.
                    break;
                }
            } while ((pendingListJson != null && pendingListJson.length() > 0) || formPending);
        }
        if (json != null) {
            logger.error(json.toString());
        }
    }
}
