// Stand-in for Google Play services' LocationAvailability (play-services-location). This client
// never reports it.
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}
