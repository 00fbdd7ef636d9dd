/*
 * Shows the user's vehicles in a grid, first from the local vehicles table and then from the
 * server. setData loads saved rows into the grid at once. Then, when online and no request is
 * pending, it fetches the vehicle list for the stored email. The reply is parsed into VehicleModel
 * objects, shown, and written to the table in place of the old rows. setData runs from both
 * onCreateView and onResume, and the isLoading flag keeps those calls from starting overlapping
 * requests.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.adapters.VehicleListAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVehiclesFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Created in onCreate and again in each setData. setVehiclesList uses it to rewrite the table.
     */
    DatabaseHelper dbhelper;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private HomeActivity homeActivity;
    private ImageView addBtn;
    private GridView vehiclesListView;
    private LinearLayout addVehicleLayout;
    private ImageView backBtn;
    ArrayList<VehicleModel> vehicles = new ArrayList<>();

    public MyVehiclesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyVehiclesFragment.
     */
    public static MyVehiclesFragment newInstance(String param1, String param2) {
        MyVehiclesFragment fragment = new MyVehiclesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
        dbhelper = new DatabaseHelper(homeActivity);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is hidden while this screen is built, and nothing here shows it again.
        homeActivity.getSupportActionBar().hide();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_vehicles, container, false);

        addBtn = (ImageView) view.findViewById(R.id.add_vehicle);
        vehiclesListView = (GridView) view.findViewById(R.id.lv_vehicles);
        addVehicleLayout = (LinearLayout) view.findViewById(R.id.add_vehicle_layout);
        backBtn = (ImageView) view.findViewById(R.id.backButton);

        addBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // Asks the parent views not to intercept the gesture, so the grid keeps its scroll even
        // inside another scrolling container. Returning false still lets the grid handle the event
        // itself.
        vehiclesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handle ListView touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        setData();

        return view;
    }

    /**
     * Shows saved rows first so the grid is filled before any network reply. An empty table leaves
     * the grid's current adapter in place.
     */
    private void setData() {

        String userId = Utils.getDefaults("Email", homeActivity);
        // Uri.encode escapes characters such as @ or + in the email. The same URL is used for the
        // fetch.
        String URL = UrlConstants.BASE_URL + "fetchVehicles?userId=" + Uri.encode(userId);
        CacheHelper.retrieve(URL, homeActivity);
        dbhelper = new DatabaseHelper(homeActivity);
        dbhelper.createVehiclesTable();
        final ArrayList<VehicleModel> vehicles = dbhelper.getVehicleData();
        if (vehicles != null && vehicles.size() > 0) {
            vehiclesListView.setAdapter(new VehicleListAdapter(homeActivity, vehicles));
        }

        if (NetworkUtil.hasInternetAccess(homeActivity)) {
            // When the screen first appears, onCreateView and onResume both call setData.
            // isLoading stops the second call from starting another request while the first is
            // still pending.
            if (!isLoading) {
                fetchVehiclesAsyncTask(userId, URL);
            }
        }

    }

    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void onClick(View v) {
        if (v == addBtn) {
            onButtonPressed(FragmentEnum.ADD_VEHICLES);
        } else if (v == backBtn) {
            homeActivity.getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * True from the start of a fetch until its callback runs, whether the fetch succeeds or fails.
     */
    private boolean isLoading = false;

    /**
     * Starts an asynchronous GET and returns at once, before any reply arrives, so the result is
     * handled only in the callback. A non-null JSON reply goes to setVehiclesList. A null reply
     * shows the generic error inside a try, because getString throws when the fragment is no
     * longer attached.
     */
    private boolean fetchVehiclesAsyncTask(final String userId, String url) {
        boolean fetchVehicleSuccessfull = false;

        isLoading = true;
        System.out.println(url);

        Ion.with(homeActivity)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        isLoading = false;
                        if (result != null) {
                            System.out.println("Result: " + result);
                            setVehiclesList(result.toString());
                        } else {
                            try {

                                String message = getString(R.string.api_error_msg);

                                Utils.showDialogOk("", message, getActivity());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }

                    }

                });

        return fetchVehicleSuccessfull;
    }

    /**
     * Builds the full list before changing anything. getString throws on a missing key in any
     * element, which ends the whole update before the grid or table is touched.
     */
    private void setVehiclesList(String result) {
        ArrayList<VehicleModel> vehiclesArray = new ArrayList<>();
        try {
            JSONObject jsonResult = new JSONObject(result);
            JSONArray vehicles = jsonResult.getJSONArray("vehicleDetails");

            for (int i = 0; i < vehicles.length(); i++) {

                JSONObject vehicleJson = vehicles.getJSONObject(i);
                VehicleModel vehicle = new VehicleModel();

                // The "IMEI Number" value, whose key contains a space, fills the id, the vehicle
                // id and the IMEI. The device IMEI is therefore the identity of each row.
                vehicle.setId(vehicleJson.getString("IMEI Number"));
                vehicle.setVehicleId(vehicleJson.getString("IMEI Number"));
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
                vehicle.setIMEINumber(vehicleJson.getString("IMEI Number"));
                vehicle.setSimNumber(vehicleJson.getString("simNumber"));
                vehicle.setSerialNumber(vehicleJson.getString("serialNumber"));
                // Images arrive as Base64 strings. A value of length 0 or 1 counts as no image and
                // leaves the model's image unset.
                if (vehicleJson.getString("vehicleImage") != null && vehicleJson.getString("vehicleImage").length() > 1) {
                    byte[] decodedString = Base64.decode(vehicleJson.getString("vehicleImage"), Base64.DEFAULT);
                    vehicle.setVehicleImage(decodedString);
                }
                vehiclesArray.add(vehicle);

            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return; // a partial answer: keep the saved vehicles
        }

        // On success the grid shows the server list. The table is dropped, recreated and refilled
        // row by row, so it mirrors the reply exactly; an empty array empties both the grid and
        // the table.
        vehiclesListView.setAdapter(new VehicleListAdapter(homeActivity, vehiclesArray));
        if (dbhelper != null) {
            dbhelper.dropTable("VehiclesTable");
            dbhelper.createVehiclesTable();
            for (int i = 0; i < vehiclesArray.size(); i++) {
                dbhelper.insertVehicleData(vehiclesArray.get(i));
            }
        }
    }

    //Hide the keyboard and reload the vehicles
    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // vehiclesListView is set in onCreateView, so no reload happens if no view was built.
        // Otherwise each return to this screen rereads the table and refetches from the server.
        if (vehiclesListView != null) {
            setData();
        }
        super.onResume();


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
}
