// Stands in for Google Play services (which cannot be had here): which location settings are on (nothing asks).
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
