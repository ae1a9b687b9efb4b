/*
 * Decides from the ALLOW_USB_DEBUGGING config value whether rooted devices and enabled USB
 * debugging are blocked, and check() shows a DeviceAlertDialog for the first blocked condition it
 * finds. The root test runs first, so at most one dialog appears per call. Its close button either
 * quits the process or opens developer settings and then quits.
 */
package com.elvonia.core.security;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.scottyab.rootbeer.RootBeer;
import com.elvonia.core.dialogs.DeviceAlertDialog;
import com.elvonia.download2.AppConfig;

public class SecurityChecker {

    private final Context context;
    private boolean developerOptionsBlocked;
    private boolean rootBlocked;

    public SecurityChecker(Context context) {
        this.context = context;
        String appConfig = AppConfig.getInstance().getValue("ALLOW_USB_DEBUGGING");
        // Only "true" or "false", in any case, set the flags. Any other value, null included,
        // leaves both false, so check() never shows a dialog.
        if ("false".equalsIgnoreCase(appConfig)) {
            developerOptionsBlocked = true;
            rootBlocked = true;
        } else if ("true".equalsIgnoreCase(appConfig)) {
            developerOptionsBlocked = false;
            rootBlocked = false;
        }
    }

    private void openDeveloperSettings( View v){
        context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        System.exit(0);
    }

    private static void exitApp( View v){
        System.exit(0);
    }


    private boolean isAdbEnabled() {
        // ADB_ENABLED is read with a default of 0, so a missing setting counts as debugging off.
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public void check(){
        final RootBeer rootBeer = new RootBeer(context);
        if(rootBlocked && rootBeer.isRooted()){
            showDialog("Rooted device detected. Please use this app on another device.", v -> exitApp(v));
        }else if(developerOptionsBlocked && isAdbEnabled()){
            showDialog("We have detected developer options has been turned on in your device. Please turn it off to continue using the App.",
                    v -> openDeveloperSettings(v));
        }
    }

    public void showDialog(String message, View.OnClickListener closeHandler){
        DeviceAlertDialog dialog = new DeviceAlertDialog(context, message);
        dialog.setCloseListener(closeHandler);
        dialog.show();
    }

}
