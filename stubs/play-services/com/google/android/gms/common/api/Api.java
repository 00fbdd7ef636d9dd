// Stands in for Google Play services (which cannot be had here): names a service a GoogleApiClient can use.
package com.google.android.gms.common.api;

public final class Api {
}
