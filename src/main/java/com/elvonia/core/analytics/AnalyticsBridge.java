package com.elvonia.core.analytics;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.elvonia.h.files.LoggerHolder;

/**
 * The page's analytics calls (JS name FirebaseAnalytics). No analytics service is here, so each
 * event and user property goes to the app's log.
 */
public class AnalyticsBridge {

    private final Context context;

    public AnalyticsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        LoggerHolder.getLogger().getLogger().info("analytics event " + name + " " + jsonParams);
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        LoggerHolder.getLogger().getLogger().info("analytics user property " + name + "=" + value);
    }
}
