/*
 * Takes a JSON download request and makes its serverurl absolute. For asynchronous requests it
 * then queues the request with FileManager and starts background processing through AppBootstrap.
 */
package com.elvonia.download;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.FileManager;
import com.elvonia.h.files.LoggerHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDownloader {

    private static String TAG =  "PlatformUtil";

    public void downloadFile(String jsonString) {
        try {
            JSONObject firstLevel = new JSONObject(jsonString);
            // A relative url gets the APIDOMAIN value put in front, e.g. /f.zip becomes that
            // domain plus /f.zip. A missing serverurl or sync key throws and is only logged.
            if (!firstLevel.getString("serverurl").startsWith("http")) {
                String serverurl = firstLevel.getString("serverurl");
                firstLevel.put("serverurl",AppConfig.getInstance().getValue("APIDOMAIN") + serverurl);
            }
            // Only sync false queues the request. With sync true the rewritten object is dropped
            // here.
            if (!firstLevel.getBoolean("sync")) {
                FileManager.addAsyncDownload(firstLevel);
                AppBootstrap.getInstance().enableBackgroundAndStart();
            }
        } catch (JSONException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " downloadFile "+e.getLocalizedMessage());
        }
    }

}
