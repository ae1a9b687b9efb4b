package com.elvonia.core.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvonia.download2.SessionStore;
import com.elvonia.h.files.LoggerHolder;

/**
 * Counts launches in the preferences and, from the third on, offers a dialog that opens the
 * app's store page, until the user rates or declines.
 */
public class RateAppHelper {

    private static final String LAUNCHES = "rate_launch_count";
    private static final String DONE = "rate_done";
    private static final int LAUNCHES_BEFORE_PROMPT = 3;

    public static void onLaunch(Context context) {
        SessionStore prefs = prefs();
        prefs.setUserData(LAUNCHES, String.valueOf(launches(prefs) + 1));
    }

    public static boolean shouldShowRateDialog() {
        SessionStore prefs = prefs();
        return !"true".equals(prefs.getUserValue(DONE)) && launches(prefs) >= LAUNCHES_BEFORE_PROMPT;
    }

    public static void showRateDialog(final Context context, final int themeRes) {
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context, themeRes)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs().setUserData(DONE, "true");
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        // No app store is installed to handle the link.
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> prefs().setUserData(LAUNCHES, "0"))
                .setNegativeButton("No, thanks", (dialog, which) -> prefs().setUserData(DONE, "true"))
                .show());
    }

    private static SessionStore prefs() {
        return LoggerHolder.getLogger().getSessionStore();
    }

    private static int launches(SessionStore prefs) {
        try {
            return Integer.parseInt(prefs.getUserValue(LAUNCHES));
        } catch (Exception e) {
            return 0;
        }
    }
}
