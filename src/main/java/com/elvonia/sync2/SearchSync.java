package com.elvonia.sync2;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

public class SearchSync {

    public static void uploadSearchData() {
        // Posts each stored search entry separately.
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        SQLiteDatabase db = dbmgr.getDatabase();
        String searchData = ObjectHandler.getObjectProperty("search", "searchObject", "content");
        if (searchData != null && searchData.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(searchData);
                if(jsonArray.length() <= 0)return;
                String url = "";
                url = Constants.ApiUrls.updateUserSearch;

                // entries that fail to upload are kept for the next attempt
                JSONArray faileddataArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        if(Constants.SyncFlags.syncEnabled) {
                            for (int j = i; j < jsonArray.length(); j++) faileddataArray.put(jsonArray.opt(j));
                            break;
                        }
                        HttpHelper mgr = new HttpHelper();
                        HttpResult hs = mgr.post(url, jsonArray.getJSONObject(i).toString());
                        if (hs.getStatusCode() != 200) {
                            faileddataArray.put(jsonArray.getJSONObject(i));
                        }
                    } catch (Exception ex) {
                        LoggerHolder.getLogger().getLogger().error("uploadSearchData for loop index:" + i + " jsonArray:" + jsonArray);
                    }
                }
                // Replaces the stored list with only the entries that got a non-200 code; an entry
                // whose post threw is dropped. If SyncFlags.syncEnabled ends the loop early, the
                // entries not yet posted are kept as well for the next run.
                ObjectHandler.saveObject("search", "searchObject", "content", faileddataArray.toString());
            } catch (Exception ex) {
                LoggerHolder.getLogger().getLogger().error("uploadSearchData " + ex.getMessage());
            }
        }
    }

}
