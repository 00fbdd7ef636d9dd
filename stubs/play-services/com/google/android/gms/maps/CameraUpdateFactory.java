// Stands in for Google Play services (which cannot be had here): makes camera moves to a point, zoom or box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Centres on the box at the closest zoom that still shows it all; the padding is ignored (no pixels). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) {
            lngSpan += 360; // the box crosses the antimeridian
        }
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + lngSpan / 2);
        double span = Math.max(ne.latitude - sw.latitude, lngSpan);
        return new CameraUpdate(center, (float) (Math.log(360 / span) / Math.log(2)));
    }
}
