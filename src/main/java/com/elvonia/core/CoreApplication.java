package com.elvonia.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

public class CoreApplication extends Application {

    public static final String TAG = "CoreApplication";
    private static Context context;
    private static Activity mActivity;
    private static int notifIcon;
    private static int launcherIcon;
    private static CoreApplication mInstance;

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getAppContext() {
        return context;
    }

    public static CoreApplication getInstance() {
        return mInstance;
    }

    public static int getLauncherIcon() {
        return launcherIcon;
    }

    public static int getNotifIcon() {
        return notifIcon;
    }

    public static void setActivity(Activity pActivity) {
        mActivity = pActivity;
    }


    public static void setAppContext(Context mAppContext) {
        context = mAppContext;
    }

    public static void setNotifIcon(int icon) {
        notifIcon = icon;
    }

    public static void setlauncherIcon(int icon) {
        launcherIcon = icon;
    }


    @Override
    public File getObbDir() {
        return super.getObbDir();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CoreApplication.context = getApplicationContext();
        mInstance = this;
    }
}
