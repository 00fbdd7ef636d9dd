// Stands in for Google Play services (which cannot be had here): a map that draws nothing, only keeps its state.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean cameraChangePending;
    /**
     * In this stub the marker-click and long-click listeners are stored but never called, since
     * there are no touches; the real map calls them on taps and long presses.
     */
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap() {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /** There is no my-location layer to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            protected void onShowInfoWindow() {
                if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(this) == null) {
                    infoWindowAdapter.getInfoContents(this);
                }
            }
        };
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options) { };
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        // Like the real map, report the move once settled: later on the main thread, once for a burst of moves.
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(() -> {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(getCameraPosition());
                }
            });
        }
    }

    /** No animation: the camera is at its end point at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        // This stub reports only the target, whereas the real camera position also carries zoom,
        // tilt and bearing.
        return new CameraPosition(target);
    }

    /** The view spans 360 / 2^zoom degrees each way around the target (zoom 2: 90 degrees; zoom 18: about 150 m). */
    public Projection getProjection() {
        double half = 180 / Math.pow(2, zoom);
        LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
        LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }
}
