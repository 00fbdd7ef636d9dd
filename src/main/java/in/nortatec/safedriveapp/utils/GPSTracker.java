/*
 * Finds the device location by checking the GPS and network providers in turn. For each enabled
 * provider it asks for one fresh fix and keeps whichever last-known location is newest. The
 * constructor runs this once. A later fix delivered to onLocationChanged replaces the stored
 * location and cancels the pending requests. Callers read the result through canGetLocation and
 * the coordinate getters.
 */
package in.nortatec.safedriveapp.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class GPSTracker extends Service implements LocationListener {

	private final Context mContext;
	private Location location;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	// Last known location from the GPS or network provider (the newer one), or null.
	public Location getLocation() {
		// Without either location permission it returns whatever it already had, which is null on
		// the first call.
		if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return location;
		}
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return location;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					// one update, delivered on the main thread, refreshes the last known location
					locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
					Location last = locationManager.getLastKnownLocation(provider);
					// The newest fix wins across providers: a GPS fix stamped 1000 ms is replaced
					// by a network fix stamped 2000 ms.
					if (last != null && (location == null || last.getTime() > location.getTime())) {
						location = last;
					}
				}
			} catch (Exception e) {
				// provider missing or permission refused for it
				e.printStackTrace();
			}
		}
		return location;
	}

	// Drops the pending update requests (a fix came, or the owner stops).
	public void stopUsingGPS() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// 0, 0 is also a real point, so canGetLocation tells "unknown" apart from it.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Taken as-is even if older than the stored fix; removing the updates ends both providers'
		// single requests.
		this.location = location;
		stopUsingGPS();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means no client can bind to it.
		return null;
	}
}
