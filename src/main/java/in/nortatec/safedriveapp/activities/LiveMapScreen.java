/*
 * Shows one of the user's tracked vehicles on a live map, refreshing its marker, address, age of
 * the last fix, speed and the driving distance from the user. onCreate wires the views and the
 * sliding info panel, asks for location permission and requests the map. onMapReady then calls
 * getLiveMap, which takes vehicles from the local database (or fetches and stores them), picks the
 * first one and starts the self-repeating m_tracker loop. Each tick requests the vehicle's latest
 * position, caches the JSON per URL and renders it through setUpView and getMyCarPositions.
 * Choosing another spinner entry or calling changeVehicle swaps IMEINumber and restarts the loop,
 * and onDestroy stops it.
 */
package in.nortatec.safedriveapp.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.adapters.LiveMapVehiclesAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.listeners.OnSwipeTouchListener;
import in.nortatec.safedriveapp.models.LiveMapModel;
import in.nortatec.safedriveapp.models.ShopsModel;
import in.nortatec.safedriveapp.models.TripAlertModel;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.GPSTracker;
import in.nortatec.safedriveapp.utils.MarkerAnimationQ;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LiveMapScreen extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private ImageView backBtn, moveLayout;
    private GoogleMap mMap;
    private ImageButton shareBtn, callBtn;
    private Spinner carNames;
    private TextView address, timePast, carDistance, speed, noDatatext;
    /**
     * The single marker for the tracked vehicle; it is created on the first position and
     * afterwards only moved, rotated and re-iconed, so switching vehicles reuses it.
     */
    private Marker carMarker;
    /**
     * Applied once, on the first rendered position; isMapIntialised then blocks further zooming so
     * the user's own zoom is kept.
     */
    private int mapZoomLevel = 18;
    private GoogleApiClient googleApiClient;
    private boolean isMapIntialised = false;
    /**
     * Posts m_tracker on the main thread; it is created in onCreate on that thread, so every tick
     * may touch views directly.
     */
    private Handler m_handler;
    /**
     * Delay in milliseconds between polling ticks, so 1000 means one live-map request per second
     * while online.
     */
    private int m_interval = 1000;
    /**
     * Identifier of the vehicle being polled; m_tracker reads it on every tick to build the
     * request URL, so changing it redirects the next request. Empty until a vehicle is chosen.
     */
    private String IMEINumber = "";
    /**
     * Backs the spinner, so spinner positions index straight into this list.
     */
    private ArrayList<VehicleModel> vehicles;
    private LiveMapVehiclesAdapter vehicleAdapter;
    /**
     * Source of the SIM number used by callPhone.
     */
    private VehicleModel currentVehicle;
    private RelativeLayout noDataLayout, dataLayout;
    private LatLng previousLatlng, currentLatlng;
    /**
     * Used for both the connect timeout and the socket read timeout of the directions request, 20
     * seconds each.
     */
    private int TIMEOUT_MILLISEC = 20000;
    /**
     * Directions request URL; setUpView assigns it just before starting HttpAsyncTask, which reads
     * this field rather than its argument.
     */
    private String URL;
    private String distance;
    /**
     * Last parsed position of the vehicle; it stays null until the first successful render, and
     * the share button refuses to act until then.
     */
    private LiveMapModel currentPoint;
    private DatabaseHelper dbhelper;
    /**
     * At most one tracker is kept: it is stopped before being replaced in setUpView and stopped
     * again in onDestroy.
     */
    private GPSTracker gpsTracker;
    private LinearLayout addressLayout, markerLayout, hiddenContent;

    static final int REQUEST_LOCATION = 199;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the location request from the
     * call request.
     */
    private static final int PERMISSION_REQUEST_GPS = 3, PERMISSION_REQUEST_PHONE = 2;


    /**
     * Asks Play services whether the device's location settings meet a high-accuracy request (30 s
     * interval, 5 s fastest) and, if the user can fix them, shows the system dialog to turn
     * location on. The request only describes what the check demands; no location updates are
     * started here.
     */
    public static void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true); //this is the key ingredient

        // ask to turn on GPS automatically
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED acts; SUCCESS and SETTINGS_CHANGE_UNAVAILABLE leave
                // everything as it is. The dialog's outcome comes back under request code 1000.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can
                        // initialize location requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_map_screen);

        // Must exist before onMapReady, because getLiveMap skips loading entirely when dbhelper is
        // null.
        dbhelper = new DatabaseHelper(this);

        // Get a handler that can be used to post to the main thread
        m_handler = new Handler();

        address = (TextView) findViewById(R.id.address);
        timePast = (TextView) findViewById(R.id.time_past);
        carDistance = (TextView) findViewById(R.id.car_distance);
        speed = (TextView) findViewById(R.id.speed);
        backBtn = (ImageView) findViewById(R.id.backButton);
        carNames = (Spinner) findViewById(R.id.car_names);
        shareBtn = (ImageButton) findViewById(R.id.share_location);
        callBtn = (ImageButton) findViewById(R.id.call_btn);
        noDataLayout = (RelativeLayout) findViewById(R.id.no_data_layout);
        noDatatext = (TextView) findViewById(R.id.no_data);
        dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
        addressLayout = (LinearLayout) findViewById(R.id.address_layout);
        hiddenContent = (LinearLayout) findViewById(R.id.hidden_content);
        moveLayout = (ImageView) findViewById(R.id.move_layout);

        backBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        moveLayout.setOnClickListener(this);

        // Run after a delay so that hiddenContent has a measured height; before layout getHeight
        // returns 0. Example: with density 2 and a 300 px hidden part, the panel moves down 290
        // px, leaving a 10 px strip of it visible.
        dataLayout.postDelayed(new Runnable() {
            public void run() {

                int height = hiddenContent.getHeight();
                int visibleHgt = (int) (5 * getResources().getDisplayMetrics().density);

                dataLayout.animate().translationY(height - visibleHgt);
            }
        }, 1000L);

        // moveLayout's rotation doubles as the panel's state: 0 means collapsed to the strip, 180
        // means pushed down by the full layout height. The swipe handlers and onClick must keep
        // that pairing in step.
        dataLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
            }

            // Moves the panel down by its declared layout height and flips the arrow to 180, the
            // state onClick checks.
            @Override
            public void onSwipeTop() {
                int height = dataLayout.getLayoutParams().height;

                dataLayout.animate().translationY(height);
                moveLayout.setRotation(180);
            }

            @Override
            public void onSwipeBottom() {

                // Posted so the height is read on a later pass of the main loop; it returns the
                // panel to the same collapsed position as the initial delayed slide.
                dataLayout.post(new Runnable() {
                    public void run() {
                        int height = hiddenContent.getHeight();
                        int visibleHgt = (int) (5 * getResources().getDisplayMetrics().density);

                        dataLayout.animate().translationY(height - visibleHgt);
                    }
                });

                moveLayout.setRotation(0);
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is where loading and polling begin, so nothing renders before mMap is set;
        // getMyCarPositions relies on that.
        mapFragment.getMapAsync(this);

        // On success this leads to checkGPSConnectivity, which may show the dialog to enable
        // location.
        askForGPSPermission();

        carNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //the position is the position selected by the user

                if (vehicles != null && vehicles.size() > 0) {
                    // Stopping before starting keeps a single pending m_tracker; starting alone
                    // would add a second chain that reposts itself every interval.
                    currentVehicle = vehicles.get(position);

                    IMEINumber = vehicles.get(position).getIMEINumber();
                    stopVerifyingTask();
                    startVerifyingTask();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Map callback: enables the my-location layer, fixes the map's rotation and starts vehicle
     * loading through getLiveMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            // Throws SecurityException when location permission is not yet granted; it is caught
            // so the map still works without the blue dot.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // With rotation gestures off, the top of the screen stays north, so the bearing-based
        // marker rotation in getMyCarPositions stays meaningful on screen.
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        getLiveMap();

        // Returning true consumes the click, which stops the map's default behaviour of centering
        // on the marker and opening its info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean doNotMoveCameraToCenterMarker = true;

            public boolean onMarkerClick(Marker marker) {
                return doNotMoveCameraToCenterMarker;
            }
        });
    }

    /**
     * Renders one position: picks the online or offline icon from the fix's age, moves and rotates
     * the marker, recenters only when the marker has left the screen, and zooms only the first
     * time.
     */
    private void getMyCarPositions(LiveMapModel liveMapModel) {
        //Offline icon by default; switched to the online icon for a fresh position
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_offline);

        currentPoint = liveMapModel;

        // Stays 0 when the timestamp can't be parsed, which selects the online icon. Example: a
        // fix 50 s old gives 50000 / 60000 = 0 and the online icon; one 61 s old gives 1 and the
        // offline icon.
        long diffMinutes = 0;

        try {
            // Parsed in the device's default time zone and compared with the device clock, so both
            // clocks must agree for the age to be right.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = formatter.parse(liveMapModel.getCurrentDateTime());
            Date endDate = Calendar.getInstance().getTime();
            diffMinutes = (endDate.getTime() - startDate.getTime()) / (60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (diffMinutes < 1)
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_onine);

        previousLatlng = new LatLng(liveMapModel.getPreviouslatitude(), liveMapModel.getPreviouslongitude());
        currentLatlng = new LatLng(liveMapModel.getCurrentlatitude(), liveMapModel.getCurrentlongitude());

        if (carMarker == null) {
            carMarker = mMap.addMarker(new MarkerOptions()
                    .position(currentLatlng)
                    .anchor(0.5f, 0.5f)
                    .icon(bitmapDescriptor));
        }

        carMarker.setIcon(bitmapDescriptor);
        carMarker.setPosition(currentLatlng);
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(currentLatlng);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(mapZoomLevel);

        // Location objects with an empty provider are used only to compute the bearing between the
        // two fixes.
        Location prevLoc = new Location("");
        prevLoc.setLatitude(liveMapModel.getPreviouslatitude());
        prevLoc.setLongitude(liveMapModel.getPreviouslongitude());
        Location newLoc = new Location("");
        newLoc.setLatitude(liveMapModel.getCurrentlatitude());
        newLoc.setLongitude(liveMapModel.getCurrentlongitude());
        // bearingTo returns degrees east of true north. Example: a move due east gives 90 and a
        // rotation of 0; due north gives 0 and a rotation of -90; identical fixes give 0 as well.
        float bearing = prevLoc.bearingTo(newLoc);

        carMarker.setRotation(bearing - 90);

        if (mMap != null) {
            // Checking the visible region lets the user pan freely while the vehicle is on screen;
            // the camera jumps only when the marker falls outside it.
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            if (!bounds.contains(carMarker.getPosition())) {
                //If the vehicle is outside the bounds of the map, move the camera to keep the marker centered

                mMap.moveCamera(center);
            }
        }

        ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();

        // Zoom is animated only once, so later ticks don't undo the user's zoom.
        if (!isMapIntialised) {
            mMap.animateCamera(zoom);
            isMapIntialised = true;
        }
    }

    /**
     * Prefers vehicles stored in the local database; the network fetch runs only when none are
     * stored, and saveVehicles then fills the spinner and starts polling itself.
     */
    private void getLiveMap() {
        if (dbhelper != null) {

            Resources res = getResources();

            //Load the vehicles stored in the local DB
            dbhelper.createVehiclesTable();
            vehicles = dbhelper.getVehicleData();
            if (vehicles.size() > 0) {
                vehicleAdapter = new LiveMapVehiclesAdapter(this, R.layout.vehicle_spinner_rows, vehicles, res);
                carNames.setAdapter(vehicleAdapter);

                currentVehicle = vehicles.get(0);
                IMEINumber = vehicles.get(0).getIMEINumber();

                // Polling starts here only while the network is reachable.
                if (NetworkUtil.hasInternetAccess(this)) {
                    startVerifyingTask();
                }

            } else {
                if (NetworkUtil.hasInternetAccess(this)) {
                    fetchVehiclesAsyncTask();
                }
            }


        }
    }

    /**
     * One polling tick: starts an asynchronous live-map request, then at once renders whatever is
     * cached for this vehicle's URL, then reposts itself. The response arrives later and renders
     * itself, so a tick usually shows the previous response from the cache. It keeps reposting
     * until stopVerifyingTask removes it.
     */
    Runnable m_tracker = new Runnable() {

        public void run() {

            if (Utils.hasInternetAccess(LiveMapScreen.this))
                fetchLiveMapAsyncTask();

            String URL = UrlConstants.BASE_URL + "fetchLiveMapV2?IMEINumber=" + IMEINumber;
            CacheHelper.retrieve(URL, LiveMapScreen.this);
            // Bodies of 10 characters or fewer, such as an empty object, are treated as no data
            // and are not rendered.
            if ((CacheHelper.retrieve(URL, LiveMapScreen.this) != null) &&
                    (CacheHelper.retrieve(URL, LiveMapScreen.this).length() > 10)) {

                noDataLayout.setVisibility(View.GONE);
                setUpView(CacheHelper.retrieve(URL, LiveMapScreen.this));
            }
            //Repeat the handler
            m_handler.postDelayed(m_tracker, m_interval);
        }
    };

    /**
     * Runs the first tick synchronously on the caller's thread instead of posting it, so it must
     * be called on the main thread; calling it again without stopVerifyingTask leaves two
     * repeating chains.
     */
    public void startVerifyingTask() {
        m_tracker.run();
    }

    /**
     * Only removes ticks waiting in the queue; since every tick runs on the main thread, none can
     * be running at the same moment.
     */
    public void stopVerifyingTask() {
        //Stop the handler
        m_handler.removeCallbacks(m_tracker);
    }

    /**
     * Requests the latest position for the current IMEINumber. A null result, which is what a
     * failed request gives, is ignored; a short body shows the no-data layout; a longer one is
     * cached under the same URL key m_tracker reads and then rendered.
     */
    private void fetchLiveMapAsyncTask() {
        final String URL = UrlConstants.BASE_URL + "fetchLiveMapV2?IMEINumber=" + IMEINumber;
        System.out.println(URL);

        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        if (result != null) {
                            System.out.println("Result: " + result);
                            noDataLayout.setVisibility(View.GONE);
                            String responseString = result.toString();
                            String sub = responseString.trim();
                            if (sub.length() > 10) {
                                CacheHelper.save(URL, responseString, LiveMapScreen.this);
                                setUpView(responseString);
                            } else {
                                noDataLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Parses one live-map response into a LiveMapModel and fills the views. Everything sits in one
     * try, so a missing key or bad number stops the update partway: views set before the failure
     * keep their new values, and the marker is not moved.
     */
    private void setUpView(String result) {
        LiveMapModel vehicle = new LiveMapModel();
        try {
            JSONObject resultObject = new JSONObject(result);
            JSONObject vehicleObject = resultObject.getJSONObject("vehicles");

            vehicle.setVehicleName(vehicleObject.getString("vehicleName"));
            vehicle.setCurrentAddress(vehicleObject.getString("current_address"));
            vehicle.setPreviousAddress(vehicleObject.getString("prev_address"));
            // new Double(String) parses the numeric text and throws NumberFormatException for
            // anything else, which aborts this render.
            vehicle.setCurrentlatitude(new Double(vehicleObject.getString("currentlatitude")));
            vehicle.setCurrentlongitude(new Double(vehicleObject.getString("currentlongitude")));
            vehicle.setPreviouslatitude(new Double(vehicleObject.getString("previouslatitude")));
            vehicle.setPreviouslongitude(new Double(vehicleObject.getString("previouslongitude")));
            vehicle.setCurrentDateTime(vehicleObject.getString("current_date_time"));
            vehicle.setPrevDateTime(vehicleObject.getString("prev_date_time"));
            vehicle.setImei(vehicleObject.getString("raksha_id"));
            vehicle.setVehicleId(vehicleObject.getString("vehicleId"));
            vehicle.setSpeed(vehicleObject.getString("speed"));

            // Only the alert_type of each alert is kept in the model.
            JSONArray alertArray = vehicleObject.getJSONArray("alerts");
            ArrayList<TripAlertModel> alertList = new ArrayList<TripAlertModel>();
            for (int j = 0; j < alertArray.length(); j++) {
                JSONObject alert = alertArray.getJSONObject(j);

                TripAlertModel alertModel = new TripAlertModel();

                alertModel.setAlertName(alert.getString("alert_type"));
                alertList.add(alertModel);
            }

            vehicle.setAlerts(alertList);

            address.setText(vehicle.getCurrentAddress());

            if (gpsTracker != null) {
                gpsTracker.stopUsingGPS();  // one pending location request at a time
            }
            // A fresh tracker is made on each render; when getLocation returns null, no directions
            // request is made and the distance text keeps its old value.
            gpsTracker = new GPSTracker(this);
            Location userLocation = gpsTracker.getLocation();

            if (userLocation != null) {

                // Driving route from the user's position to the vehicle in metric units;
                // HttpAsyncTask shows the first leg's distance text from it.
                URL = UrlConstants.MAPS_API_URL + "directions/json?origin="
                        + userLocation.getLatitude()
                        + "," + userLocation.getLongitude() + "&destination="
                        + vehicle.getCurrentlatitude() + "," + vehicle.getCurrentlongitude() + "&sensor=false&units=metric&mode=driving";
                new HttpAsyncTask().execute(URL);
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = formatter.parse(vehicle.getCurrentDateTime());
            Date endDate = Calendar.getInstance().getTime();
            // Units are truncated and checked from largest to smallest; months count as 30 days
            // and years as 365. Example: 3 days 5 hours gives 4620 minutes, 77 hours, 3 days, 0
            // weeks, so the text is "3 days ago"; 10 days gives "1 week ago".
            long diff = endDate.getTime() - startDate.getTime();
            long diffMinutes = diff / (60 * 1000);
            long diffHours = diffMinutes / 60;
            long diffDays = diffHours / 24;
            long diffWeeks = diffDays / 7;
            long diffMonths = diffDays / 30;
            long diffYears = diffDays / 365;

            String timeAgo;
            if (diffYears > 0) {
                if (diffYears == 1)
                    timeAgo = diffYears + " year ago";
                else
                    timeAgo = diffYears + " years ago";
            } else if (diffMonths > 0) {
                if (diffMonths == 1)
                    timeAgo = diffMonths + " month ago";
                else
                    timeAgo = diffMonths + " months ago";
            } else if (diffWeeks > 0) {
                if (diffWeeks == 1)
                    timeAgo = diffWeeks + " week ago";
                else
                    timeAgo = diffWeeks + " weeks ago";
            } else if (diffDays > 0) {
                if (diffDays == 1)
                    timeAgo = diffDays + " day ago";
                else
                    timeAgo = diffDays + " days ago";
            } else if (diffHours > 0) {
                if (diffHours == 1)
                    timeAgo = diffHours + " hour ago";
                else
                    timeAgo = diffHours + " hours ago";
            } else if (diffMinutes > 0) {
                if (diffMinutes == 1)
                    timeAgo = diffMinutes + " minute ago";
                else
                    timeAgo = diffMinutes + " minutes ago";
            } else {
                // Also reached for timestamps in the future, whose differences are negative.
                timeAgo = "0 minute ago";
            }

            timePast.setText(timeAgo);

            // An unchanged position shows 0 kmph whatever speed the server reports.
            if (vehicle.getCurrentlatitude().compareTo(vehicle.getPreviouslatitude()) == 0
                    && vehicle.getCurrentlongitude().compareTo(vehicle.getPreviouslongitude()) == 0) {
                speed.setText("0 kmph");
            } else {
                speed.setText(vehicle.getSpeed() + " kmph");
            }

            // Any fix a minute or more old also shows 0 kmph, overriding the reported speed; a 59
            // s old fix gives 0 minutes and keeps it.
            if (diffMinutes > 0)
                speed.setText("0 kmph");

            getMyCarPositions(vehicle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Haversine distance on a sphere with radius 6371 km, returned in metres. Example: two points
     * one degree of latitude apart on the same meridian give c ≈ 0.017453 and about 111195 m.
     */
    protected double distInMetres(LatLng myloc, LatLng dest) {
        double lat1 = myloc.latitude;
        double lng1 = myloc.longitude;
        double lat2 = dest.latitude;
        double lng2 = dest.longitude;

        double earthRadius = 6371; //kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;

        return (dist * 1000);
    }

    /**
     * Reads whether the GPS provider is on; when it is off, builds an auto-managed Play services
     * client and runs locationChecker with it so the user is offered the dialog to enable
     * location.
     */
    private void checkGPSConnectivity() {

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!gps_enabled) {
            // enableAutoManage ties the client's connection to this activity's lifecycle and
            // reports failures to onConnectionFailed; the library allows only one auto-managed
            // client per clientId in an activity.
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */,
                            34992 /* clientId */, this)
                    .addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            locationChecker(mGoogleApiClient, this);
        }
    }

    /**
     * Fetches the directions response off the main thread and shows the first route's first-leg
     * distance text.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays empty on a non-200 status or any exception, so onPostExecute fails to parse it
            // and the previous distance stays on screen.
            String finalResult = "";
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = TIMEOUT_MILLISEC;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = TIMEOUT_MILLISEC;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                httpParameters.setParameter("user", "1");
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                // Reads the activity's URL field, not urls[0]; setUpView assigns the field right
                // before execute, so the two match unless another render runs first.
                URI website = new URI(LiveMapScreen.this.URL);
                HttpGet request = new HttpGet();
                request.setURI(website);
                HttpResponse response;
                response = httpclient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    System.out.println("Entity:" + httpEntity);
                    if (httpEntity != null) {
                        finalResult = EntityUtils
                                .toString(httpEntity);
                        System.out.println("finalResult" + finalResult.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray routes = jsonObject.getJSONArray("routes");
                // Throws when routes is empty, for example when no route exists; the catch leaves
                // the distance unchanged.
                JSONObject zero = routes.getJSONObject(0);
                JSONArray legs = zero.getJSONArray("legs");
                JSONObject zeroLeg = legs.getJSONObject(0);
                JSONObject cardistance = zeroLeg.getJSONObject("distance");

                distance = cardistance.getString("text");
                carDistance.setText(distance);

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Stopping the loop keeps the handler from reposting m_tracker and touching views after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopVerifyingTask();
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }

    /**
     * Buttons are told apart by identity. The moveLayout branch repeats the swipe handlers' math,
     * using the arrow's rotation as the current panel state.
     */
    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == shareBtn) {
            // currentPoint holds the IMEI that encodeAndShare sends, so sharing waits for the
            // first rendered position.
            if (currentPoint != null)
                encodeAndShare();
            else
                Toast.makeText(this, "Current location of the vehicle not found.", Toast.LENGTH_LONG).show();
        } else if (v == callBtn) {
            askForPhonePermission();
        } else if (v == moveLayout) {
            if (moveLayout.getRotation() == 0) {
                int height = dataLayout.getLayoutParams().height;

                dataLayout.animate().translationY(height);
                moveLayout.setRotation(180);
            } else {
                int height = hiddenContent.getHeight();
                int visibleHgt = (int) (5 * getResources().getDisplayMetrics().density);

                dataLayout.animate().translationY(height - visibleHgt);
                moveLayout.setRotation(0);
            }
        }
    }

    /**
     * Hands a two-point path, from and then to, to MarkerAnimationQ, which animates the marker
     * along it on mMap.
     */
    private void moveTo(Marker marker, LatLng from, LatLng to) {

        MarkerAnimationQ markerAnimation = new MarkerAnimationQ();
        ArrayList<LatLng> latArray = new ArrayList<LatLng>();
        latArray.add(from);
        latArray.add(to);
        markerAnimation.animateLine(latArray, mMap, marker, this);

    }

    /**
     * Empty callbacks required by the interfaces this activity registers on the client built in
     * checkGPSConnectivity.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Fetches the user's vehicles, keyed by the id stored under "Email" in the defaults, and
     * passes a successful response to saveVehicles. Uri.encode escapes the id so characters such
     * as @ survive in the query string.
     */
    private boolean fetchVehiclesAsyncTask() {
        boolean fetchVehicleSuccessfull = false;
        final String userId = Utils.getDefaults("Email", this);

        String URL = UrlConstants.BASE_URL + "fetchVehicles?userId=" + Uri.encode(userId);
        System.out.println(URL);

        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        if (result != null) {
                            System.out.println("Result: " + result);
                            saveVehicles(result);
                        }
                    }
                });
        return fetchVehicleSuccessfull;
    }

    /**
     * Parses the vehicle list and inserts each one into the database as soon as it is parsed, so
     * if a bad entry throws, the earlier ones stay stored and the partial list is still used. With
     * at least one vehicle it fills the spinner, selects the first and starts polling.
     */
    private void saveVehicles(JsonObject result) {
        ArrayList<VehicleModel> vehiclesArray = new ArrayList<>();

        dbhelper.createVehiclesTable();
        try {
            JSONObject jObj = new JSONObject(result.toString());
            JSONArray vehiclesObject = jObj.getJSONArray("vehicleDetails");
            for (int i = 0; i < vehiclesObject.length(); i++) {
                JSONObject vehicle = vehiclesObject.getJSONObject(i);
                VehicleModel myVehicle = new VehicleModel();

                myVehicle.setVehicleId(vehicle.getString("vehicleId"));
                myVehicle.setVehicleName(vehicle.getString("vehicleName"));
                myVehicle.setVehicleType(vehicle.getString("vehicleType"));
                myVehicle.setVehicleMake(vehicle.getString("vehicleMake"));
                myVehicle.setVehicleModel(vehicle.getString("vehicleModel"));
                myVehicle.setVehicleColor(vehicle.getString("vehicleColor"));
                myVehicle.setRegNo(vehicle.getString("regNo"));
                myVehicle.setDeviceType(vehicle.getString("deviceType"));
                myVehicle.setYearOfManufacture(vehicle.getString("manufactureYear"));
                myVehicle.setInsurenceProvider(vehicle.getString("insurenceProvider"));
                myVehicle.setInsurenceUpto(vehicle.getString("insurenceUpTo"));
                // The key contains a space and must match the server's field name exactly.
                myVehicle.setIMEINumber(vehicle.getString("IMEI Number"));
                myVehicle.setSimNumber(vehicle.getString("simNumber"));
                myVehicle.setSerialNumber(vehicle.getString("serialNumber"));

                vehiclesArray.add(myVehicle);
                dbhelper.insertVehicleData(myVehicle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (vehiclesArray.size() > 0) {
            vehicles = vehiclesArray;
            vehicleAdapter = new LiveMapVehiclesAdapter(this, R.layout.vehicle_spinner_rows, vehicles, getResources());
            carNames.setAdapter(vehicleAdapter);
            currentVehicle = vehiclesArray.get(0);
            IMEINumber = vehiclesArray.get(0).getIMEINumber();
            startVerifyingTask();
        }
    }

    /**
     * Public entry for switching vehicles by IMEI; it restarts the loop the same way the spinner
     * does, so only one chain runs.
     */
    public void changeVehicle(String imeiNumber) {
        IMEINumber = imeiNumber;
        stopVerifyingTask();
        startVerifyingTask();
    }


    /*
   * Requests the location permission, then checks that GPS is enabled
   */
    private void askForGPSPermission() {
        // Below API 23 permissions are granted at install time, so the connectivity check runs
        // straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Location access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Location access");
                    // The request is made on dismiss, so any way of closing the rationale dialog,
                    // not only OK, leads to the system prompt.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Calls the activity's own requestPermissions, which exists only from
                            // API 23; the surrounding version check makes that safe to call, and
                            // TargetApi marks it.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                    , PERMISSION_REQUEST_GPS);
                        }
                    });
                    builder.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_GPS);
                }
            } else {
                checkGPSConnectivity();
            }
        } else {
            checkGPSConnectivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Routes each result by the request code that started it; codes this class didn't issue
        // fall through and are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkGPSConnectivity();
                } else {

                    // permission denied
                    Toast.makeText(LiveMapScreen.this, "No permission for Location", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            case PERMISSION_REQUEST_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {

                    // permission denied
                    Toast.makeText(LiveMapScreen.this, "No permission for Location", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Shares a plain-text link to the server's live-map page built from the id returned by
     * encodeAndShare, letting the user pick the receiving app.
     */
    private void shareTextUrl(String encryptedId) {
        if (currentPoint != null) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            // Clears the receiving app's activity from this task when the task is reset.
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            share.putExtra(Intent.EXTRA_SUBJECT, "My Location");
            share.putExtra(Intent.EXTRA_TEXT, UrlConstants.SERVER_URL1 + "trips/drawLiveMap/?id=" + encryptedId);

            startActivity(Intent.createChooser(share, "Share Location"));
        } else
            Toast.makeText(this, "Current location of the vehicle not found.", Toast.LENGTH_LONG).show();

    }


    /*
   * Requests the call permission, then calls the vehicle's SIM number
   */
    private void askForPhonePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Call Phone access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Call Phone access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}
                                    , PERMISSION_REQUEST_PHONE);
                        }
                    });
                    builder.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            PERMISSION_REQUEST_PHONE);
                }
            } else {
                callPhone();
            }
        } else {
            callPhone();
        }
    }

    /**
     * Dials the current vehicle's SIM number with all whitespace removed, so "12 34 56" becomes
     * tel:123456. ACTION_CALL places the call directly and needs CALL_PHONE, so a
     * SecurityException is caught; with no current vehicle nothing happens.
     */
    public void callPhone() {
        if (currentVehicle != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + currentVehicle.getSimNumber().replaceAll("\\s+", "")));
                startActivity(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the shop list with the same caching and no-data handling as the live-map request,
     * then places the shops on the map through setShopsData.
     */
    private void getCeatShops() {
        String URL = UrlConstants.BASE_URL + "shops/";
        System.out.println(URL);

        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        if (result != null) {
                            System.out.println("Result: " + result);
                            noDataLayout.setVisibility(View.GONE);
                            String responseString = result.toString();
                            String sub = responseString.trim();
                            if (sub.length() > 10) {
                                CacheHelper.save(URL, responseString, LiveMapScreen.this);
                                setShopsData(responseString);
                            } else {
                                noDataLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Parses every shop before adding any marker, so one bad entry throws and leaves the map with
     * none of them.
     */
    private void setShopsData(String result) {
        ArrayList<ShopsModel> shops = new ArrayList<ShopsModel>();
        try {
            JSONObject resultObject = new JSONObject(result);
            JSONArray shopsArray = resultObject.getJSONArray("shops");
            for (int j = 0; j < shopsArray.length(); j++) {
                JSONObject shop = shopsArray.getJSONObject(j);

                ShopsModel shopsModel = new ShopsModel();

                shopsModel.setId(shop.getString("id"));
                shopsModel.setName(shop.getString("name"));
                shopsModel.setAddress(shop.getString("address"));
                // x_location is stored as the latitude and y_location as the longitude.
                shopsModel.setLatitude(shop.getString("x_location"));
                shopsModel.setLongitude(shop.getString("y_location"));
                shops.add(shopsModel);
            }
            addShopsOnMap(shops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addShopsOnMap(ArrayList<ShopsModel> shops) {
        for (int i = 0; i < shops.size(); i++) {
            ShopsModel shop = shops.get(i);
            // new Double throws on non-numeric text; that ends the loop early and is caught in
            // setShopsData, so shops already added stay on the map.
            LatLng currentLocation = new LatLng(new Double(shop.getLatitude()), new Double(shop.getLongitude()));
            String locationLabel = shop.getName();
            String locationAddress = shop.getAddress();

            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(currentLocation);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);

            Marker currentLocationMarker = mMap.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .title(locationLabel)
                    .snippet(locationAddress)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_ceat)));
        }
    }

    /**
     * Asks the server to turn the current point's IMEI into an id string, then shares a link built
     * from it through shareTextUrl.
     */
    private void encodeAndShare() {
        String imeiNumber = currentPoint.getImei();
        String URL = UrlConstants.SERVER_URL1 + "trips/ecryptString/?id=IMEINumber=" + imeiNumber;
        System.out.println(URL);
        // Only spaces are escaped; other characters in the IMEI go into the URL as they are.
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);

        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // Runs first in every outcome, before the result is inspected.
                        Utils.hideLoader();

                        if (result != null) {
                            try {
                                JSONObject jObj = new JSONObject(result.toString());
                                String status = jObj.getString("status");

                                // A status of "Error", in any letter case, shows the server's
                                // message; any other status is taken as success and its txt field
                                // is shared.
                                if (status.equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", jObj.getString("message"), LiveMapScreen.this);
                                } else {
                                    String shareText = jObj.getString("txt");
                                    shareTextUrl(shareText);
                                }

                            } catch (Exception e) {
                                // Bad JSON or a missing status, message or txt key ends here and
                                // shows the generic API error instead.
                                e.printStackTrace();
                                Utils.showDialogOk("", LiveMapScreen.this.getString(R.string.api_error_msg), LiveMapScreen.this);
                            }
                        } else {
                            String message = LiveMapScreen.this.getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, LiveMapScreen.this);
                        }
                    }
                });

    }
}
