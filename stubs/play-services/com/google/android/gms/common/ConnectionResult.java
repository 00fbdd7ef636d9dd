// Stands in for Google Play services (which cannot be had here): the connection outcome; here always a success.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
