// Stands in for Google Play services (which cannot be had here): a line on the map, keeping its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points;

    /** Made only by GoogleMap.addPolyline. */
    protected Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }
}
