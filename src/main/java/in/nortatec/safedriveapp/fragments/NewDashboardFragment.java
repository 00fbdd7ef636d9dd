/*
 * Builds a dashboard for one tracked vehicle. It shows the vehicle's connection, signal and motion
 * status, its current address with a map snapshot, a one-month trip overview, driver performance
 * ratings and up to three saved place labels. onCreateView loads the signed-in user from the local
 * database and picks a vehicle: the user's default car, else the first stored vehicle, else a list
 * fetched from the server. It then starts two self-rescheduling Handler tasks that poll device
 * status and live position every m_interval milliseconds; onPause and onDestroy stop them and
 * onResume restarts them. Trip, performance and position replies are saved through CacheHelper and
 * redrawn from it when offline or before a fresh reply arrives. The host must be a HomeActivity
 * that implements OnFragmentInteractionListener.
 */
package in.nortatec.safedriveapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.AppController;
import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.activities.LiveMapScreen;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.activities.MyLocationsScreen;
import in.nortatec.safedriveapp.activities.TripsActivity;
import in.nortatec.safedriveapp.apis.RegisterApp;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.listeners.OnSwipeTouchListener;
import in.nortatec.safedriveapp.models.DriverPerformanceModel;
import in.nortatec.safedriveapp.models.LiveMapModel;
import in.nortatec.safedriveapp.models.MyLocationModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.ImageCacheHelper;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NewDashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewDashboardFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the app versionCode stored beside the GCM registration id;
     * getRegistrationId compares it with the installed versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Preference key read by getRegistrationId; an absent entry makes registerGCM start a new
     * registration.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    static int PERMISSION_REQUEST_GPS = 3;

    /**
     * Device identifier of the selected vehicle, appended to the status and live-position URLs. It
     * is set by setDeviceStatus or setVehiclesList before they start polling, and stays null when
     * no vehicle has been chosen.
     */
    String IMEINumber;
    /**
     * SIM number of the selected vehicle, dialled by callPhone; while it is null, a tap on the
     * call button does nothing.
     */
    String phoneNumber;
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed drops events that arrive after
     * the fragment leaves its host.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host cast in onCreate and used for its drawer, action bar, preferences and as the database
     * context.
     */
    private HomeActivity homeActivity;

    RelativeLayout myTripsBtn;
    private ImageView navMenu;
    private ImageView messageBtn;

    /**
     * Each tracker reposts itself on its own Handler, so stopDeviceStatusTask can remove each
     * chain separately; both are created on the main thread, so the callbacks run on the UI thread
     * and may touch views.
     */
    private Handler m_handler;
    private Handler m_addressHandler;
    /**
     * Delay in milliseconds between polls for both trackers: 6000 means one status request and one
     * position request about every six seconds.
     */
    private int m_interval = 6000;

    private ImageView mapImage;
    private TextView carName;
    private TextView connectionStatus;
    private TextView signalStrength;
    private TextView movingStatus;
    private TextView addressText;

    private ProgressBar drivingScore;
    private ProgressBar suddenBreak;
    private ProgressBar harshTurns;
    private ProgressBar overSpeed;
    private ProgressBar gutterShock;

    private TextView drivingScoreCount;
    private TextView suddenBreakCount;
    private TextView harshTurnsCount;
    private TextView overSpeedCount;
    private TextView gutterShockCount;

    private ImageView connectedIcon;
    private ImageView signalStrengthIcon;
    private ImageView carIcon;
    private ScrollView scrollView;

    private LinearLayout statusLayout;
    private LinearLayout driverPerfomanceLayout;
    private RelativeLayout mapLayout;
    private RelativeLayout myTrips;
    private RelativeLayout myLocationLayout;

    private ImageView showLiveMap;
    private ImageView showMyVehicles;
    private ImageView showMyTrips;
    private ImageView showMyLocations;
    private ImageView showDriverPerformance;
    private ImageView callBtn;

    /*
    My Trips Card
     */
    private TextView tripsCount;
    private TextView tripsDistance;
    private TextView tripTimeHr;
    private TextView tripTimeMins;

    private TextView location1;
    private TextView location2;
    private TextView location3;
    /**
     * Row from the local user table keyed by the stored Email; its default car id decides which
     * vehicle is polled.
     */
    UserModal user;

    //GCM
    private static final String TAG = "GCMRelated";
    String regid;
    AtomicInteger msgId = new AtomicInteger();
    GoogleCloudMessaging gcm;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Helper created in onCreate and shared by the vehicle, place and user lookups below.
     */
    DatabaseHelper dbhelper;

    private LinearLayout mainLayout;
    /**
     * Request code used for both CALL_PHONE permission requests in askForPhonePermission.
     */
    private static int PERMISSION_REQUEST_PHONE = 2;
    private boolean isPrimary = false;

    /**
     * The framework recreates fragments through this no-argument constructor; arguments therefore
     * travel in the Bundle set by newInstance.
     */
    public NewDashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewDashboardFragment.
     */
    public static NewDashboardFragment newInstance(String param1, String param2) {
        NewDashboardFragment fragment = new NewDashboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Keeping the values in the arguments Bundle lets them survive recreation; onCreate reads
        // them back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor; mParam1 and
        // mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        m_handler = new Handler();
        m_addressHandler = new Handler();

        // Throws ClassCastException when the host is not a HomeActivity; onAttach has already
        // checked only the listener interface.
        homeActivity = (HomeActivity) getActivity();
        dbhelper = new DatabaseHelper(homeActivity);

        Utils.encrypt("");

        homeActivity.setDrawerEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout has its own menu and messages buttons, which take the place of the action bar
        // on this screen.
        homeActivity.getSupportActionBar().hide();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_dashboard, container, false);
        // myTripsBtn and myTrips below look up the same id, so they are one view; onClick matches
        // it through the myTrips reference.
        myTripsBtn = (RelativeLayout) view.findViewById(R.id.my_trips);
        navMenu = (ImageView) view.findViewById(R.id.menu_btn);
        messageBtn = (ImageView) view.findViewById(R.id.messages);
        carName = (TextView) view.findViewById(R.id.carname);
        movingStatus = (TextView) view.findViewById(R.id.movingStatus);

        mapImage = (ImageView) view.findViewById(R.id.map_image);
        callBtn = (ImageView) view.findViewById(R.id.call_btn);
        connectionStatus = (TextView) view.findViewById(R.id.car_connection_status);

        signalStrength = (TextView) view.findViewById(R.id.signal_strength);
        carIcon = (ImageView) view.findViewById(R.id.car_icon);
        connectedIcon = (ImageView) view.findViewById(R.id.connected_icon);
        signalStrengthIcon = (ImageView) view.findViewById(R.id.signal_strength_icon);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_content);

        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        addressText = (TextView) view.findViewById(R.id.address);

        // My Trips
        tripsCount = (TextView) view.findViewById(R.id.trips_count);
        tripsDistance = (TextView) view.findViewById(R.id.trips_distance);
        tripTimeHr = (TextView) view.findViewById(R.id.trips_time_hr);
        tripTimeMins = (TextView) view.findViewById(R.id.trips_time_mins);

        statusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
        driverPerfomanceLayout = (LinearLayout) view.findViewById(R.id.driver_performance_layout);
        mapLayout = (RelativeLayout) view.findViewById(R.id.map_layout);
        myTrips = (RelativeLayout) view.findViewById(R.id.my_trips);
        myLocationLayout = (RelativeLayout) view.findViewById(R.id.my_location_layout);

        showLiveMap = (ImageView) view.findViewById(R.id.show_live_map);
        showMyVehicles = (ImageView) view.findViewById(R.id.show_my_vehicles);
        showMyTrips = (ImageView) view.findViewById(R.id.show_trips);
        showMyLocations = (ImageView) view.findViewById(R.id.show_my_locations);
        showDriverPerformance = (ImageView) view.findViewById(R.id.show_driver_performance);
        location1 = (TextView) view.findViewById(R.id.location1);
        location2 = (TextView) view.findViewById(R.id.location2);
        location3 = (TextView) view.findViewById(R.id.location3);

        drivingScore = (ProgressBar) view.findViewById(R.id.driving_score);
        suddenBreak = (ProgressBar) view.findViewById(R.id.sudden_break);
        harshTurns = (ProgressBar) view.findViewById(R.id.harsh_turns);
        overSpeed = (ProgressBar) view.findViewById(R.id.over_speed);
        gutterShock = (ProgressBar) view.findViewById(R.id.gutter_shock);

        drivingScoreCount = (TextView) view.findViewById(R.id.driving_score_count);
        suddenBreakCount = (TextView) view.findViewById(R.id.sudden_break_count);
        harshTurnsCount = (TextView) view.findViewById(R.id.harsh_turns_count);
        overSpeedCount = (TextView) view.findViewById(R.id.over_speed_count);
        gutterShockCount = (TextView) view.findViewById(R.id.gutter_shock_count);

        // setSwipListerners later adds touch listeners to the same cards, and their onClick
        // callbacks repeat the actions chosen here.
        myTripsBtn.setOnClickListener(this);
        navMenu.setOnClickListener(this);
        messageBtn.setOnClickListener(this);

        showLiveMap.setOnClickListener(this);
        showMyVehicles.setOnClickListener(this);
        showMyTrips.setOnClickListener(this);
        showMyLocations.setOnClickListener(this);
        showDriverPerformance.setOnClickListener(this);

        statusLayout.setOnClickListener(this);
        driverPerfomanceLayout.setOnClickListener(this);
        mapLayout.setOnClickListener(this);
        myTrips.setOnClickListener(this);
        myLocationLayout.setOnClickListener(this);
        callBtn.setOnClickListener(this);

        setSwipListerners();
        // The stored Email is both the key of the local user row and the user id sent to every
        // server endpoint used here.
        String userId = Utils.getDefaults("Email", homeActivity);

        // The table is created before the query so getUserData runs against an existing table on
        // first launch.
        DatabaseHelper dbHelper = new DatabaseHelper(homeActivity);
        dbHelper.createUserTable();
        user = dbHelper.getUserData(userId);
        if (user.getUserImage() != null) {
            byte[] imageBytes = user.getUserImage();
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        // Order of the first load: performance (from cache, then network), vehicle choice plus the
        // start of polling, GCM registration, trip overview, then saved places.
        fetchDriverPerformance();
        setDeviceStatus();
        registerGCM();
        if (NetworkUtil.hasInternetAccess(homeActivity)) {
            fetchTodayTripsAsyncTask();
        } else {
            // Offline, the overview is read under the same date-free key that
            // fetchTodayTripsAsyncTask saves under, so the last overview received is shown.
            String URLTOKEN = UrlConstants.BASE_URL + "getTripsOverview?username=" + userId;
            String responseJson = CacheHelper.retrieve(URLTOKEN, homeActivity);
            // A cached string of ten characters or fewer is treated as no usable data.
            if (responseJson != null && responseJson.length() > 10) {
                setOverViewData(responseJson);
            }
        }
        loadMyLocations();
        return view;
    }

    /**
     * Forwards a navigation request to the host; it is ignored when the fragment is detached,
     * because mListener is then null.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    /**
     * Matches the clicked view by reference. Trips, live map and locations start activities with
     * request code 200 and a slide animation. The status and performance cards hand a FragmentEnum
     * to the host. The menu button toggles the start drawer, the messages button opens the
     * messages drawer, and the call button goes through the permission check.
     */
    @Override
    public void onClick(View v) {
        if (v == myTrips) {
            Intent tripsIntent = new Intent(homeActivity, TripsActivity.class);
            startActivityForResult(tripsIntent, 200);
            // The transition is overridden right after the start call so the new activity enters
            // with the slide animation.
            getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        } else if (v == mapLayout) {
            Intent i = new Intent(getActivity(), LiveMapScreen.class);
            startActivityForResult(i, 200);
            getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        } else if (v == statusLayout) {
            onButtonPressed(FragmentEnum.MY_VEHICLES);
        } else if (v == myLocationLayout) {
            Intent locationsIntent = new Intent(homeActivity, MyLocationsScreen.class);
            startActivityForResult(locationsIntent, 200);
            getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        } else if (v == driverPerfomanceLayout) {
            onButtonPressed(FragmentEnum.DRIVING_SCORE);
        } else if (v == navMenu) {
            // Toggles the start drawer: a tap while it is open closes it.
            if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                homeActivity.drawer.closeDrawer(GravityCompat.START);
            } else {
                homeActivity.drawer.openDrawer(GravityCompat.START);
            }
        } else if (v == messageBtn) {
            homeActivity.drawer.openDrawer(homeActivity.messagesView);
        } else if (v == callBtn) {
            askForPhonePermission();
        }
    }


    /**
     * Picks the vehicle to poll. A default car id counts only when it is non-null, not the text
     * "null", and longer than one character after trimming; a default of "7" therefore falls back
     * to the first stored vehicle. With no stored vehicles it fetches the list when online, and
     * setVehiclesList then makes the choice. When offline with nothing stored, no polling starts.
     */
    private void setDeviceStatus() {
        dbhelper.createVehiclesTable();
        ArrayList<VehicleModel> vehicles = dbhelper.getVehicleData();
        if (vehicles.size() > 0) {
            if (user.getDefaultCarId() != null && !user.getDefaultCarId().equalsIgnoreCase("null") && user.getDefaultCarId().trim().length() > 1) {
                // Reads the default vehicle from the local table by the user's default car id.
                VehicleModel vehicle = dbhelper.getVehicleData(user.getDefaultCarId());
                IMEINumber = vehicle.getIMEINumber();
                phoneNumber = vehicle.getSimNumber();
                carName.setText(vehicle.getVehicleName());
                startDeviceStatusTask();
            } else {
                VehicleModel vehicle = vehicles.get(0);
                IMEINumber = vehicle.getIMEINumber();
                phoneNumber = vehicle.getSimNumber();
                carName.setText(vehicle.getVehicleName());
                startDeviceStatusTask();
            }
        } else {
            if (NetworkUtil.hasInternetAccess(homeActivity))
                fetchVehiclesAsyncTask();
        }
    }

    /**
     * Hides the soft keyboard, then refreshes places and restarts polling. location1 is set in
     * onCreateView, so the refresh runs only once the view exists.
     */
    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        if (location1 != null) {
            loadMyLocations();
            // Pending posts are removed before the restart; every start posts a new delayed
            // callback, so without the removal two chains would poll side by side.
            stopDeviceStatusTask();
            startDeviceStatusTask();
        }
        super.onResume();
    }

    /**
     * When Play services are usable it reads the stored registration id. An empty id, meaning none
     * is stored or the app version changed, starts a RegisterApp task with the current
     * versionCode. When services are unusable it only logs.
     */
    private void registerGCM() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getActivity().getApplicationContext());
            regid = getRegistrationId(getActivity().getApplicationContext());

            if (regid.isEmpty()) {
                RegisterApp registerApp = new RegisterApp(getActivity().getApplicationContext(), gcm, getAppVersion(getActivity().getApplicationContext()));
                registerApp.execute();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * Returns the installed package's versionCode. A NameNotFoundException for this package is
     * wrapped in a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error also shows the Play services dialog
     * with request code 9000, and both failure kinds return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when no id is stored or when the stored versionCode differs from the
     * installed one; the MIN_VALUE default makes a missing version entry count as a change.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getActivity().getApplicationContext());
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Preferences come from the activity under MainActivity's simple class name, so any code using
     * that file name shares these values.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getActivity().getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Requests device status, then posts itself again m_interval ms later; the chain continues
     * until removeCallbacks in stopDeviceStatusTask.
     */
    Runnable m_tracker = new Runnable() {
        @Override
        public void run() {
            fetchLiveMapAsyncTask();
            m_handler.postDelayed(m_tracker, m_interval);
        }
    };

    /**
     * When online it starts a fresh position request that renders on arrival. In either case it
     * then renders the cached position for this IMEI, so an address still shows offline, and
     * finally reposts itself.
     */
    Runnable address_tracker = new Runnable() {
        @Override
        public void run() {
            if (Utils.hasInternetAccess(getActivity())) {
                fetchCurrentAsyncTask();
            }
            // The key is built from the current IMEINumber and equals the URL under which
            // fetchCurrentAsyncTask saves, so changing vehicle switches cache entries.
            String URLTOKEN = UrlConstants.BASE_URL + "fetchLiveMapV2?IMEINumber=" + IMEINumber;
            CacheHelper.retrieve(URLTOKEN, getActivity());
            if (CacheHelper.retrieve(URLTOKEN, getActivity()) != null && CacheHelper.retrieve(URLTOKEN, getActivity()).length() > 10) {
                setUpAddress(CacheHelper.retrieve(URLTOKEN, getActivity()));
            }
            m_addressHandler.postDelayed(address_tracker, m_interval);
        }
    };

    /**
     * Calling run() directly does the first poll at once on the calling thread; each run then
     * schedules the next one. Calling this twice without a stop in between leaves two chains
     * running.
     */
    public void startDeviceStatusTask() {
        m_tracker.run();
        address_tracker.run();
    }

    /**
     * Removes only pending posts; a request already in flight still completes and updates the
     * views.
     */
    public void stopDeviceStatusTask() {
        m_handler.removeCallbacks(m_tracker);
        m_addressHandler.removeCallbacks(address_tracker);
    }

    /**
     * Requests device status for the current IMEI through Ion bound to this fragment; a null
     * result (failed request) is ignored, so the previous status stays on screen.
     */
    private void fetchLiveMapAsyncTask() {
        final String URL = UrlConstants.BASE_URL + "fetchDeviceStatus?IMEINumber=" + IMEINumber;
        System.out.println(URL);
        Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (result != null) {
                    System.out.println("Result: " + result);
                    setUpView(result);
                }
            }
        });
    }

    /**
     * All three fields are read before any view changes, so a reply missing any of them throws
     * JSONException and leaves the status views as they were.
     */
    private void setUpView(JsonObject result) {

        try {
            JSONObject resultObject = new JSONObject(result.toString());
            String connectionStatus = resultObject.getString("connectStatus");
            String signalStrength = resultObject.getString("signalStrength");
            String movingStatus = resultObject.getString("vehicle_state");

            this.connectionStatus.setText(connectionStatus);
            this.signalStrength.setText(signalStrength);
            this.movingStatus.setText(movingStatus);


            // Case-insensitive: "strong", "moderate" and "weak" give a green call button with a
            // green, orange or red signal icon and text. Any other value, including an empty one,
            // gives a grey button and the no-signal icon.
            if (signalStrength.equalsIgnoreCase("strong")) {
                callBtn.setImageResource(R.drawable.call_btn_green);
                signalStrengthIcon.setImageResource(R.drawable.gsm_good);
                this.signalStrength.setTextColor(getResources().getColor(R.color.dashGreen));
            } else if (signalStrength.equalsIgnoreCase("moderate")) {
                callBtn.setImageResource(R.drawable.call_btn_green);
                signalStrengthIcon.setImageResource(R.drawable.gsm_moderate);
                this.signalStrength.setTextColor(getResources().getColor(R.color.dashGridOrange));
            } else if (signalStrength.equalsIgnoreCase("weak")) {
                callBtn.setImageResource(R.drawable.call_btn_green);
                signalStrengthIcon.setImageResource(R.drawable.gsm_weak);
                this.signalStrength.setTextColor(getResources().getColor(R.color.dashRed));
            } else {
                callBtn.setImageResource(R.drawable.call_btn_grey);
                signalStrengthIcon.setImageResource(R.drawable.gsm_parked_no_signal);
                this.signalStrength.setTextColor(getResources().getColor(R.color.colorNoSignal));
            }


            // The trimmed status is compared with "Available". The raw text set above is replaced
            // by "Connected" or "Not Connected".
            if (connectionStatus.trim().equalsIgnoreCase("Available")) {
                connectedIcon.setImageResource(R.drawable.gps_available);
                this.connectionStatus.setTextColor(getResources().getColor(R.color.dashBlue));
                this.connectionStatus.setText("Connected");
            } else {
                this.connectionStatus.setText("Not Connected");
                connectedIcon.setImageResource(R.drawable.gps_parked_not_available);
                this.connectionStatus.setTextColor(getResources().getColor(R.color.colorNoSignal));
            }

            // "Parked", "Idle" and "Stopped" each have their own icon and colour; any other value
            // is shown as moving in green.
            if (movingStatus.equalsIgnoreCase("Parked")) {
                carIcon.setImageResource(R.drawable.car_parked);
                this.movingStatus.setTextColor(getResources().getColor(R.color.colorNoSignal));
            } else if (movingStatus.equalsIgnoreCase("Idle")) {
                carIcon.setImageResource(R.drawable.car_idle);
                this.movingStatus.setTextColor(getResources().getColor(R.color.dashGridOrange));
            } else if (movingStatus.equalsIgnoreCase("Stopped")) {
                carIcon.setImageResource(R.drawable.car_stopped);
                this.movingStatus.setTextColor(getResources().getColor(R.color.colorRed));
            } else {
                carIcon.setImageResource(R.drawable.car_moving);
                this.movingStatus.setTextColor(getResources().getColor(R.color.dashGreen));
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Fetches the user's vehicles with an encoded user id. A reply whose status is "Error" shows
     * the server's message; any other reply goes to setVehiclesList. A reply that cannot be parsed
     * shows the generic API error only while the fragment is added.
     */
    private boolean fetchVehiclesAsyncTask() {

        boolean fetchVehicleSuccessfull = false;
        String userId = Utils.getDefaults("Email", homeActivity);

        final String URL = UrlConstants.BASE_URL + "fetchVehicles?userId=" + Uri.encode(userId);
        System.out.println(URL);

        Ion.with(homeActivity).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (result != null) {
                    System.out.println("Result: " + result);
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        // A reply without a "status" key throws here and lands in the catch below.
                        if (response.getString("status").equalsIgnoreCase("Error")) {
                            String message = response.getString("message");
                            Utils.showDialogOk("Error", message, getActivity());
                        } else {
                            setVehiclesList(result);
                        }
                    } catch (Exception exception) {
                        if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                    }

                } else if (getActivity() != null) {
                    getString(R.string.api_error_msg);
                }
            }
        });
        return fetchVehicleSuccessfull;
    }

    /**
     * Parses vehicleDetails into models, stores each in the local table, then picks the vehicle to
     * poll by the same default-car rule as setDeviceStatus, falling back to the first freshly
     * parsed vehicle. The catch sits outside the loop, so a bad entry stops parsing but keeps the
     * vehicles read before it.
     */
    private void setVehiclesList(JsonObject result) {

        ArrayList<VehicleModel> vehiclesArray = new ArrayList<VehicleModel>();
        try {
            JSONObject body = new JSONObject(result.toString());
            JSONArray vehicles = body.getJSONArray("vehicleDetails");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject vehicleJson = vehicles.getJSONObject(i);
                VehicleModel vehicle = new VehicleModel();

                vehicle.setId(vehicleJson.getString("vehicleId"));
                // The vehicle's name is stored as both its vehicle id and its display name.
                vehicle.setVehicleId(vehicleJson.getString("vehicleName"));
                vehicle.setVehicleName(vehicleJson.getString("vehicleName"));
                vehicle.setVehicleType(vehicleJson.getString("vehicleType"));
                vehicle.setVehicleMake(vehicleJson.getString("vehicleMake"));
                vehicle.setVehicleModel(vehicleJson.getString("vehicleModel"));
                vehicle.setVehicleColor(vehicleJson.getString("vehicleColor"));
                vehicle.setRegNo(vehicleJson.getString("regNo"));
                vehicle.setDeviceType(vehicleJson.getString("deviceType"));
                vehicle.setYearOfManufacture(vehicleJson.getString("manufactureYear"));
                vehicle.setInsurenceProvider(vehicleJson.getString("insurenceProvider"));
                vehicle.setInsurenceUpto(vehicleJson.getString("insurenceUpTo"));
                // The server key contains a space, "IMEI Number", and must be matched exactly.
                vehicle.setIMEINumber(vehicleJson.getString("IMEI Number"));
                vehicle.setSimNumber(vehicleJson.getString("simNumber"));
                vehicle.setSerialNumber(vehicleJson.getString("serialNumber"));
                // The Base64 image is decoded only when the field is longer than one character;
                // otherwise the model keeps no image.
                if (vehicleJson.getString("vehicleImage") != null && vehicleJson.getString("vehicleImage").length() > 1) {

                    byte[] decodedString = Base64.decode(vehicleJson.getString("vehicleImage"), Base64.DEFAULT);
                    vehicle.setVehicleImage(decodedString);
                }

                vehiclesArray.add(vehicle);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saving and selection are skipped when there is no helper, so nothing starts polling in
        // that case.
        if (dbhelper != null) {
            dbhelper.createVehiclesTable();
            for (int i = 0; i < vehiclesArray.size(); i++) {
                dbhelper.insertVehicleData(vehiclesArray.get(i));
            }

            // The default car is looked up in the table just filled, so it must be among the
            // vehicles returned or already stored.
            if (user.getDefaultCarId() != null && !user.getDefaultCarId().equalsIgnoreCase("null") && user.getDefaultCarId().trim().length() > 1) {
                VehicleModel vehicle = dbhelper.getVehicleData(user.getDefaultCarId());
                IMEINumber = vehicle.getIMEINumber();
                phoneNumber = vehicle.getSimNumber();
                carName.setText(vehicle.getVehicleName());
                startDeviceStatusTask();
            } else if (!vehiclesArray.isEmpty()) {
                VehicleModel vehicle = vehiclesArray.get(0);
                IMEINumber = vehicle.getIMEINumber();
                phoneNumber = vehicle.getSimNumber();
                carName.setText(vehicle.getVehicleName());
                startDeviceStatusTask();
            }
        }


    }

    /**
     * Stops both polling chains so no callback runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDeviceStatusTask();
    }

    /**
     * Polling stops whenever the dashboard is not in the foreground; onResume starts it again.
     */
    @Override
    public void onPause() {
        homeActivity.setDrawerEnabled(false);
        stopDeviceStatusTask();
        super.onPause();
    }

    /**
     * Volley GET for the live position. Replies longer than ten characters are cached under the
     * request URL and rendered. Errors are ignored, so address_tracker keeps showing the last
     * cached position; a null response only hides the loader.
     */
    private void fetchCurrentAsyncTask() {

        final String URL = UrlConstants.BASE_URL + "fetchLiveMapV2?IMEINumber=" + IMEINumber;
        System.out.println(URL);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    System.out.println("Result: " + response);
                    String responseJson = response.toString();
                    if (responseJson != null && responseJson.trim().length() > 10) {
                        // This key equals URLTOKEN in address_tracker for the same IMEI, which is
                        // how the offline path finds the reply.
                        CacheHelper.save(URL, responseJson, getActivity());
                        setUpAddress(responseJson);
                    }
                } else {
                    Utils.hideLoader();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "fetchLiveMapV2");
    }

    /**
     * Parses the vehicles object into a LiveMapModel and shows the address cut to 35 characters in
     * parentheses; a 50-character address shows its first 35. A blank address leaves the previous
     * text. It then shows the cached map bitmap and, when online, downloads a fresh map centred on
     * the coordinates.
     */
    private void setUpAddress(String result) {

        LiveMapModel vehicle = new LiveMapModel();
        try {

            JSONObject body = new JSONObject(result);

            JSONObject vehicleObject = body.getJSONObject("vehicles");
            vehicle.setVehicleName(vehicleObject.getString("vehicleName"));
            vehicle.setCurrentAddress(vehicleObject.getString("current_address"));
            // Non-numeric coordinates throw NumberFormatException, which the catch below absorbs.
            // The address text is set later, so in that case neither the address nor the map
            // changes.
            vehicle.setCurrentlatitude(new Double(vehicleObject.getString("currentlatitude")));
            vehicle.setCurrentlongitude(new Double(vehicleObject.getString("currentlongitude")));

            if (vehicle.getCurrentAddress().trim().length() > 0) {
                String addressText = vehicle.getCurrentAddress().substring(0, Math.min(35, vehicle.getCurrentAddress().length()));
                this.addressText.setText("(" + addressText + ")");
            }
            // The key "dashboardLiveMap" is shared with DownloadImageTask.onPostExecute, which
            // stores each downloaded map under it.
            ImageCacheHelper cacheHelper = new ImageCacheHelper();
            Bitmap bm = cacheHelper.getBitmapFromMemCache("dashboardLiveMap");
            if (bm != null) {
                mapImage.setImageBitmap(bm);
            }
            if (Utils.hasInternetAccess(getActivity())) {
                // Each render while online starts another download, so with polling active a new
                // map request follows each address render.
                new DownloadImageTask(mapImage, vehicle).execute("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads a static map image for the vehicle's position on a background thread.
     * onPostExecute stores a non-null bitmap under "dashboardLiveMap" and shows it in the given
     * ImageView.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        LiveMapModel vehicle;

        public DownloadImageTask(ImageView bmImage, LiveMapModel vehicleModel) {
            this.bmImage = bmImage;
            vehicle = vehicleModel;

        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = "";
            Bitmap mapBitmap = null;
            try {
                // Height is 150dp in pixels and width a fixed 800 pixels: at density 2.0 the size
                // parameter becomes 800x300.
                int mapHeight = (int) (150 * getResources().getDisplayMetrics().density);
                int mapWidth = 800;
                urldisplay = UrlConstants.MAPS_API_URL + "staticmap?center=" + vehicle.getCurrentlatitude() + "," + vehicle.getCurrentlongitude() + "&size=" + mapWidth + "x" + mapHeight + "&maptype=roadmap&path=color:0x0000ff%7Cweight:5%7C&zoom=17";
                // The stream is decoded straight into a Bitmap; any network or decode failure is
                // logged and leaves the result null.
                InputStream mapStream = new java.net.URL(urldisplay).openStream();
                mapBitmap = BitmapFactory.decodeStream(mapStream);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mapBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            ImageCacheHelper cacheHelper = new ImageCacheHelper();
            if (result != null) {
                cacheHelper.addBitmapToMemoryCache("dashboardLiveMap", result);
            }
            // The view is set even when the result is null, which clears the cached map shown
            // earlier by setUpAddress.
            bmImage.setImageBitmap(result);
        }

    }

    /**
     * Requests the trip overview for the past month, with dates formatted as yyyy-MM-dd. Calendar
     * clamps the day when the earlier month is shorter, so the 31st steps back to the 30th when
     * the previous month has 30 days. A cached overview is drawn first and the network reply
     * redraws it.
     */
    private boolean fetchTodayTripsAsyncTask() {

        boolean fetchTripsSuccessfull = false;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        String todayString = dateFormat.format(today);

        Calendar aMonthsBehind = Calendar.getInstance();
        aMonthsBehind.add(Calendar.MONTH, -1);
        Date backDate = aMonthsBehind.getTime();
        String fromDate = dateFormat.format(backDate);

        String userId = Utils.getDefaults("Email", homeActivity);

        // The cache key carries neither dates nor encoding, so one entry per user holds the latest
        // overview; it matches the offline key in onCreateView.
        final String URLTOKEN = UrlConstants.BASE_URL + "getTripsOverview?username=" + userId;
        final String URL = UrlConstants.BASE_URL + "getTripsOverview?username=" + Uri.encode(userId) + "&to_date=" + todayString + "&from_date=" + fromDate;


        String responseJson = CacheHelper.retrieve(URLTOKEN, homeActivity);
        if (responseJson != null && responseJson.length() > 10) {
            setOverViewData(responseJson);
        }
        System.out.println(URL);
        Ion.with(homeActivity).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (result != null) {
                    System.out.println("Result: " + result);

                    // The reply is drawn first and then cached, so the next launch or offline
                    // start shows it.
                    setOverViewData(result.toString());
                    CacheHelper.save(URLTOKEN, result.toString(), homeActivity);
                } else if (getActivity() != null) {
                    getString(R.string.api_error_msg);
                }
            }
        });
        return fetchTripsSuccessfull;
    }

    /**
     * tripDuration is a whole number of minutes, split into hours and minutes: 135 gives 2 h and
     * 15 min. Count and distance are shown as sent. A non-integer duration throws after those two
     * are set, so only the time stays stale.
     */
    private void setOverViewData(String responseStr) {
        try {
            JSONObject obj = new JSONObject(responseStr);
            String tripDuration = obj.getString("tripDuration");
            tripsCount.setText(obj.getString("tripsNo"));
            String distance = obj.getString("tripDistance");
            tripsDistance.setText(distance);

            int totalMinutes = Integer.parseInt(tripDuration);
            int minutes = totalMinutes % 60;
            int hours = totalMinutes / 60;
            tripTimeHr.setText("" + hours);
            tripTimeMins.setText("" + minutes);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the three labels, then fills them in order from the stored places; with two places,
     * location3 stays blank. Only an empty table triggers a server fetch when online, so stored
     * places are not refreshed from the server here.
     */
    public void loadMyLocations() {
        location1.setText("");
        location2.setText("");
        location3.setText("");
        try {
            dbhelper.createMyPlacesTable();
            ArrayList<MyLocationModel> arraylist;
            arraylist = dbhelper.geMyLocationData();
            int locationsSize = arraylist.size();
            if (locationsSize > 0) {
                MyLocationModel model = arraylist.get(0);
                location1.setText(model.getLabel());

                if (locationsSize > 1)
                    location2.setText(arraylist.get(1).getLabel());

                if (locationsSize > 2)
                    location3.setText(arraylist.get(2).getLabel());
            } else {
                if (NetworkUtil.hasInternetAccess(getActivity())) {
                    fetchMyLocationsAsyncTask();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the user's places with an encoded user id; a null result (failed request) is ignored
     * and the labels stay cleared.
     */
    private boolean fetchMyLocationsAsyncTask() {

        boolean fetchLocationsSuccessfull = false;
        String userId = Utils.getDefaults("Email", getActivity());

        final String URL = UrlConstants.BASE_URL + "fetchUserLocations?userId=" + Uri.encode(userId);
        System.out.println(URL);
        Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (result != null) {
                    System.out.println("Result: " + result);
                    setLocationList(result);
                }
            }
        });
        return fetchLocationsSuccessfull;
    }

    /**
     * Each place is inserted into the table as it is parsed, with its label also used as its id. A
     * bad entry stops the loop, but earlier entries are already saved and are shown. The labels
     * change only when at least one place was parsed.
     */
    private void setLocationList(JsonObject result) {
        ArrayList<MyLocationModel> arraylist = new ArrayList<>();
        try {
            JSONObject body = new JSONObject(result.toString());
            JSONArray locations = body.getJSONArray("locations");
            dbhelper.createMyPlacesTable();
            for (int i = 0; i < locations.length(); i++) {
                JSONObject locationJson = locations.getJSONObject(i);
                MyLocationModel location = new MyLocationModel();

                location.setLattitude(locationJson.getString("lat"));
                location.setLongitude(locationJson.getString("lng"));
                location.setId(locationJson.getString("label"));
                location.setLabel(locationJson.getString("label"));
                location.setAddress(locationJson.getString("address"));
                dbhelper.insertMyLocationData(location);
                arraylist.add(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int locationsSize = arraylist.size();
        if (locationsSize > 0) {
            location1.setText(arraylist.get(0).getLabel());

            if (locationsSize > 1)
                location2.setText(arraylist.get(1).getLabel());

            if (locationsSize > 2)
                location3.setText(arraylist.get(2).getLabel());
        }
    }

    /**
     * Uses the request URL itself as the cache key. A cached reply is drawn at once, and the
     * network reply is cached and then drawn.
     */
    private boolean fetchDriverPerformance() {

        boolean fetchPerformanceSuccessfull = false;
        String userId = Utils.getDefaults("Email", getActivity());

        final String URL = UrlConstants.BASE_URL + "driverPerformanceNew/?userId=" + Uri.encode(userId);
        String responseJson = CacheHelper.retrieve(URL, homeActivity);
        if (responseJson != null && responseJson.length() > 10) {
            setDriverPerformance(responseJson);
        }
        System.out.println(URL);
        Ion.with(this).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (result != null) {
                    System.out.println("Result: " + result);
                    CacheHelper.save(URL, result.toString(), homeActivity);
                    setDriverPerformance(result.toString());
                }
            }
        });
        return fetchPerformanceSuccessfull;
    }

    /**
     * Reads the one_month object, truncating each double to an int, so 87.9 becomes 87. All values
     * are read before any view changes, so a missing key leaves every performance view unchanged.
     * Progress bars take the percentage; the labels end up as a rating out of 5.
     */
    private void setDriverPerformance(String result) {
        DriverPerformanceModel driverPerformanceModel = new DriverPerformanceModel();
        ArrayList<DriverPerformanceModel> arraylist = new ArrayList<>();
        try {
            JSONObject body = new JSONObject(result);
            JSONObject object = body.getJSONObject("one_month");
            driverPerformanceModel.setDriver_performance((int) object.getDouble("driver_performance"));
            driverPerformanceModel.setFt_performance((int) object.getDouble("ft_performance"));
            driverPerformanceModel.setGs_performance((int) object.getDouble("gs_performance"));
            driverPerformanceModel.setHa_performance((int) object.getDouble("ha_performance"));
            driverPerformanceModel.setOs_performance((int) object.getDouble("os_performance "));
            driverPerformanceModel.setSb_performance((int) object.getDouble("sb_performance"));

            drivingScore.setProgress(driverPerformanceModel.getDriver_performance());
            suddenBreak.setProgress(driverPerformanceModel.getSb_performance());
            // The harsh-turns bar and label take ft_performance; sudden-break takes
            // sb_performance.
            harshTurns.setProgress(driverPerformanceModel.getFt_performance());
            overSpeed.setProgress(driverPerformanceModel.getOs_performance());
            gutterShock.setProgress(driverPerformanceModel.getGs_performance());

            drivingScoreCount.setText(driverPerformanceModel.getDriver_performance() + "");
            suddenBreakCount.setText(driverPerformanceModel.getSb_performance() + "");
            harshTurnsCount.setText(driverPerformanceModel.getFt_performance() + "");
            overSpeedCount.setText(driverPerformanceModel.getOs_performance() + "");
            gutterShockCount.setText(driverPerformanceModel.getGs_performance() + "");

            // scores are percentages, shown as ratings out of 5
            float driving_score = driverPerformanceModel.getDriver_performance() / 20.0f;
            float sudden_break = driverPerformanceModel.getSb_performance() / 20.0f;
            float harsh_turns = driverPerformanceModel.getFt_performance() / 20.0f;
            float gutter_shock = driverPerformanceModel.getGs_performance() / 20.0f;
            float over_speed = driverPerformanceModel.getOs_performance() / 20.0f;

            DecimalFormat df = new DecimalFormat("#.#");

            drivingScoreCount.setText(df.format(driving_score) + "/5");
            suddenBreakCount.setText(df.format(sudden_break) + "/5");
            harshTurnsCount.setText(df.format(harsh_turns) + "/5");
            overSpeedCount.setText(df.format(over_speed) + "/5");
            gutterShockCount.setText(df.format(gutter_shock) + "/5");


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Gives the main layout and every card the same swipes. A right swipe opens the navigation
     * drawer and closes the end drawer if it is open; a left swipe opens the messages drawer and
     * closes the start drawer if it is open. Each card's onClick repeats the action onClick(View)
     * takes for that card.
     */
    private void setSwipListerners() {
        mainLayout.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }
        });

        statusLayout.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }

            // Same action as the statusLayout branch of onClick(View): the host shows the vehicles
            // screen.
            public void onClick() {
                onButtonPressed(FragmentEnum.MY_VEHICLES);
            }
        });

        driverPerfomanceLayout.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }

            // Same action as the driverPerfomanceLayout branch of onClick(View).
            public void onClick() {
                onButtonPressed(FragmentEnum.DRIVING_SCORE);
            }
        });

        mapLayout.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }

            // Opens the live map with request code 200, as the mapLayout branch of onClick(View)
            // does.
            public void onClick() {
                Intent i = new Intent(getActivity(), LiveMapScreen.class);
                startActivityForResult(i, 200);
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        myTrips.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }

            // Opens trips with request code 200, as the myTrips branch of onClick(View) does.
            public void onClick() {
                Intent tripsIntent = new Intent(homeActivity, TripsActivity.class);
                startActivityForResult(tripsIntent, 200);
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        myLocationLayout.setOnTouchListener(new OnSwipeTouchListener(homeActivity) {
            public void onSwipeRight() {
                homeActivity.drawer.openDrawer(homeActivity.navigationView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
            }

            public void onSwipeLeft() {
                homeActivity.drawer.openDrawer(homeActivity.messagesView);
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.START);
                }
            }

            // Opens saved locations with request code 200, as the myLocationLayout branch of
            // onClick(View) does.
            public void onClick() {
                Intent locationsIntent = new Intent(homeActivity, MyLocationsScreen.class);
                startActivityForResult(locationsIntent, 200);
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
    }

    /**
     * On API 23 and above it calls at once when CALL_PHONE is granted. Otherwise it either shows a
     * rationale dialog and requests on dismissal, or requests directly. Below API 23 the
     * permission is granted at install, so it calls directly.
     */
    private void askForPhonePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                    // Show an explanation to the user; the permission is
                    // requested once the dialog is dismissed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Call Phone access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Call Phone access");
                    // Any dismissal, including the OK button, triggers the permission request.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // This branch runs only on API 23 or higher, where
                        // Fragment.requestPermissions exists. The result goes to this fragment,
                        // while the direct ActivityCompat request below reports to the activity.
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]
                                            {Manifest.permission.CALL_PHONE},
                                    PERMISSION_REQUEST_PHONE);
                        }
                    });
                    builder.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getActivity(),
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
     * Removes all whitespace before dialling, so "12 34 56" becomes "tel:123456". ACTION_CALL
     * places the call directly. A SecurityException, thrown when the permission is missing, is
     * caught and logged.
     */
    public void callPhone() {

        if (phoneNumber != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber.replaceAll("\\s+", "")));
                startActivity(intent);

            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server whether the user is a primary user and hides the loader when the reply
     * arrives. A "value" of "1" forwards DRIVING_SCORE to the host, any other value shows a toast.
     * A missing key throws and is only logged, and a failed request shows the API error dialog.
     */
    public void isPrimaryUser() {

        String userId = Utils.getDefaults("Email", getActivity());

        final String URL = UrlConstants.BASE_URL + "checkPrimaryUser/?userId=" + Uri.encode(userId);
        System.out.println(URL);
        String requestURL = URL.replaceAll(" ", "%20");
        System.out.println(requestURL);
        Ion.with(this).load(requestURL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                Utils.hideLoader();
                if (result != null) {
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        String status = response.getString("status");
                        String message = response.getString("message");

                        if (response.getString("value").equals("1")) {
                            onButtonPressed(FragmentEnum.DRIVING_SCORE);
                        } else {
                            Toast.makeText(getActivity(), "You don't have access to Driving Score", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                } else {
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("checkPrimaryUser", message, getActivity());
                }
            }
        });

    }

    /**
     * Same check as isPrimaryUser, but a "value" of "1" opens the trips activity with request code
     * 200; other values show a toast.
     */
    public void isPrimaryUserForTrips() {

        String userId = Utils.getDefaults("Email", getActivity());

        final String URL = UrlConstants.BASE_URL + "checkPrimaryUser/?userId=" + Uri.encode(userId);
        System.out.println(URL);
        String requestURL = URL.replaceAll(" ", "%20");
        System.out.println(requestURL);
        Ion.with(this).load(requestURL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                Utils.hideLoader();
                if (result != null) {
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        String status = response.getString("status");
                        String message = response.getString("message");

                        // Exact string comparison: only "1" grants access to trips.
                        if (response.getString("value").equals("1")) {
                            Intent tripsIntent = new Intent(homeActivity, TripsActivity.class);
                            startActivityForResult(tripsIntent, 200);
                            getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                        } else {
                            Toast.makeText(getActivity(), "You don't have access to trips", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                } else {
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("", message, getActivity());
                }
            }
        });

    }

}
