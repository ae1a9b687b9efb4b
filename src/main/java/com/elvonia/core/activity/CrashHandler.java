package com.elvonia.core.activity;

import android.app.Activity;
import android.util.Log;

import com.elvonia.download2.AppComponents;
import com.elvonia.h.files.LoggerHolder;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            AppComponents components = LoggerHolder.getLogger();
            if (components != null)
                components.getLogger().error("crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        } catch (Exception e) {
            Log.e("CrashHandler", "crash not logged", e);
        }
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
