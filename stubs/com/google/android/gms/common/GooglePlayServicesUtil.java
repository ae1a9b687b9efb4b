// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): the error dialog
// is a plain alert that names the status code (ConnectionResult's codes; it and the exceptions
// come from the served play-services-basement).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services must be installed, updated or enabled (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
