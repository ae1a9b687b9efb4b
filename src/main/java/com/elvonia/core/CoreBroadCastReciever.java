package com.elvonia.core;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.h.files.LoggerHolder;

import java.util.List;

public class CoreBroadCastReciever extends BroadCastReciever {

    static String lastAction = "";

    static boolean isAppInForeground(final Context context) {
        String packageName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
                if (appProcesses != null && appProcesses.size() > 0) {
                    packageName = manager.getRunningAppProcesses().get(0).processName;
                }
            } else {
                ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
                packageName = cn.getPackageName();
            }
        }
        return packageName != null && packageName.length() > 0
                && context.getPackageName().equalsIgnoreCase(packageName)
                && LoggerHolder.getLogger().getSessionStore().getUserValue("isAppMinimized").equalsIgnoreCase("false");
    }

    public static void launchOnMediaMount(final Context context, final Intent intent) {
        if (lastAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            final Intent intent1 = new Intent(context.getPackageName());
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(ComponentName.unflattenFromString(context.getPackageName() + "/" + context.getPackageName() + ".MainActivity"));
            intent1.setAction(Intent.ACTION_MAIN);
            intent1.addCategory(Intent.CATEGORY_LAUNCHER);
            final Bundle bundle = new Bundle();
            bundle.putString("SDCARDPATH", intent.getData().toString().replace("file://", ""));
            intent1.putExtras(bundle);
            context.startActivity(intent1);
        }
    }

    public static boolean isScreenOff(Context context) {
        boolean isLocked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (!isLocked) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isLocked = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
            } else {
                isLocked = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
            }
            isLocked = !isLocked;
        }
        return isLocked;
    }

    private static void startBackgroundService(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context.getPackageName() + ".ServiceClass");
            serviceIntent.setPackage(context.getPackageName());
            serviceIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
            context.getApplicationContext().startService(serviceIntent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("stopService" + e.getLocalizedMessage());
        }
    }

    private void handleScreenEvent(final Context context, final Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ||
                    intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOff(context);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                isScreenOff(context);
                ((BrowserShell) BrowserShell.getBorwserShellActivity()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview().loadUrl("javascript:onScreenLocked()");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new ReceiverTask(context, intent).execute();
    }

    public class ReceiverTask extends AsyncTask<String, String, String> {
        Context context;
        Intent intent;

        ReceiverTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        protected String processEvent(final String... voidz) {
            try {
                if (LoggerHolder.getLogger() == null) {
                    return "";
                }

                lastAction = intent.getAction();
                AppBootstrap.getInstance().initialize(context);

                if (isAppInForeground(context)) {
                    launchOnMediaMount(context, intent);
                }
                startBackgroundService(context, intent);
                handleScreenEvent(context, intent);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected String doInBackground(String... voidz) {
            return processEvent(voidz);
        }
    }

}
