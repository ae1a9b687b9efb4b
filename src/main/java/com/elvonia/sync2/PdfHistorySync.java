/*
 * Reads every pending PDF view record, grouped into one JSON object keyed by uid, and posts each
 * user's group to the document view-count API. A group is deleted locally only after a 200
 * response, so groups that fail stay for the next pass. An error in one user's upload is logged,
 * and the remaining users still run.
 */
package com.elvonia.sync2;

import java.util.Iterator;

import org.json.JSONObject;

import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

/**
 * Uploads the PDF view history of each user.
*/
public class PdfHistorySync {

    private static final String TAG = "j";

    public static void uploadAllPdfHistory() {
        try {

            JSONObject data = ObjectHandler.getPdfViewHistory();
            Iterator<String> keys = data.keys();

            while (keys.hasNext()) {
                String uid = keys.next();
                // Each value is sent as its JSON text, and the same text is later passed to the
                // local delete.
                uploadPdfViewHistory(uid, data.get(uid).toString());
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info(TAG + " uploadAllPdfHistory " + e.getMessage());
        }
    }

    private static void uploadPdfViewHistory(String uid, String viewHistory) {
        try {
            HttpResult result = new HttpHelper().postWithHeaders(Constants.ApiUrls.updateDocumentViewCount, viewHistory, null);
            if (result.getStatusCode() == 200) {
                ObjectHandler.deletePdfHistoryRecord(viewHistory);
            } else {
                LoggerHolder.getLogger().getLogger().info(TAG + " uploadPdfViewHistory error uploading. API status: " + result.getStatusCode());
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info(TAG + " uploadPdfViewHistory " + e.getMessage());
        }
    }
}
