/*
 * Shows the vehicle held in HomeActivity.currentVehicle and offers a small menu to edit it, delete
 * it or make it the user's default. The host must be a HomeActivity (cast in onCreate) and must
 * implement OnFragmentInteractionListener (checked in onAttach). Whether the vehicle is the
 * default is decided by comparing the user's default car id with the vehicle's IMEI number.
 * Deleting sends a GET to deleteVehicle, removes the local row by IMEI and pops the back stack.
 * Making the vehicle default POSTs to setdefaultVehicle, updates HomeActivity.user,
 * MainActivity.loggedInUser and the local user row, then pops the back stack.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

public class VehicleDetailsFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The background area; it has a click listener so that tapping outside the menu goes through
     * onClick and closes the menu.
     */
    RelativeLayout topLayout;
    private String mParam1;
    private String mParam2;
    private TextView carName;
    private TextView carType;
    private TextView carModel;
    private TextView carColor;
    private TextView carYearOfManufacture;
    private TextView vehicleInsuredBy;
    private TextView vehicleInsuredUpTo;
    private TextView regNumber;
    private TextView imeiNumber;
    private TextView simNumber;
    private TextView serialNumber;

    private OnFragmentInteractionListener mListener;
    /**
     * Cast from getActivity in onCreate, so any other host type throws ClassCastException there.
     */
    private HomeActivity homeActivity;
    private ImageView editBtn;
    private ImageView backBtn;
    private ImageView carImage;
    private TextView edit;
    private TextView makeDefault;
    private TextView delete;
    /**
     * The pop-up menu holding edit, make default and delete. It is shown instead of editBtn and
     * closed at the start of every click.
     */
    private LinearLayout editLayout;
    /**
     * Taken from HomeActivity.currentVehicle in onCreateView; the delete and make-default paths
     * read its IMEI number as the vehicle id.
     */
    private VehicleModel vehicleModel;
    /**
     * Shown instead of the make-default option when this vehicle is the user's default.
     */
    private ImageView defaultStar;

    public VehicleDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VehicleDetailsFragment.
     */
    public static VehicleDetailsFragment newInstance(String param1, String param2) {
        VehicleDetailsFragment fragment = new VehicleDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Kept as a field because the click handlers and network callbacks call HomeActivity
        // members such as user and the support fragment manager.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        homeActivity.getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_vehicle_details, container, false);
        carName = (TextView) view.findViewById(R.id.car_name);
        carType = (TextView) view.findViewById(R.id.car_type);
        carModel = (TextView) view.findViewById(R.id.car_model);
        carColor = (TextView) view.findViewById(R.id.car_color);
        carYearOfManufacture = (TextView) view.findViewById(R.id.year_of_manufacture);
        vehicleInsuredBy = (TextView) view.findViewById(R.id.insurence_provider);
        vehicleInsuredUpTo = (TextView) view.findViewById(R.id.insured_upto);
        regNumber = (TextView) view.findViewById(R.id.reg_no);
        imeiNumber = (TextView) view.findViewById(R.id.imei);
        simNumber = (TextView) view.findViewById(R.id.sim_number);
        serialNumber = (TextView) view.findViewById(R.id.serial_number);
        editBtn = (ImageView) view.findViewById(R.id.btn_edit_vehicle);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        carImage = (ImageView) view.findViewById(R.id.vehicleImage);
        defaultStar=(ImageView)view.findViewById(R.id.default_star);
        edit = (TextView) view.findViewById(R.id.edit);
        makeDefault = (TextView) view.findViewById(R.id.make_default);
        delete = (TextView) view.findViewById(R.id.delete);
        editLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
        topLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        editBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        edit.setOnClickListener(this);
        makeDefault.setOnClickListener(this);
        delete.setOnClickListener(this);
        topLayout.setOnClickListener(this);

        // HomeActivity.currentVehicle must be set before this view is created; if it is null, the
        // next line throws a NullPointerException.
        vehicleModel= HomeActivity.currentVehicle;
        carName.setText(vehicleModel.getVehicleName());
        carType.setText(vehicleModel.getVehicleType());
        // Built with string concatenation, so a null make or model shows up as the text "null".
        carModel.setText(vehicleModel.getVehicleMake() + " " + vehicleModel.getVehicleModel());
        carColor.setText(vehicleModel.getVehicleColor());
        carYearOfManufacture.setText(vehicleModel.getYearOfManufacture());
        vehicleInsuredBy.setText(vehicleModel.getInsurenceProvider());
        vehicleInsuredUpTo.setText(vehicleModel.getInsurenceUpto());
        regNumber.setText(vehicleModel.getRegNo());
        imeiNumber.setText(vehicleModel.getIMEINumber());
        simNumber.setText(vehicleModel.getSimNumber());
        serialNumber.setText(vehicleModel.getSerialNumber());
        if (vehicleModel.getVehicleImage() != null) {
            byte[] imageBytes = vehicleModel.getVehicleImage();
            // decodeByteArray returns null for bytes it cannot decode, in which case the image
            // from the layout stays.
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bm != null) {
                carImage.setImageBitmap(bm);
            }
        }
        // When user is null, the star and the make-default option keep the visibility set in the
        // layout.
        if (homeActivity.user != null) {
            // The default car id is matched against the IMEI number ignoring case, e.g. "ab12"
            // matches "AB12".
            if (homeActivity.user.getDefaultCarId() != null && homeActivity.user.getDefaultCarId().equalsIgnoreCase(vehicleModel.getIMEINumber())) {
                makeDefault.setVisibility(View.GONE);
                defaultStar.setVisibility(View.VISIBLE);
            } else {
                makeDefault.setVisibility(View.VISIBLE);
                defaultStar.setVisibility(View.GONE);
            }
        }
        // Vehicles whose device type is "secondary" lose the edit and delete options, but can
        // still be made the default.
        if(vehicleModel.getDeviceType()!=null && vehicleModel.getDeviceType().equalsIgnoreCase("secondary")){
            edit.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        }
        return view;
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
        // Every click first closes the menu and shows editBtn again, so tapping the background or
        // any menu item closes it; only editBtn opens it.
        editLayout.setVisibility(View.GONE);
        editBtn.setVisibility(View.VISIBLE);
        if (v==editBtn) {
            editLayout.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
        }
        else if (v==edit){
            onButtonPressed(FragmentEnum.EDIT_VEHICLE);
        }
        else if(v==delete){
            deleteVehicle();
        }
        else if(v==makeDefault){
            makeDefault();
        }
        else if(v==backBtn){
            // Pops the back stack directly instead of going through the listener.
            homeActivity.getSupportFragmentManager().popBackStack();
        }

    }
    /**
     * Deletion is allowed only when the user has a default vehicle and this vehicle is not it.
     * Example: with default id "111", deleting IMEI "222" asks for confirmation, while deleting
     * "111" shows the cannot-delete dialog. With no default set, nothing can be deleted.
     */
    private void deleteVehicle() {
        if(homeActivity.user.getDefaultCarId()!=null) {
            if (!homeActivity.user.getDefaultCarId().equalsIgnoreCase(vehicleModel.getIMEINumber())) {
                new AlertDialog.Builder(homeActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Delete Vehicle")
                        .setMessage("Are you sure you want to delete this vehicle?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request starts only after the user confirms; choosing No
                                // just closes the dialog.
                                deleteVehicleAsyncTask(vehicleModel);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                Utils.showDialogOk("Sorry", "You cannot delete your default vehicle", homeActivity);
            }
        }
        else {
            Utils.showDialogOk("Sorry", "You need to set a default vehicle, before deleting any vehicle", homeActivity);
        }
    }

    /**
     * Builds a UserModal holding just the user id and the new default car id; the callback later
     * saves this same object to the local database. The JSON sends that id under the key
     * defaultVehicleId.
     */
    private void makeDefault() {
        UserModal user = new UserModal();
        user.setUserId(homeActivity.user.getUserId());
        user.setDefaultCarId(vehicleModel.getIMEINumber());
        JsonObject json = new JsonObject();
        json.addProperty("userId", user.getUserId());
        json.addProperty("defaultVehicleId", vehicleModel.getIMEINumber());

        setDefaultVehicleAsyncTask(user, json);
    }
    @Override
    public void onResume() {
        // getView is non-null here because onResume runs after onCreateView has returned the view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
    /**
     * The user id sent is the Email value stored at sign-up. It is encoded with Uri.encode, while
     * the IMEI number is appended as it is. With no body set, Ion sends a GET request.
     */
    private boolean deleteVehicleAsyncTask(VehicleModel vehicleModel) {
        boolean deleteVehicleSuccessfull = false;
        String URL;
        String userId = Utils.getDefaults("Email", homeActivity);

        URL = UrlConstants.BASE_URL + "deleteVehicle?userId=" + Uri.encode(userId) + "&rakshaid=" + vehicleModel.getIMEINumber();
        // Replaces any spaces still left in the URL, such as spaces in the IMEI part, with %20.
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);
        Utils.showLoader(homeActivity, "Deleting vehicle...");

        Ion.with(homeActivity)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Utils.hideLoader();
                        // The reply is read through Gson; only a status of "Error" (any case)
                        // counts as failure, so a non-null reply without a status key is treated
                        // as success.
                        if (result != null && result.has("status") && result.get("status").getAsString().equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", result.get("message").getAsString(), getActivity());
                        } else if (result != null) {
                            System.out.println("Result: " + result);
                            DatabaseHelper dbHelper = new DatabaseHelper(homeActivity);
                            dbHelper.createVehiclesTable();
                            // The local row is removed by IMEI only after the server has accepted
                            // the delete.
                            dbHelper.deleteVehicleData(vehicleModel.getIMEINumber());
                            // The back-stack pop is skipped if the fragment has already left its
                            // activity, but the local delete still happens.
                            if (isAdded()) homeActivity.getSupportFragmentManager().popBackStack();
                        } else if (isAdded()) {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return deleteVehicleSuccessfull;
    }

    /**
     * currentUser is final so the callback can read the new default id from it once the server
     * replies.
     */
    private boolean setDefaultVehicleAsyncTask(final UserModal currentUser, JsonObject json) {
        boolean setDefaultVehicleSuccessfull = false;
        String URL = UrlConstants.BASE_URL+"setdefaultVehicle";
        System.out.println(URL);
        // The URL is a fixed path, so this replacement only matters if BASE_URL itself contains
        // spaces.
        URL = URL.replaceAll(" ", "%20");
        showLoader();
        System.out.println(URL);
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        hideLoader();
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // Both in-memory user objects are updated so other screens see
                                    // the new default without reloading.
                                    homeActivity.user.setDefaultCarId(currentUser.getDefaultCarId());
                                    MainActivity.loggedInUser.setDefaultCarId(currentUser.getDefaultCarId());
                                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                                    dbHelper.updateUserBasicData(currentUser);
                                    // The star and menu are updated just before the screen is
                                    // popped.
                                    defaultStar.setVisibility(View.VISIBLE);
                                    makeDefault.setVisibility(View.GONE);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else if (isAdded()) {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return setDefaultVehicleSuccessfull;
    }


    /**
     * This loader text is used only for the default change; deletion calls Utils.showLoader
     * directly with its own text.
     */
    private void showLoader() {
        Utils.showLoader(getActivity(), "Changing default vehicle...");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }
    /**
     * Implemented by the host activity; onButtonPressed forwards actions such as EDIT_VEHICLE
     * through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
