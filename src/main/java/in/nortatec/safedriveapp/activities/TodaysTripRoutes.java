/*
 * Shows today's trip routes for one of the user's vehicles on a map. Once the map is ready,
 * vehicles are read from the local database into a spinner and the first vehicle's trips are
 * requested. Choosing another vehicle requests again for that vehicle's IMEI. Each response is
 * parsed into trips, every trip with points gets start and finish markers, and all trips are drawn
 * as coloured polylines. The map, vehicle list and current IMEI are shared fields, so trip
 * requests rely on onMapReady having set mMap and vehicles first.
 */
package in.nortatec.safedriveapp.activities;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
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
import in.nortatec.safedriveapp.adapters.TodayTripsVehicleListAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.models.Point;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodaysTripRoutes extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener{

    private GoogleMap mMap;
    private ImageView backBtn;
    private DatabaseHelper dbhelper;
    private ArrayList<VehicleModel> vehicles;
    private TodayTripsVehicleListAdapter vehicleAdapter;
    private Spinner carNames;
    /**
     * IMEI sent with each trip request; set from the first vehicle or the spinner selection just
     * before each fetch.
     */
    private String IMEINumber = "";
    private TextView distance;
    private TextView duration;
    private TextView avgSpeed;
    private TextView tripDate;
    private TextView vehicleName;
    /**
     * Fixed camera target shown before any trip is loaded.
     */
    private LatLng indiaCenter = new LatLng(23.553123221205027 , 79.52815644999998);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todays_trip_routes);

        dbhelper = new DatabaseHelper(this);
        backBtn = (ImageView) findViewById(R.id.backButton);
        carNames = (Spinner) findViewById(R.id.car_names);
        vehicleName = (TextView) findViewById(R.id.vehicleName);

        backBtn.setOnClickListener(this);
        // vehicles is assigned only in onMapReady, which is also where the spinner gets its
        // adapter, so a selection cannot arrive before the list exists. The position indexes
        // vehicles directly because the adapter is built from that same list.
        carNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(vehicles.size() > 0){
                    IMEINumber = vehicles.get(position).getIMEINumber();
                    fetchTripDetailsAsyncTask();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The map loads asynchronously; everything that needs mMap continues in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Zoom 4 gives a country-wide view around indiaCenter. setMyLocationEnabled throws
        // SecurityException without location permission; catching it lets the vehicle loading
        // below still run.
        try {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(indiaCenter);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(4);

            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if(dbhelper != null){
            dbhelper.createVehiclesTable();
            vehicles = dbhelper.getVehicleData();
            // With no stored vehicles nothing is requested and the map stays on the overview.
            if(vehicles.size() > 0){
                Resources res = getResources();
                vehicleAdapter = new TodayTripsVehicleListAdapter(this, R.layout.vehicle_spinner_rows, vehicles, res);
                carNames.setAdapter(vehicleAdapter);
                VehicleModel vehicle = vehicles.get(0);
                IMEINumber = vehicle.getIMEINumber();
                fetchTripDetailsAsyncTask();
            }
        }
    }

    /**
     * Requests the routes for the stored Email and the current IMEINumber on the device's current
     * local date, formatted as zero-padded year-month-day. The callback does all the work.
     */
    private boolean fetchTripDetailsAsyncTask() {
        boolean fetchTripsSuccessfull = false;
        String userId = Utils.getDefaults("Email", TodaysTripRoutes.this);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        String todayString = dateFormat.format(today);
        String URL = UrlConstants.BASE_URL + "getDaysTripRoutes?userId="+Uri.encode(userId)+"&date="+todayString+"&IMEINumber="+IMEINumber;
        System.out.println(URL);
        Ion.getDefault(this).cancelAll(this); // the routes of a vehicle picked before are no longer wanted
        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // getTrips clears the map and redraws it from this response.
                        if (result != null) {
                            System.out.println("Result: " + result);
                            getTrips(result.toString());
                        } else if (!(exception instanceof CancellationException)) { // not a request given up for a newer one
                            // On a real failure the map is cleared so that routes of the earlier
                            // vehicle are not left beside the error.
                            mMap.clear();
                            Utils.showDialogOk("", getString(R.string.api_error_msg), TodaysTripRoutes.this);
                        }
                    }
                });
        return fetchTripsSuccessfull;
    }

    /**
     * Parses the response into TripModel objects and redraws the map, clearing it only once the
     * trips array is found. Latitude and longitude arrive as strings and are parsed to doubles. If
     * a JSONException hits a later trip, the trips already parsed are still drawn. Each trip with
     * points moves the camera to its own start, so with three trips the view ends on the third
     * trip's start at zoom 15.
     */
    private ArrayList<TripModel> getTrips(String response){
        ArrayList<TripModel> trips = new ArrayList<>();
        try{
            JSONObject jObjectResponse = new JSONObject(response);
            JSONArray tripsArray = jObjectResponse.getJSONArray("trips");
            mMap.clear();
            for( int i = 0; i < tripsArray.length(); i++){
                JSONObject tripObjectJSON = tripsArray.getJSONObject(i);
                TripModel tripModel = new TripModel();
                tripModel.setTripStartAddress(tripObjectJSON.getString("tripStartAddress"));
                tripModel.setTripEndAddress(tripObjectJSON.getString("tripEndAddress"));
                JSONArray pointsArray = tripObjectJSON.getJSONArray("points");
                ArrayList<Point> pointList = new ArrayList<>();
                for( int j = 0; j < pointsArray.length(); j++) {
                    JSONObject point = pointsArray.getJSONObject(j);
                    Point pointObject = new Point(Double.parseDouble(point.getString("latitude")), Double.parseDouble(point.getString("longitude")));
                    pointList.add(pointObject);
                }
                tripModel.setPoints(pointList);
                trips.add(tripModel);
                // mark start and finish, centre the camera on the start (a trip without points has neither)
                if (!pointList.isEmpty()) setMapCenter(tripModel);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        drawRoute(trips);
        return trips;
    }

    /**
     * Needs at least one point. Places a Start marker on the first point and a Finish marker on
     * the last, each with the trip's address as snippet; a one-point trip gets both markers on the
     * same spot.
     */
    private void setMapCenter(TripModel trip){
        Point startPoint = trip.getPoints().get(0);
        LatLng startLocation = new LatLng(startPoint.latitude , startPoint.longitude);
        String startlocationLabel = "Start";
        String startlocationAddress = trip.getTripStartAddress();

        CameraUpdate center =
                CameraUpdateFactory.newLatLng(startLocation);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

        mMap.addMarker(new MarkerOptions().position(startLocation).title(startlocationLabel).snippet(startlocationAddress).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start)));

        // The camera jumps to the start and then animates the zoom to 15.
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);

        Point endPoint = trip.getPoints().get(trip.getPoints().size() - 1);
        LatLng endLocation = new LatLng(endPoint.latitude , endPoint.longitude);
        String endlocationLabel = "Finish";
        String endlocationAddress = trip.getTripEndAddress();
        mMap.addMarker(new MarkerOptions().position(endLocation).title(endlocationLabel).snippet(endlocationAddress).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_end)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any other view is ignored.
        if(v == backBtn){
            finish();
        }

    }

    /**
     * Draws one 8-pixel polyline per trip, coloured from the routeColors resource by trip index.
     * Indexes past the end of that array reuse the first colour: with 3 colours and 5 trips, trips
     * 0 to 2 get colours 0 to 2 and trips 3 and 4 get colour 0.
     */
    private void drawRoute(ArrayList<TripModel> tripArray){
        TypedArray routeColors = getResources().obtainTypedArray(R.array.routeColors);
        int[] colors = new int[routeColors.length()];
        for (int i = 0; i < tripArray.size(); i++) {
            ArrayList<Point> pointArray = tripArray.get(i).getPoints();
            ArrayList<LatLng> points = new ArrayList<>();
            PolylineOptions polyLineOptions = new PolylineOptions();

            for (int j = 0; j < pointArray.size(); j++) {
                Point point = pointArray.get(j);
                double lat = point.latitude;
                double lng = point.longitude;
                LatLng position = new LatLng(lat, lng);
                points.add(position);
            }
            polyLineOptions.addAll(points);
            polyLineOptions.width(8);
            if(i < routeColors.length()){
                // getColor falls back to 0, a fully transparent colour, if the entry is not a
                // colour.
                polyLineOptions.color(routeColors.getColor(i, 0));
            }else{
                polyLineOptions.color(routeColors.getColor(0, 0));
            }
            mMap.addPolyline(polyLineOptions);
        }
        // The TypedArray must be recycled once read so the resource system can reuse it.
        routeColors.recycle();
    }
}
