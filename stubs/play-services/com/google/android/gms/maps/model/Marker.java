// Stands in for Google Play services (which cannot be had here): a marker keeping position, title, snippet, icon.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float rotation;

    /** Made only by GoogleMap.addMarker, which overrides onShowInfoWindow. */
    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    /** Asks the map's info window adapter for the window. */
    protected void onShowInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        onShowInfoWindow();
    }

    /** No window is drawn, so there is nothing to hide. */
    public void hideInfoWindow() {
    }
}
