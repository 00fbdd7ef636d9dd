/*
 * Runs as a background service that polls the device location every CHECK_INTERVAL milliseconds
 * through a fresh GPSTracker and compares it with the last position stored by Utilities. When the
 * device has moved more than 20 m, the new position is stored and the cached place list is scanned
 * for places within 200 m, whose titles go into one notification. onStartCommand arms the polling
 * runnable on the handler, the runnable reposts itself on each run, and onDestroy removes it and
 * stops GPS use. The handler is created while the service is constructed, so the runnable runs on
 * that thread's looper.
 */
package in.nortatec.safedriveapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.Gson;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.models.PlaceModel;
import in.nortatec.safedriveapp.models.Places;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	private DatabaseHelper db;
	private GPSTracker mGpsTracker;

	private boolean isRunning = false;
	private int CHECK_INTERVAL = 30000; // 30 seconds
	private Handler handler = new Handler();

	/*
	 * Reschedules itself and, when the location has moved since the last
	 * check, stores the new position and checks for nearby places.
	 */
	private Runnable locationCheck = new Runnable() {
		public void run() {
			// Posting the next run first keeps the 30 s cadence regardless of how long the check
			// takes.
			handler.postDelayed(this, CHECK_INTERVAL);
			// The previous tracker is stopped before a new one is created, so at most one tracker
			// from this loop holds location updates.
			if (mGpsTracker != null) {
				mGpsTracker.stopUsingGPS();
			}
			mGpsTracker = new GPSTracker(UpdateService.this);
			Utilities mUtilities = new Utilities(UpdateService.this);
			if (mGpsTracker.canGetLocation()) {
				try {
					// Stored coordinates default to "0.00" when absent, so the first fix normally
					// counts as moved away from 0,0.
					if (hasMoved(Double.parseDouble(mUtilities.getCurrentLatString()),
							Double.parseDouble(mUtilities.getCurrentLongString()), mGpsTracker.getLatitude(),
							mGpsTracker.getLongitude())) {
						mUtilities.setCurrentLatString("" + mGpsTracker.getLatitude());
						mUtilities.setCurrentLongString("" + mGpsTracker.getLongitude());
						checkingNotification();
					} else {
						Utilities.Logger("Changed", "not Changed");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If parsing or the check throws, the current fix is stored anyway so the next
					// poll compares against readable values; no place check runs in this case.
					mUtilities.setCurrentLatString("" + mGpsTracker.getLatitude());
					mUtilities.setCurrentLongString("" + mGpsTracker.getLongitude());
				}
			}
		}
	};

	/**
	 * @param context
	 *            Context
	 * @param message
	 *            String Message
	 * @param beacons
	 *            Place model data
	 */
	private static void generateNotification(Context context, String message, PlaceModel beacons) {
		// Builds an ongoing notification titled with the app name that reopens HomeActivity,
		// reusing an existing instance because of CLEAR_TOP and SINGLE_TOP.
		int icon = R.drawable.logo;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// set intent so it does not start a new activity
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Notification.Builder builder = new Notification.Builder(context);
		builder.setAutoCancel(false);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.logo);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
		builder.setContentIntent(intent);
		builder.setOngoing(true);
		builder.setNumber(100);
		builder.build();
		notification = builder.getNotification();
		notification.defaults |= Notification.DEFAULT_SOUND;
		// The fixed id 11 means each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(11, notification);
	}

	@Override
	public void onCreate() {
		isRunning = true;
	}

	// Checking Nearby place and All offer inside Nearby places.
	private void checkingNotification() {
		PlaceModel beacons = null;
		db = new DatabaseHelper(this);
		Utilities mUtilities = new Utilities(this);
		Gson gson = new Gson();
		PlaceModel shopPlace = gson.fromJson(mUtilities.getPlaces(51), PlaceModel.class);
		if (shopPlace.getmPlaces() != null && shopPlace.getmPlaces().size() > 0) {
			String message = "";
			for (int i = 0; i < shopPlace.getmPlaces().size(); i++) {
				Places place = shopPlace.getmPlaces().get(i);
				if (isNearby(Double.parseDouble(mUtilities.getCurrentLatString()), Double.parseDouble(mUtilities.getCurrentLongString()),
						Double.parseDouble(place.getmLatitude()), Double.parseDouble(place.getmLongitude()))) {
					if (message.length() == 0) {
						message = "Offers from " + place.getmTitle();
					} else {
						message = message + "," + place.getmTitle();
					}
				}
			}
			if (message.length() > 0) {
				message = message + " near you";
				generateNotification(this, message, beacons);
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the handler is touched here; removing before posting means repeated start requests
		// leave a single pending check rather than parallel loops.
		new Thread(new Runnable() {
			public void run() {
				if (handler != null) {
					handler.removeCallbacks(locationCheck);
				}
				handler.postDelayed(locationCheck, CHECK_INTERVAL);
			}
		}).start();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		handler.removeCallbacks(locationCheck);
		if (mGpsTracker != null) {
			mGpsTracker.stopUsingGPS();
		}
	}

	/**
	 * Haversine distance with an Earth radius of 6,367,000 m, rounded to whole metres: a 0.0002°
	 * latitude change is about 22 m, which exceeds 20 and counts as moved.
	 */
	private boolean hasMoved(double lat1, double lng1, double lat2, double lng2) {
		int radius = 20;

		double dLat = (lat2 - lat1) * Math.PI / 180;
		double dLng = (lng2 - lng1) * Math.PI / 180;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = 6367000 * c;

		return Math.round(d) > radius;
	}

	/**
	 * Same haversine distance as hasMoved but with a 200 m threshold: 0.001° of latitude (about
	 * 111 m) is nearby, 0.002° (about 222 m) is not.
	 */
	private boolean isNearby(double lat1, double lng1, double lat2, double lng2) {
		int radius = 200;

		double dLat = (lat2 - lat1) * Math.PI / 180;
		double dLng = (lng2 - lng1) * Math.PI / 180;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = 6367000 * c;

		return Math.round(d) < radius;
	}
}
