/*
 * Obtains one location fix and passes it to the registered listener as a LocationData.
 * checkAndStart asks for any missing location permissions and offers the system location settings
 * when neither GPS nor network location is on. It then calls start, which asks the fused provider
 * for its last known location. A non-null fix goes straight to the listener; a null one with no
 * request pending makes checkLocationSettings subscribe to periodic updates, and the first
 * non-null update cancels them and is delivered. The host Activity must forward onActivityResult
 * and onRequestPermissionsResult so the flow resumes after the settings screen or permission
 * prompt.
 */
package com.elvonia.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.elvonia.h.files.LoggerHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    private static final String TAG = "e";
    private final Context context;
    /**
     * Built once in the constructor; each update result forwards only its last location to
     * handleLocation.
     */
    private LocationCallback locationCallback;
    /**
     * Non-null only while periodic updates are pending; handleLocation uses it to tell a first
     * null fix from a later null update.
     */
    private LocationRequest locationRequest;
    /**
     * Created in requestLastLocation, and every location delivery comes through this client, so it
     * is set by the time removeLocationUpdates runs.
     */
    private FusedLocationProviderClient fusedClient;
    private LocationUpdateListener listener;
    private LocationManager locationManager;
    /**
     * Holds both fine and coarse location; requestPermissions compares the missing count against
     * this list's size.
     */
    private List<String> permissions = new ArrayList<>();
    /**
     * Kept so showLocationDialog does not open a second dialog while one is visible.
     */
    private AlertDialog dialog = null;

    public interface LocationUpdateListener {
        void onLocationUpdateAvailable(LocationData locationData);
    };

    public static class LocationData {
        private double latitude;
        private double longitude;

        LocationData(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }

        /**
         * Serialises as a JSON object, e.g. latitude 12.5 and longitude -3.25 give
         * {"latitude":12.5,"longitude":-3.25}; on a JSONException the stack trace is printed and
         * whatever was already added is returned.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("latitude", this.getLatitude());
                json.put("longitude", this.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                System.out.println(locationAvailability);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                handleLocation(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Needs the context to be an Activity; the result comes back through onActivityResult with
     * request code 200, which restarts the lookup.
     */
    private void openLocationSettings(DialogInterface dialogInterface, int which) {
        ((Activity)this.context).startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 200);
    }

    private void handleLocation(Location location) {
        // A null last location with no request pending means no fix is cached, so periodic updates
        // are started instead.
        if (locationRequest == null && location == null) {
            checkLocationSettings();
            return;
        }
        // A null update while a request is pending is ignored and the subscription keeps waiting.
        if (location == null) return;
        // Updates are removed and the request cleared before notifying, so only one fix is
        // delivered and a later start can subscribe again.
        removeLocationUpdates();
        locationRequest = null;
        LocationData locationData = new LocationData(location.getLatitude(), location.getLongitude());
        if (listener != null) listener.onLocationUpdateAvailable(locationData);
    }

    /**
     * Failure path of getLastLocation; unlike logLocationError it also prints the stack trace.
     */
    private static void logGpsError(Exception error) {
        final String warning = TAG + " Error trying to get last GPS location " + error.getMessage();

        LoggerHolder.getLogger().getLogger().error(warning);
        error.printStackTrace();

    }

    /**
     * Runtime permissions start at API 23, so older versions count every permission as held; 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < 23 || this.context.checkSelfPermission(permission) == 0;
    }

    private void forwardLocation(Location location) {
        handleLocation(location);
    }

    private static void logLocationError(Exception paramException) {
        final String logText = TAG + " Error getting location data " + paramException.getMessage();
        LoggerHolder.getLogger().getLogger().error(logText);
    }

    private void checkLocationSettings() {
        // Until a fix arrives locationRequest is non-null, so later null fixes do not restart the check.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval((long) 5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        LocationSettingsRequest request = builder.build();

        // A failed settings check is only logged; updates are still requested below.
        LocationServices.getSettingsClient(this.context).checkLocationSettings(request).addOnFailureListener((OnFailureListener) exception -> logLocationError(exception));

        if (fusedClient != null) {
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    private void removeLocationUpdates() {
        if (locationCallback != null) fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * A new client is created on each call. The success result may be null when no location is
     * cached, which handleLocation treats as the cue to subscribe.
     */
    private void requestLastLocation() {
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        fusedClient.getLastLocation().addOnSuccessListener((OnSuccessListener<Location>) location -> forwardLocation(location)).addOnFailureListener((OnFailureListener) exception -> logGpsError(exception));
    }

    /**
     * Does nothing while both GPS and network providers are off.
     */
    public void start() {
        if (this.isLocationEnabled()) requestLastLocation();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 200 is the request code used when opening the location settings screen
        if (requestCode == 200) {
            this.start();
        }
    }

    /**
     * Acts on the first granted entry in grantResults, whatever the request code, so one granted
     * permission is enough; if all are denied nothing happens.
     */
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        for(int grantResult : grantResults) {
            if (grantResult == 0) {
                if (!this.isLocationEnabled()) {
                    this.showLocationDialog();
                } else {
                    this.start();
                }
                break;
            }
        }
    }

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Either provider being on is enough; an exception from isProviderEnabled counts as that
     * provider being off.
     */
    public boolean isLocationEnabled() {

        boolean ret = false;
        try {
            ret = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean ret1 = false;
        try {
            ret1 = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        return ret || ret1;
    }

    /**
     * Stops only when no permission is held yet; in that case onRequestPermissionsResult continues
     * once the user answers.
     */
    public void checkAndStart() {
        if (!this.requestPermissions()) return;
        // start still runs after the dialog but returns at once while location stays off; the
        // settings result calls it again.
        if (!this.isLocationEnabled()) this.showLocationDialog();
        this.start();
    }

    public void showLocationDialog() {
        if((this.dialog == null) || (!this.dialog.isShowing())) {
            this.dialog = (new AlertDialog.Builder((new ContextThemeWrapper(this.context, ResourceIds.StyleRes.Theme_AppCompat_Light_Dialog_Alert))))
                    .setTitle("Enable Location Service")
                    .setMessage("This app needs location service to be enabled. You can grant them in settings.")
                    .setPositiveButton("Goto Settings", (dialogInterface, which) -> openLocationSettings(dialogInterface, which)).setNegativeButton("Cancel", null).show();
        }

    }

    /**
     * Asks only for the permissions not yet held. Returns true when at least one was already held:
     * with two permissions, 0 missing gives 0 < 2 true, 1 missing gives 1 < 2 true, and both
     * missing gives 2 < 2 false.
     */
    public boolean requestPermissions() {
        List<String> toRequest = new ArrayList<>();
        for(String permission : this.permissions) {
            if(!this.hasPermission(permission)) {
                toRequest.add(permission);
            }
        }

        if (!toRequest.isEmpty())
            ActivityCompat.requestPermissions(CoreApplication.getActivity(),toRequest.toArray(new String[0]), 2);
        return toRequest.size() < this.permissions.size();
    }
}
