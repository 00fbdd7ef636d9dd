/*
 * Android screen that shows one recorded trip on a Google map. It takes a TripModel passed in
 * under "Trip", fills the summary views and requests the map. When the map is ready it loads the
 * trip's details from the cache or the server, then draws start and finish markers, the route,
 * alert markers and red over-speed segments, and fills the counters. The share button asks the
 * server for a string to append to a route link, then opens the system share chooser. A bottom
 * data panel slides with swipes or the handle icon, and the icon's rotation records which position
 * the panel is in.
 */
package in.nortatec.safedriveapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.listeners.OnSwipeTouchListener;
import in.nortatec.safedriveapp.models.Point;
import in.nortatec.safedriveapp.models.TripAlertModel;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.Utilities;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripDetailsScreen extends FragmentActivity implements OnMapReadyCallback,
        View.OnClickListener{

    /**
     * Assigned only in onMapReady; setMapCenter and drawRoute dereference it, and they run only
     * from getTrips, which is reached only after the map is ready.
     */
    private GoogleMap mMap;
    private TextView tripDate,distance,duration,avgSpeed,idleTime,
            stoppedTime,drivingScore,overSpeedCountView,fastTurnCountView,gutterShockCountView,
            harshBreakCountView,highAccelerationCountView,vehicleName;
    private ImageView backBtn;
    private ImageView moveLayout;
    /**
     * Comes from the launching Intent and supplies the request ids and the start and end
     * coordinates; fetchTripDetailsAsyncTask may rewrite its start id.
     */
    private TripModel currentTrip;
    /**
     * Reset to zero at the start of each drawRoute call and increased once per matching alert, so
     * they count alerts, not points.
     */
    private int overSpeedCount,fastTurnCount,gutterShockCount,harshBreakCount,highAccelerationCount,idleTimecount;
    private ImageButton shareBtn;
    private LinearLayout dataLayout, hiddenLayout;
    public Utilities mUtilities;
    /**
     * Replaced by a new dialog on every showLoader call; hideLoader acts only on the latest one.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_details_screen);
        // Everything below dereferences currentTrip, so the Intent must carry a serializable
        // TripModel under the "Trip" key or onCreate throws.
        currentTrip = (TripModel) getIntent().getSerializableExtra("Trip");
        backBtn = (ImageView)findViewById(R.id.backButton);
        vehicleName = (TextView) findViewById(R.id.vehicleName);
        tripDate = (TextView) findViewById(R.id.trip_date);
        distance = (TextView) findViewById(R.id.trip_distance);
        duration = (TextView) findViewById(R.id.trip_time);
        avgSpeed = (TextView) findViewById(R.id.avg_speed);
        idleTime = (TextView) findViewById(R.id.idle_time);
        stoppedTime = (TextView) findViewById(R.id.stopped_time);
        drivingScore = (TextView) findViewById(R.id.driving_score);
        shareBtn = (ImageButton) findViewById(R.id.share_trip);
        overSpeedCountView = (TextView) findViewById(R.id.over_speed_count);
        fastTurnCountView = (TextView) findViewById(R.id.fast_turn_count);
        gutterShockCountView = (TextView) findViewById(R.id.gutter_shock_count);
        harshBreakCountView = (TextView) findViewById(R.id.harsh_break_count);
        highAccelerationCountView = (TextView) findViewById(R.id.high_accel_count);
        dataLayout = (LinearLayout) findViewById(R.id.data_layout);
        hiddenLayout = (LinearLayout) findViewById(R.id.hidden_content);
        moveLayout = (ImageView) findViewById(R.id.move_layout);
        moveLayout.setOnClickListener(this);
        String tripDateTime = currentTrip.getTripStartDateTime();
        // The start time is parsed with the first pattern and re-rendered as a short month name,
        // day and year; if parsing fails the stack trace is printed and the date view gets the
        // empty string.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        DateFormat df2 = new SimpleDateFormat("MMM dd yyyy");
        String newDateString = "";
        try {
            Date startDate = df.parse(tripDateTime);
            newDateString = df2.format(startDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        vehicleName.setText(currentTrip.getVehicleName());
        tripDate.setText(newDateString);
        distance.setText(currentTrip.getTotalDistance() + " Km");
        // Trip time is whole minutes and must parse as an int or onCreate throws. For example, 135
        // gives hours 2 and minutes 15, so "2 Hrs 15 Mins"; 60 gives "1 Hrs "; 45 gives "45 Mins".
        // With 0 no branch matches and the view keeps its layout text.
        int totalMinutes = Integer.parseInt(currentTrip.getTripTime());
        int minutes = totalMinutes % 60;
        int hours = totalMinutes /60;
        if(minutes >0 && hours > 0) {
            duration.setText(hours + " Hrs " + minutes + " Mins");
        } else if(minutes > 0 && hours == 0) {
            duration.setText(minutes + " Mins");
        } else if (minutes == 0 && hours >0) {
            duration.setText(+ hours + " Hrs ");
        }
        float tripDistance = Float.parseFloat(currentTrip.getTotalDistance());
        float tripTime = Float.parseFloat(currentTrip.getTripTime())/60;
        avgSpeed.setText(currentTrip.getAverageSpeed() + "Kmph");
        backBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        // getMapAsync calls onMapReady later, and the trip fetch starts only there, because
        // drawing needs a ready map.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Waits one second so hiddenLayout has been measured, then pushes the panel down by that
        // height, leaving the handle rotation at 0 for this position.
        dataLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = hiddenLayout.getHeight();
                dataLayout.animate().translationY(height);
            }
        }, 1000);

        // Only the vertical swipes do anything; they apply the same two offsets as the handle
        // click, so the rotation value stays consistent with the panel's position.
        dataLayout.setOnTouchListener(new OnSwipeTouchListener(TripDetailsScreen.this) {
            public void onSwipeTop() {
                // Uses the panel's declared layout height rather than a measured height, and sets
                // rotation 180 so onClick knows to move it back next.
                int height = dataLayout.getLayoutParams().height;
                dataLayout.animate().translationY(height);
                moveLayout.setRotation(180);
            }
            public void onSwipeRight() {
            }
            public void onSwipeLeft() {
            }
            public void onSwipeBottom() {
                // Posted to the panel's queue so hiddenLayout's height is read after any pending
                // layout pass.
                dataLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        int height = hiddenLayout.getHeight();
                        dataLayout.animate().translationY(height);
                    }
                });

                moveLayout.setRotation(0);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            // Throws SecurityException when location permission is missing; catching it lets the
            // trip fetch below still run without the my-location layer.
            mMap.setMyLocationEnabled(true);
        } catch(SecurityException e) {
            e.printStackTrace();
        }
        // Called here rather than in onCreate because parsing the response immediately adds
        // markers and polylines to mMap.
        fetchTripDetailsAsyncTask();
    }

    private boolean fetchTripDetailsAsyncTask() {
        boolean fetchTripDetailsSuccessfull = false;
        // A start id of "0" is replaced by "1" on the shared trip object, so the share request
        // later also sends "1".
        if(currentTrip.getStartId().equalsIgnoreCase("0")){
            currentTrip.setStartId("1");
        }
        // The full request URL also serves as the cache key, so any change in a trip field
        // produces a separate cache entry.
        String URL =  UrlConstants.BASE_URL +  "fetchTripDetailsV3?rakshaId=" + currentTrip.getRakshaId() + "&startId=" + currentTrip.getStartId() +
                "&endId=" + currentTrip.getEndId() + "&zoomLevel=1&vehicleId=" + currentTrip.getVehicleId() + "&tripStatus=" + currentTrip.getTripStatus();
        // A cached body longer than 10 characters is treated as usable and parsed without a
        // network call; anything shorter or missing falls through to a request.
        if(CacheHelper.retrieve(URL, TripDetailsScreen.this)!= null && CacheHelper.retrieve(URL, TripDetailsScreen.this).length() > 10) {
            getTrips(CacheHelper.retrieve(URL, TripDetailsScreen.this));
        } else {
            System.out.println(URL);
            showLoader(TripDetailsScreen.this, "");
            // Ion runs the request asynchronously, so this method returns before the callback runs
            // and the map is drawn from inside the callback.
            Ion.with(TripDetailsScreen.this)
                    .load(URL)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted (Exception exception, JsonObject result){
                            hideLoader();
                            // A null result means the request or JSON conversion failed; in debug
                            // builds the exception's cause is appended to the message shown.
                            if (result == null) {
                                String message = getString(R.string.api_error_msg);
                                if (UrlConstants.isDebug) {
                                    message = message + exception.getCause();
                                }
                                Utils.showDialogOk("", message, TripDetailsScreen.this);
                            } else {
                                System.out.println("Result: " + result);
                                // The raw JSON text is cached under the request URL, so reopening
                                // the same trip is served by the branch above.
                                CacheHelper.save(URL, result.toString(), TripDetailsScreen.this);
                                getTrips(result.toString());
                            }
                        }
                    });
        }
        return fetchTripDetailsSuccessfull;
    }

    /**
     * Reads the "tripDetails" object and its "points" array, where each point has string latitude
     * and longitude and an "alerts" array of objects with "alerttype". Any missing key raises
     * JSONException, which shows the error dialog before any drawing, because the drawing calls
     * sit after the parsing inside the try.
     */
    private TripModel getTrips(String response) {
        TripModel tripModel = new TripModel();

        try {
            JSONObject tripsJSON = new JSONObject(response);
            JSONObject tripObjectJSON = tripsJSON.getJSONObject("tripDetails");
            tripModel.setTripStartDateTime(tripObjectJSON.getString("tripStartDateTime"));
            tripModel.setTripStartAddress(tripObjectJSON.getString("tripStartAddress"));
            tripModel.setTripEndAddress(tripObjectJSON.getString("tripEndAddress"));
            tripModel.setAverageSpeed(tripObjectJSON.getString("averageSpeed"));
            tripModel.setRakshaId(tripObjectJSON.getString("rakshaId"));
            tripModel.setTotalDistance(tripObjectJSON.getString("totalDistance"));
            tripModel.setTripEndDateTime(tripObjectJSON.getString("tripEndDateTime"));
            tripModel.setVehicleId(tripObjectJSON.getString("vehicleId"));
            tripModel.setVehicleName(tripObjectJSON.getString("vehicleName"));
            tripModel.setTripTime(tripObjectJSON.getString("tripTime"));
            tripModel.setEngineIdleTime(tripObjectJSON.getString("engineIdleTime"));
            tripModel.setDriverScore(tripObjectJSON.getString("driver_performance"));
            tripModel.setStoppedTime(tripObjectJSON.getString("stoppedTime"));
            JSONArray pointsArray = tripObjectJSON.getJSONArray("points");
            ArrayList<Point> pointList = new ArrayList<>();
            for(int j=0;j<pointsArray.length();j++) {
                JSONObject point = pointsArray.getJSONObject(j);
                // Coordinates arrive as strings and go through Double.parseDouble, so a
                // non-numeric value throws NumberFormatException, which this method does not
                // catch.
                Point pointObject = new Point(Double.parseDouble(point.getString("latitude")),Double.parseDouble(point.getString("longitude")));
                JSONArray alertArray = point.getJSONArray("alerts");
                ArrayList<TripAlertModel> alertList = new ArrayList<>();
                for(int k=0;k<alertArray.length();k++) {
                    JSONObject alert = alertArray.getJSONObject(k);
                    TripAlertModel alertModel = new TripAlertModel();
                    alertModel.setAlertName(alert.getString("alerttype"));
                    alertList.add(alertModel);
                }
                pointObject.setAlerts(alertList);
                pointList.add(pointObject);
            }
            tripModel.setPoints(pointList);
            // The markers come from the Intent's trip and its coordinates, while the route and
            // counters come from the parsed model; setTripDetails then replaces the distance set
            // in onCreate with the server value.
            setMapCenter();
            drawRoute(tripModel);
            setTripDetails(tripModel);

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialogOk("", getString(R.string.api_error_msg), TripDetailsScreen.this);
        }
        return tripModel;
    }

    private void setTripDetails(TripModel tripModel) {
        distance.setText(tripModel.getTotalDistance().trim() + " Km");
        idleTime.setText(tripModel.getEngineIdleTime().trim() + " Mins");
        // Stopped time is whole minutes. For example, 125 gives "2 Hrs 5 Mins", 120 gives "2 Hrs "
        // and 0 gives "0 Mins"; a non-integer value throws.
        int stoppedTimeMins = Integer.parseInt(tripModel.getStoppedTime().trim());
        int stoppedMins = stoppedTimeMins % 60;
        int stoppedHrs = stoppedTimeMins /60;
        if(stoppedHrs >0 && stoppedMins > 0) {
            stoppedTime.setText(stoppedHrs + " Hrs " + stoppedMins + " Mins");
        } else if(stoppedHrs > 0 && stoppedMins == 0) {
            stoppedTime.setText(stoppedHrs + " Hrs ");
        } else {
            stoppedTime.setText(stoppedMins + " Mins");
        }
        drivingScore.setText(tripModel.getDriverScore());

    }

    /**
     * Markers use currentTrip's start and end fields rather than the first and last route points,
     * so those strings must parse as doubles.
     */
    private void setMapCenter() {
        Point startPoint = new Point(Double.parseDouble(currentTrip.getStartLatitude()),
                Double.parseDouble(currentTrip.getStartLongitude()));
        LatLng startLocation = new LatLng(startPoint.latitude, startPoint.longitude);
        String startlocationLabel = "Start";
        String startlocationAddress = currentTrip.getTripStartAddress();
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(startLocation);
        // The camera jumps to the start position first, then animates to zoom level 15 around it.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
        mMap.addMarker(new MarkerOptions().position(startLocation)
                .title(startlocationLabel).snippet(startlocationAddress).icon(BitmapDescriptorFactory.
                        fromResource(R.drawable.pin_start)));
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);
        Point endPoint = new Point(Double.parseDouble(currentTrip.getEndLatitude()),
                Double.parseDouble(currentTrip.getEndLongitude()));
        LatLng endLocation = new LatLng(endPoint.latitude, endPoint.longitude);
        String endlocationLabel = "Finish";
        String endlocationAddress = currentTrip.getTripEndAddress();
        mMap.addMarker(new MarkerOptions().position(endLocation)
                .title(endlocationLabel).snippet(endlocationAddress).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_end)));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v == backBtn) {
            finish();
        } else if(v == shareBtn) {
            encodeAndShare();
        } else if(v == moveLayout) {
            if(moveLayout.getRotation() == 0) {
                int height = dataLayout.getLayoutParams().height;
                dataLayout.animate().translationY(height);
                moveLayout.setRotation(180);
            } else {
                int height = hiddenLayout.getHeight();
                dataLayout.animate().translationY(height);
                moveLayout.setRotation(0);
            }
        }
    }

    /**
     * Each alert name is compared without regard to case; a recognized name adds one marker at its
     * point and raises one counter, and unrecognized names add no marker. For example, a point at
     * index 3 with alerts "Harsh Break" and "Over Speed" gets a blue marker, adds one to
     * harshBreakCount and overSpeedCount, and draws a red segment from point 2 to point 3.
     */
    private void drawRoute(TripModel tripModel) {
        ArrayList<Point> pointArray = tripModel.getPoints();
        ArrayList<LatLng> points = new ArrayList<>();
        PolylineOptions polyLineOptions = new PolylineOptions();
        overSpeedCount = 0; fastTurnCount = 0; gutterShockCount = 0;
        harshBreakCount =0; highAccelerationCount = 0; idleTimecount = 0;
        for(int i = 0; i < pointArray.size(); i ++) {
            Point point = pointArray.get(i);
            double lat = point.latitude;
            double lng = point.longitude;
            LatLng position = new LatLng(lat, lng);
            ArrayList<TripAlertModel> tripAlerts = point.getAlerts();
            for(int j=0;j<tripAlerts.size();j++) {
                String alertName = tripAlerts.get(j).getAlertName();
                String markerName = "";
                int resourceId = 0;
                // Both "Fast Right" and "Fast Left" feed the single fastTurnCount and use the same
                // marker image.
                if(alertName.equalsIgnoreCase("Gutter Shock")) {
                    markerName = "Potholes";
                    resourceId = R.drawable.violet_marker;
                    gutterShockCount++;
                } else if(alertName.equalsIgnoreCase("Harsh Break")) {
                    markerName = "Harsh Brake";
                    resourceId = R.drawable.blue_marker;
                    harshBreakCount++;
                } else if(alertName.equalsIgnoreCase("Fast Accel")) {
                    markerName= "High Accel";
                    resourceId = R.drawable.yellow_marker;
                    highAccelerationCount++;
                } else if(alertName.equalsIgnoreCase("Idle")) {
                    markerName = "Idle";
                    resourceId = R.drawable.brown_marker;
                    idleTimecount++;
                } else if (alertName.equalsIgnoreCase("Fast Right") || alertName.equalsIgnoreCase("Fast Left")) {
                    markerName = "Wobbles";
                    resourceId = R.drawable.pink_marker;
                    fastTurnCount++;
                }

                // A resource id of 0 means no branch above matched, which covers "Over Speed", so
                // those alerts get a red segment instead of a marker.
                if(resourceId != 0) {
                    mMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f).title(markerName).
                            icon(BitmapDescriptorFactory.fromResource(resourceId)));
                }
                // The index check skips point 0, since the segment needs a previous point; an
                // over-speed alert on the first point is not counted either.
                if(i > 0 && alertName.equalsIgnoreCase("Over Speed")) {
                    overSpeedCount++;
                    ArrayList<LatLng> speedpoints = new ArrayList<>();
                    LatLng prevposition = new LatLng(pointArray.get(i-1).latitude, pointArray.get(i-1).longitude);
                    speedpoints.add(prevposition);
                    speedpoints.add(position);
                    PolylineOptions speedpolyLineOptions = new PolylineOptions();
                    speedpolyLineOptions.addAll(speedpoints);
                    speedpolyLineOptions.width(15);
                    // The high z-index keeps each red over-speed segment drawn above the green
                    // route line, even though the green line is added afterwards.
                    speedpolyLineOptions.zIndex(100);
                    speedpolyLineOptions.color(getResources().getColor(R.color.colorRed));
                    mMap.addPolyline(speedpolyLineOptions);
                }
            }
            points.add(position);
        }
        // The green line joins every parsed point in the order received, whether or not it had
        // alerts.
        polyLineOptions.addAll(points);
        polyLineOptions.width(10);
        polyLineOptions.color(getResources().getColor(R.color.colorGreen));
        mMap.addPolyline(polyLineOptions);
        overSpeedCountView.setText(overSpeedCount + "");
        fastTurnCountView.setText(fastTurnCount + "");
        gutterShockCountView.setText(gutterShockCount + "");
        harshBreakCountView.setText(harshBreakCount + "");
        highAccelerationCountView.setText(highAccelerationCount + "");
    }

    /**
     * The text from the server is appended to the drawMap link as its id, and the chooser lets the
     * user pick the receiving app.
     */
    private void shareTextUrl(String text) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "My Route");
        share.putExtra(Intent.EXTRA_TEXT, UrlConstants.SERVER_URL1 + "trips/drawMap/?id=" + text);

        startActivity(Intent.createChooser(share, "Share Trip Route"));
    }

    /**
     * The trip ids are packed into one id parameter separated by "=" signs. Only spaces are
     * escaped, as %20, before the request; any other special character is sent unchanged.
     */
    private void encodeAndShare() {
        String URL = UrlConstants.SERVER_URL1 + "trips/ecryptString/?id=rakshaId=" + currentTrip.getRakshaId() + "=startId=" + currentTrip.getStartId()
                + "=endId=" + currentTrip.getEndId() + "=vehicleId=" + currentTrip.getVehicleId();
        System.out.println(URL);
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);
        // As with the detail fetch, the callback runs later, and sharing starts only from inside
        // it.
        Ion.with(TripDetailsScreen.this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        Utils.hideLoader();
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // The server reports failure through a "status" of "Error" with a
                                // "message"; any other status is taken as success with the string
                                // to share in "txt".
                                if(response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), TripDetailsScreen.this);
                                } else {
                                    String shareText = response.getString("txt");
                                    shareTextUrl(shareText);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showDialogOk("", getString(R.string.api_error_msg), TripDetailsScreen.this);
                            }
                        } else {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, TripDetailsScreen.this);
                        }
                    }
                });
    }

    /**
     * Shows the dialog before replacing its content with the custom progress layout and a
     * transparent background. It is cancelable, so the user can dismiss it while the request keeps
     * running.
     */
    public void showLoader(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void hideLoader() {
        // The null check covers calls made before showLoader has ever run; hide keeps the dialog
        // object, and a later showLoader replaces it.
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }
}
