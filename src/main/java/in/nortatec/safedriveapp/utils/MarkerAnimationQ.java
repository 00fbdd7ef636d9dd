/*
 * Moves a map marker along a list of points by linear interpolation, one second per leg, using a
 * Runnable on the context's main looper that reposts itself about every 16 ms and sets the
 * marker's position until it reaches the last point.
 */
package in.nortatec.safedriveapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/* Moves a marker along a line of points, one second per leg. */
public class MarkerAnimationQ {

    private static final long LEG_DURATION = 1000;
    private static final long FRAME_DELAY = 16;

    public void animateLine(final ArrayList<LatLng> points, GoogleMap map, final Marker marker, Context context) {
        // With fewer than two points there is no leg to move along, so the marker stays where it
        // is.
        if (points == null || points.size() < 2 || marker == null) {
            return;
        }
        final Handler handler = new Handler(context.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Elapsed time is measured in legs: 2500 ms gives 2.5, which means leg 2 with t
                // 0.5, halfway from point 2 to point 3.
                float elapsed = (SystemClock.uptimeMillis() - start) / (float) LEG_DURATION;
                int leg = (int) elapsed;
                // Once past the last leg, the marker snaps to the final point and the Runnable
                // stops reposting.
                if (leg >= points.size() - 1) {
                    marker.setPosition(points.get(points.size() - 1));
                    return;
                }
                float t = elapsed - leg;
                LatLng from = points.get(leg);
                LatLng to = points.get(leg + 1);
                marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * t,
                        from.longitude + (to.longitude - from.longitude) * t));
                handler.postDelayed(this, FRAME_DELAY);
            }
        });
    }
}
