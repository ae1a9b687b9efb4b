/*
 * Asks the user for runtime permissions on API 23 and later, grouping related permissions into
 * PermissionItem objects built from string and drawable resources. Each request first checks
 * whether every permission of the item is already granted. If not, an item with a description and
 * icon is shown in a PermissionRequestDialog whose confirm listener sends the system request, and
 * an item without them is requested at once. requestAppPermissions rebuilds the shared static
 * permissionRequests list and then walks it in order. Every request uses code 1, the only code
 * onRequestPermissionsResult handles, and there grants are only logged.
 */
package com.elvonia.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.dialogs.PermissionRequestDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final List<String> permissionLog = new ArrayList<>();

    /**
     * Replaced by buildPermissionList on each call and then read by requestAppPermissions; it
     * starts empty, so walking it before a build requests nothing.
     */
    private static List<PermissionItem> permissionRequests = new ArrayList<>();
    /**
     * Uses CoreApplication's current activity both for the resource strings and as the requesting
     * activity; the item has text and an icon, so it goes through the dialog unless CAMERA is
     * already granted.
     */
    public static void requestCameraPermission()
    {
        Context mContext = CoreApplication.getActivity();
        Log.d("Locale", "requestCameraPermissions " + mContext.getResources().getConfiguration().locale);
        PermissionItem item = new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.camera_permission), mContext.getResources().getString(ResourceIds.StringRes.camera_permission_request_text), ResourceIds.DrawableRes.camera,Manifest.permission.CAMERA);
        requestPermission(CoreApplication.getActivity(),item,1);
    }
    public static void buildPermissionList(Activity mContext)
    {
        // A fresh list each call, so calling it twice doesn't queue the same items twice.
        permissionRequests = new ArrayList<>();
        // The permissions without an explanation go in one request, as Android cancels a request
        // sent while another is still open.
        permissionRequests.add(new PermissionItem(Manifest.permission.READ_LOGS, Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_COARSE_LOCATION));
        // Items with text come after the plain one, so the plain permissions are sent to the
        // system before any dialog opens.
        permissionRequests.add(new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.camera_permission), mContext.getResources().getString(ResourceIds.StringRes.camera_permission_request_text),ResourceIds.DrawableRes.camera,Manifest.permission.CAMERA));
        // Both storage permissions share one item, so one dialog and one system request cover
        // them.
        permissionRequests.add(new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.storage_permission), mContext.getResources().getString(ResourceIds.StringRes.storage_permission_request_text),ResourceIds.DrawableRes.files,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
        permissionRequests.add(new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.microphone_permission), mContext.getResources().getString(ResourceIds.StringRes.microphone_permission_request_text),ResourceIds.DrawableRes.microphone,Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS));
    }
    /**
     * Returns at once below API 23, where there are no runtime requests to make.
     */
    private static void requestPermission(Activity mContext, PermissionItem item,int requestCode)
    {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        // The item counts as granted only if every permission is; for the storage item, write
        // granted but read denied still requests both.
        boolean allGranted = true;
        for(String permission : item.getPermissions())
        {
            if(ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
                break;
            }
        }
        if(allGranted)
        {
            return;
        }
        // Only the first permission is checked here, and the answer is only logged; the choice
        // between dialog and direct request below doesn't read it.
        if(ActivityCompat.shouldShowRequestPermissionRationale(mContext,item.getPermissions()[0])){
            // a rationale should be shown for the first permission of the item; the explanation
            // dialog below shows it before the request is sent again
            Log.d("TAG", item.getPermissions()[0] + " needs a rationale");
        }
        // The dialog needs both a description and a nonzero icon; items from the permissions-only
        // constructor fail this and are requested directly.
        if( (item.getDescription() != null) && (item.getIconRes() != 0)) {
            PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(mContext, item);
            // The system request waits until the dialog's listener fires, and it keeps the
            // caller's request code.
            permissionRequestDialog.setPermissionListener(() -> requestPermissionItem(item, mContext, requestCode));
            permissionRequestDialog.show();
        }
        else {
            // One call for all of the item's permissions: Android runs one request at a time and
            // answers a second one sent meanwhile as cancelled.
            requestPermissionItem(item, mContext, requestCode);
        }
    }
    /**
     * Handles items in list order, each on its own through requestPermission, so several dialogs
     * may be shown in one pass.
     */
    private static void requestPermissions(Activity mContext, List<PermissionItem> permissions, int requestCode)
    {
        for(PermissionItem permission : permissions)
        {
            requestPermission(mContext,permission,requestCode);
        }
    }

    private static void requestPermissionItem(PermissionItem item,Activity mContext,int requestCode)
    {
        ActivityCompat.requestPermissions(mContext,item.getPermissions(),requestCode);
    }

    /**
     * Checks against CoreApplication's current activity and reports true for any permission below
     * API 23.
     */
    public static boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (CoreApplication.getActivity().checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", permission + " Permission is granted");
                return true;
            } else {

                Log.v("TAG", permission + " Permission is revoked");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }
    
    /**
     * Same path as the camera request, for CALL_PHONE with the phone text and icon.
     */
    public static void requestPhonePermission()
    {
        Context mContext = CoreApplication.getActivity();
        PermissionItem item = new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.phone_permission),mContext.getResources().getString(ResourceIds.StringRes.phone_permission_request_text),ResourceIds.DrawableRes.phone,Manifest.permission.CALL_PHONE);
        requestPermission(CoreApplication.getActivity(),item,1);
    }
    
    /**
     * Builds the list before walking it, since requestPermissions reads the static list; any
     * exception is printed and swallowed, so items after a failure stay unrequested.
     */
    public static void requestAppPermissions(Activity activity)
    {
        try {
            Log.d("Locale", "requestPermission " + activity.getResources().getConfiguration().locale);
            buildPermissionList(activity);
            requestPermissions(activity,permissionRequests,1);
        }
        catch (Exception e)
        {
            System.out.print(e.getMessage());
        }
    }

    /**
     * Reuses the phone title, description and icon for the GET_ACCOUNTS request.
     */
    public static void requestAccountsPermission()
    {
        Context mContext = CoreApplication.getActivity();
        PermissionItem item = new PermissionItem(mContext.getResources().getString(ResourceIds.StringRes.phone_permission),mContext.getResources().getString(ResourceIds.StringRes.phone_permission_request_text),ResourceIds.DrawableRes.phone,Manifest.permission.GET_ACCOUNTS);
        requestPermission(CoreApplication.getActivity(),item,1);
    }


    /**
     * Only request code 1 is handled, which every request here uses; other codes fall through the
     * switch untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 ) {
                    // Pairs permissions[i] with grantResults[i] by index, so both arrays must have
                    // the same length; only grants are logged, and denials pass silently.
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","storage granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","call granted");
                            }
                        } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","sms granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.READ_LOGS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","location granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.WRITE_SETTINGS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","WRITE_SETTINGS granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","READ_PHONE_STATE granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","ACCESS_COARSE_LOCATION granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","ACCESS_FINE_LOCATION granted");
                            }
                        }
                        else if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.e("msg","GET_ACCOUNTS granted");
                            }
                        }
                    }
                }

            }
        }
    }

}
