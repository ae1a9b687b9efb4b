// Stand-in for Google Play services' LocationRequest (play-services-location): the update
// interval that the client asks LocationManager for. The priority is not used: every enabled
// provider is asked.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
