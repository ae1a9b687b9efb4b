/*
 * One-time migration run through the ClientVariant interface. start asks LearningPathSync for the
 * program list. isEnabled stays true until stop writes "UPDATED" under the update key in the
 * session store.
 */
package com.elvonia.core.update;

import com.elvonia.client.ClientVariant;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.sync2.LearningPathSync;

public class SunbeamUpdate implements ClientVariant {

    private final String prefKey;
    private static final String TAG = "d";

    public SunbeamUpdate() {
        prefKey = "wizklub_45_update";
    }

    @Override
    public boolean isEnabled() {
        return getUpdateStatus().equals("NOT_UPDATED");
    }

    @Override
    public void start() {
        // Any exception from the sync is logged and start returns normally; completion is recorded
        // only by stop.
        try{
            LearningPathSync.getProgramList();

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " update " + ex.getMessage());
        }
    }

    @Override
    public void stop() {
        LoggerHolder.getLogger().getLogger().info(TAG + " marking app as upgraded ");
        LoggerHolder.getLogger().getSessionStore().setUserData("wizklub_45_update", "UPDATED");

    }

    public String getUpdateStatus() {

        // Anything but exactly "UPDATED", including a missing value, counts as not updated.
        String sStatus = LoggerHolder.getLogger().getSessionStore().getUserValue("wizklub_45_update");

        if(sStatus != null && sStatus.equals("UPDATED")) {
            return "UPDATED";
        } else {
            return "NOT_UPDATED";
        }
    }
}
