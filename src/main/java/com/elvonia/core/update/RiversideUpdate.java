/*
 * One-time data migration run through the ClientVariant interface, with its state kept in the
 * session store under prefKey. isEnabled stays true until stop has written "UPDATED" under that
 * key. start never records completion itself. start walks every stored "webinar" object and, for
 * each one of type "webinar" that has a webinar_record_id, downloads the video form for that
 * record id under the name "webinar_record-" plus its nid.
 */
package com.elvonia.core.update;

import com.elvonia.client.ClientVariant;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.h.files.LoggerHolder;

import org.json.JSONObject;

public class RiversideUpdate implements ClientVariant {

    /**
     * The session-store key that stop writes and getUpdateStatus reads.
     */
    private final String prefKey;
    private static final String TAG = "a";

    public RiversideUpdate() {
        prefKey = "myliveclasses_2_update";
    }

    @Override
    public boolean isEnabled() {
        // True until stop has stored "UPDATED"; any other stored value, or none, counts as not
        // updated.
        return getUpdateStatus().equals("NOT_UPDATED");
    }

    @Override
    public void start() {
        // One malformed webinar, such as one with no "nid", is logged and skipped, and the loop
        // goes on with the rest. The exception never leaves start().
        try{
            LoggerHolder.getLogger().getLogger().info(TAG + " updating Riverside to app version 2");

            for (String webinarStr : ObjectHandler.getAllObjectsOfType("webinar")) {
                try {
                JSONObject webinar = new JSONObject(webinarStr);
                String nid = webinar.getString("nid");

                // Empty values, as CommonUtils judges them, become null, so such a webinar is
                // skipped by the test below.
                String type = CommonUtils.isEmptyJsonValue(webinar, "type") ? null : webinar.getString("type");
                String webinarRecordId = CommonUtils.isEmptyJsonValue(webinar, "webinar_record_id") ? null : webinar.getString("webinar_record_id");

                // The type match ignores case, so "Webinar" and "WEBINAR" both qualify.
                if ("webinar".equalsIgnoreCase(type) && webinarRecordId != null) {
                    Form.downloadForm(ApiUrls.getVideoFromId+"&nid="+webinarRecordId, "webinar_record-" + nid);
                }
                } catch (Exception ex) {
                    LoggerHolder.getLogger().getLogger().error(TAG + " update " + ex.getMessage());
                }
            }

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " update " + ex.getMessage());
        }
    }

    @Override
    public void stop() {
        LoggerHolder.getLogger().getLogger().info(TAG + " marking app as upgraded ");
        LoggerHolder.getLogger().getSessionStore().setUserData(prefKey, "UPDATED");
    }

    public String getUpdateStatus() {

        // Anything but exactly "UPDATED", including a missing value, counts as not updated.
        String sStatus = LoggerHolder.getLogger().getSessionStore().getUserValue(prefKey);

        if(sStatus != null && sStatus.equals("UPDATED")) {
            return "UPDATED";
        } else {
            return "NOT_UPDATED";
        }
    }
}
