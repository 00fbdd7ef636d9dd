/*
 * Collects a tracking device's IMEI, SIM number and serial number during signup, filled from a QR
 * scan, from a typed serial looked up on the server, or from a draft saved earlier. Every click
 * goes through onClick. A scan first passes the camera-permission flow, and its result comes back
 * through onActivityResult into a lookup request whose reply fills the three fields. Proceed
 * validates the fields and posts them; on success it replaces the local draft with the new vehicle
 * and asks the host, through OnFragmentInteractionListener, for the profile-details screen. Save
 * and exit stores the fields as a draft row and sets a flag that makes onCreateView refill the
 * form on the next visit.
 */
package in.nortatec.safedriveapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.FragmentIntentIntegrator;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddDeviceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddDeviceFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onAttach and cleared in onDetach, so navigation requests made after detach find it
     * null and are dropped.
     */
    private OnFragmentInteractionListener mListener;

	private Button proceedBtn;
    private Button saveAndExitBtn;
	private TextView IMEINumber;
	private TextView serialNumber;
	private TextView simNumber;
	private TextView errorIMEI;
	private TextView errorSerial;
	private TextView errorSim;
	private Button scanQrCode;
    private TextView skipBtn;
	private LinearLayout buttonLayout;
	private ImageView manualEntryBtn;
	/**
	 * Validated vehicles are handed to the host through its vehicle field before any request is
	 * sent.
	 */
	MainActivity mainActivity;

	public AddDeviceFragment() {
        // Required empty public constructor
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// MainActivity.
		mainActivity = (MainActivity) getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// The help button is part of the activity layout, not this fragment's view, so it is
		// looked up on the activity and may be absent.
		ImageView helpBtn  = (ImageView)getActivity().findViewById(R.id.help_button);
		if(helpBtn!=null)
			helpBtn.setVisibility(View.VISIBLE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);

		IMEINumber = (TextView)view.findViewById(R.id.imei);
		serialNumber = (TextView)view.findViewById(R.id.serial_number);
		simNumber = (TextView)view.findViewById(R.id.sim_number);
		proceedBtn = (Button)view.findViewById(R.id.btn_proceed);
        saveAndExitBtn = (Button)view.findViewById(R.id.btn_save);
		errorIMEI = (TextView)view.findViewById(R.id.error_imei);
		errorSerial = (TextView)view.findViewById(R.id.error_serialnumber);
		errorSim = (TextView)view.findViewById(R.id.error_sim_number);
        scanQrCode = (Button)view.findViewById(R.id.btn_scan);
        skipBtn = (TextView)view.findViewById(R.id.btn_skip);
        buttonLayout = (LinearLayout)view.findViewById(R.id.button_layout);
		manualEntryBtn = (ImageView)view.findViewById(R.id.btn_manual_entry);

        proceedBtn.setOnClickListener(this);
        saveAndExitBtn.setOnClickListener(this);
        scanQrCode.setOnClickListener(this);
        skipBtn.setOnClickListener(this);
		manualEntryBtn.setOnClickListener(this);

		errorIMEI.setVisibility(View.GONE);
		errorSerial.setVisibility(View.GONE);
		errorSim.setVisibility(View.GONE);

        // The draft is restored only when the last save-and-exit came from this screen. The null
        // check must come first because equalsIgnoreCase is called on the returned value.
        if(Utils.getDefaults("Saved",getActivity()) != null && Utils.getDefaults("Saved",getActivity()).equalsIgnoreCase("addDevice")){
			setData();
        }


        return view;
    }

    /**
     * Does nothing when no listener is attached, for example when a network reply arrives after
     * the fragment was detached.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so a host that cannot navigate is caught before the first
        // button press.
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
        // Views are compared by identity with the fields bound in onCreateView; a click from any
        // other view matches no branch and is ignored.
        if(v==proceedBtn){
            saveAndValidate();
        }else if(v== saveAndExitBtn){
            saveAndExit();
        }else if(v==scanQrCode){
            askForCameraPermission();
        }else if(v==skipBtn){
			// Without internet access, skip does nothing and shows no message.
			if(NetworkUtil.hasInternetAccess(getActivity())) {
				checkAndSkip();
			}
        }else if(v==manualEntryBtn){
			showManualEntryForm();
        }
	}

	/**
	 * Runs the same checks as saveAndValidate, but sends the fields to checkDeviceAsyncTask and
	 * does not set the model's id.
	 */
	private void saveAndProceed() {
		errorIMEI.setVisibility(View.GONE);
		errorSerial.setVisibility(View.GONE);
		errorSim.setVisibility(View.GONE);

		String imeiNumber = IMEINumber.getText().toString();
		String simNumber1 = simNumber.getText().toString();
		String serialNumber1 = serialNumber.getText().toString();

		boolean hasError = false;
		// Length is checked on the trimmed text, but the untrimmed text is what gets stored. A
		// 14-character IMEI fails, and so does a 16-character one.
		if (imeiNumber.trim().length() != 15) {
			hasError = true;
			errorIMEI.setVisibility(View.VISIBLE);
		}

		// Needs at least 10 characters after trimming; "9876543210" passes and "987654321" fails.
		if (simNumber1.trim().length() < 10) {
			hasError = true;
			errorSim.setVisibility(View.VISIBLE);
		}

		// Needs at least 6 characters after trimming; "ABC12" fails and "ABC123" passes.
		if (serialNumber1.trim().length() <= 5) {
			hasError = true;
			errorSerial.setVisibility(View.VISIBLE);
		}

		// Every check runs regardless of earlier failures, so all invalid fields show their errors
		// at once.
		if (!hasError) {

			VehicleModel vehicleModel = new VehicleModel();
			vehicleModel.setIMEINumber(imeiNumber);
			vehicleModel.setSimNumber(simNumber1);
			vehicleModel.setSerialNumber(serialNumber1);
			vehicleModel.setVehicleName("My Vehicle");

			// The host receives the model even when the connectivity check below then fails.
			mainActivity.vehicle = vehicleModel;

			if(Utils.hasInternetAccess(getActivity())){
				String userId = Utils.getDefaults("Email", getActivity());
				JsonObject json = new JsonObject();
				json.addProperty("userId", userId);
				json.addProperty("IMEINumber",vehicleModel.getIMEINumber());
				json.addProperty("simNumber",vehicleModel.getSimNumber());
				json.addProperty("serialNumber", vehicleModel.getSerialNumber());

				checkDeviceAsyncTask(vehicleModel,json);
			}else {
				Utils.showDialogOk("No internet","Please check your internet connectivity",getActivity());
			}
		}
	}

    /**
     * Asks the server whether the signed-in user is a secondary user and, if so, skips device
     * entry and goes straight to profile details.
     */
    private void checkAndSkip(){
        String userId = Utils.getDefaults("Email",getActivity());
        String phone = Utils.getDefaults("Phone",getActivity());
        // Only the user id is passed through Uri.encode. The phone is appended as stored, so a
        // space in it becomes "%20" only through the replaceAll below; for example, "98 76"
        // becomes "98%2076".
        String URL = UrlConstants.BASE_URL+"checkSecondaryUser/?userId="+Uri.encode(userId)+"&mobile="+phone;
        System.out.println(URL);
        Utils.showLoader(getActivity(),"Validating...");

        URL = URL.replaceAll(" ","%20");
        System.out.println(URL);

        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The loader is hidden before the isAdded check, so it is cleared even
                        // when the fragment is gone.
                        Utils.hideLoader();
                        // Stops if the fragment was detached while the request ran, since
                        // getActivity and getString would no longer be usable.
                        if(!isAdded()) return;
                        if(result!=null){
                            try{
                                JSONObject response = new JSONObject(result.toString());
                                // A status of "Error" in any letter case shows the server's
                                // message; any other status counts as success. A missing status
                                // key throws JSONException, which is caught below and only
                                // printed.
                                if(response.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("Error",response.getString("message"),AddDeviceFragment.this.getActivity());
                                }else{
                                    // Records that signup continues at personal details and marks
                                    // the user as secondary before navigating.
                                    Utils.setDefaults("LastScreen","signupPersonalDetails",AddDeviceFragment.this.getActivity());
                                    Utils.setDefaults("SecondaryUser","true",AddDeviceFragment.this.getActivity());
                                    onButtonPressed(FragmentEnum.SIGNUP_PROFILE_DETAILS);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }else{
                            // A null result means the request or JSON parsing failed; the
                            // exception itself is not inspected, and a generic message is shown
                            // instead.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message, getActivity());
                        }
                    }
                });
    }

    /**
     * Stores whatever is typed, including empty strings, with no validation. The row is marked as
     * the draft by vehicleId "Saved".
     */
    private void saveAndExit() {
        VehicleModel currentVehicle = new VehicleModel();

        String imeiNumber = IMEINumber.getText().toString();
        String simNumber1 = simNumber.getText().toString();
        String serialNumber1 = serialNumber.getText().toString();

        currentVehicle.setVehicleId("Saved");
        currentVehicle.setIMEINumber(imeiNumber);
        currentVehicle.setSimNumber(simNumber1);
        currentVehicle.setSerialNumber(serialNumber1);

        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        // Every database read or write in this class is preceded by createVehiclesTable on a fresh
        // helper.
        dbhelper.createVehiclesTable();
        dbhelper.insertVehicleData(currentVehicle);

        // onCreateView checks this flag to decide whether to call setData.
        Utils.setDefaults("Saved","addDevice",getActivity());
        // Finishes the whole host activity, not just this fragment.
        getActivity().finish();

    }

    // The draft is the row whose vehicleId is "Saved"; getVehicleData(String) and deleteVehicleData match the IMEI.
    private VehicleModel savedDraft(DatabaseHelper dbhelper){
        // Returns the first matching row only, or null when the table holds no draft.
        for (VehicleModel vehicle : dbhelper.getVehicleData()) {
            if ("Saved".equals(vehicle.getVehicleId())) return vehicle;
        }
        return null;
    }

    /**
     * Refills the form from the stored draft. Only a non-empty IMEI swaps the scan button for the
     * button row, because only then can the user proceed without scanning; SIM and serial are
     * filled even when they are empty strings.
     */
    private void setData(){

        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        dbhelper.createVehiclesTable();

        VehicleModel currentVehicle = savedDraft(dbhelper);
        if(currentVehicle!=null){
            String imeiNumber = currentVehicle.getIMEINumber();
            String simNumber1 = currentVehicle.getSimNumber();
            String serialNumber1 = currentVehicle.getSerialNumber();
            if(imeiNumber!=null && imeiNumber.length()>0){
                IMEINumber.setText(imeiNumber);
				buttonLayout.setVisibility(View.VISIBLE);
                scanQrCode.setVisibility(View.GONE);
            }
            if(simNumber1!=null){
                simNumber.setText(simNumber1);
            }
            if(serialNumber1!=null){
                serialNumber.setText(serialNumber1);
            }
        }

    }




    /**
     * Sends the fields as a JSON body to checkDevice. It returns false at once, and the outcome is
     * handled only in the callback.
     */
    private boolean checkDeviceAsyncTask(final VehicleModel vehicle, JsonObject json) {
        boolean checkDeviceSuccessfull=false;
        final VehicleModel currentVehicle = vehicle;
        String URL = UrlConstants.BASE_URL+"checkDevice";
        System.out.println(URL);
        URL = URL.replaceAll(" ","%20");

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
                        if(!isAdded()) return;
                        if(result!=null){
                            try{
                                JSONObject response = new JSONObject(result.toString());
                                // On a server error, all three fields are cleared, so the user
                                // must scan or type again.
                                if(response.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("",response.getString("message"),getActivity());
                                    IMEINumber.setText("");
                                    serialNumber.setText("");
                                    simNumber.setText("");
                                }else{
									DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
									dbhelper.createVehiclesTable();
									// On success, the vehicle is stored as the draft row, and the
									// host is asked for the add-vehicles screen.
									currentVehicle.setVehicleId("Saved");
									dbhelper.insertVehicleData(currentVehicle);
                                    Utils.setDefaults("LastScreen","addVehicle",getActivity());
                                    onButtonPressed(FragmentEnum.ADD_VEHICLES);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }else{
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message, getActivity());
                        }
                    }
                });

        return checkDeviceSuccessfull;
    }

    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides any open keyboard on every resume. getView is non-null here because onCreateView
        // always returns a view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    private void showLoader() {
        // Shared by the device check, the QR lookup and the add request; checkAndSkip shows its
        // own "Validating..." text instead.
        Utils.showLoader(getActivity(),"Saving device...");

    }

    private void hideLoader() {
        Utils.hideLoader();
    }


	/**
	 * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment AddDeviceFragment.
	 */
	public static AddDeviceFragment newInstance(String param1, String param2) {
		AddDeviceFragment fragment = new AddDeviceFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes that are not the scanner's, so other
        // results pass through untouched. A cancelled scan gives null contents and is ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            String code = scanResult.getContents();
            if(code!=null){
                getDeviceDetailsAsyncTask(code);
            }

        }
    }


    /**
     * Looks up device details by a code, from either a QR scan or the manual serial dialog.
     * Uri.encode already turns spaces into %20, and the replaceAll handles anything left in the
     * base URL.
     */
    private boolean getDeviceDetailsAsyncTask(String code) {
        boolean deviceDetailsSuccessfull=false;
        String URL = UrlConstants.BASE_URL+"qrstring_find/?qrstring="+Uri.encode(code);
        System.out.println(URL);
        URL = URL.replaceAll(" ","%20");

        showLoader();

        System.out.println(URL);

        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        hideLoader();
                        if(!isAdded()) return;
                        if(result!=null){
                            try{
                                JSONObject response = new JSONObject(result.toString());
                                if(response.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("",response.getString("message"),getActivity());

                                }else{
                                    // Passes the raw reply text on, and setDeviceData parses it
                                    // again for the nested device object.
                                    setDeviceData(result.toString());
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }else{
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message, getActivity());
                        }
                    }
                });

        return deviceDetailsSuccessfull;
    }

    /**
     * Expects a "device" object with imei_number, sim_number and serial_number. All three are read
     * before any field is set, so a missing key throws JSONException and leaves the form
     * unchanged.
     */
    private void setDeviceData(String result){
        try {
            JSONObject mainObj = new JSONObject(result);
            JSONObject deviceObj = mainObj.getJSONObject("device");
            String imeiNumber = deviceObj.getString("imei_number");
            String simNumber1 = deviceObj.getString("sim_number");
            String serialNumber1 = deviceObj.getString("serial_number");
            if(imeiNumber!=null){
                IMEINumber.setText(imeiNumber);
                buttonLayout.setVisibility(View.VISIBLE);
                scanQrCode.setVisibility(View.GONE);
            }
            if(simNumber1!=null){
                simNumber.setText(simNumber1);
            }
            if(serialNumber1!=null){
                serialNumber.setText(serialNumber1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


	/**
	 * Returns true when validation failed. A false result only means the request may have been
	 * sent, not that it succeeded.
	 */
	private boolean saveAndValidate() {
		errorIMEI.setVisibility(View.GONE);
		errorSerial.setVisibility(View.GONE);
		errorSim.setVisibility(View.GONE);

		String imeiNumber = IMEINumber.getText().toString();
		String simNumber1 = simNumber.getText().toString();
		String serialNumber1 = serialNumber.getText().toString();

		boolean hasError = false;
		if (imeiNumber.trim().length() != 15) {
			hasError = true;
			errorIMEI.setVisibility(View.VISIBLE);
		}

		if (simNumber1.trim().length() < 10) {
			hasError = true;
			errorSim.setVisibility(View.VISIBLE);
		}

		if (serialNumber1.trim().length() <= 5) {
			hasError = true;
			errorSerial.setVisibility(View.VISIBLE);
		}

		if (!hasError) {

			VehicleModel vehicleModel = new VehicleModel();
			vehicleModel.setIMEINumber(imeiNumber);
			vehicleModel.setSimNumber(simNumber1);
			vehicleModel.setSerialNumber(serialNumber1);
			vehicleModel.setVehicleName("My Vehicle");
            // The IMEI also serves as the model's id.
            vehicleModel.setId(imeiNumber);

            mainActivity.vehicle = vehicleModel;

			if(Utils.hasInternetAccess(getActivity())){
				String userId = Utils.getDefaults("Email", getActivity());
				JsonObject json = new JsonObject();
				json.addProperty("userId", userId);
				json.addProperty("IMEINumber",vehicleModel.getIMEINumber());
				json.addProperty("simNumber",vehicleModel.getSimNumber());
				json.addProperty("serialNumber", vehicleModel.getSerialNumber());

				addVehicleAsyncTask(vehicleModel, json);
			}else {
				Utils.showDialogOk("No internet","Please check your internet connectivity",getActivity());
			}
		}
		return hasError;
	}


	/**
	 * Posts the validated fields to addVehicleV2. Like the other request methods, it returns false
	 * at once and handles the outcome in the callback.
	 */
	private boolean addVehicleAsyncTask(final VehicleModel vehicle, JsonObject json) {
		boolean addVehicleSuccessfull = false;

		showLoader();

		final VehicleModel currentVehicle = vehicle;
		String URL = UrlConstants.BASE_URL + "addVehicleV2";
		System.out.println(URL);
		URL = URL.replaceAll(" ", "%20");

		System.out.println(URL);

		Ion.with(getActivity())
				.load(URL)
				.setJsonObjectBody(json)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        hideLoader();
                        if (!isAdded()) return;
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("", response.getString("message"), getActivity());
									// On a server error, the scan button is shown again in place
									// of the button row; the typed fields are kept.
									buttonLayout.setVisibility(View.GONE);
									scanQrCode.setVisibility(View.VISIBLE);
                                }else{
                                    DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
									dbhelper.createVehiclesTable();
									// Removes the draft by its IMEI before inserting the
									// registered vehicle, so setData finds no draft afterwards.
									// savedDraft reads the table again on each of its two calls.
									if (savedDraft(dbhelper) != null) dbhelper.deleteVehicleData(savedDraft(dbhelper).getIMEINumber());
									dbhelper.deleteVehicleData("SavedVehicle");
									dbhelper.insertVehicleData(currentVehicle);
                                    Utils.setDefaults("LastScreen","signupPersonalDetails",getActivity());
                                    // Navigates directly through the listener, with the same null
                                    // guard as onButtonPressed.
                                    if (mListener  != null) {
                                        mListener.onFragmentInteraction(FragmentEnum.SIGNUP_PROFILE_DETAILS);
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
		return addVehicleSuccessfull;
	}

	/**
	 * Below API 23, permissions are granted at install time, so the scan starts directly. On newer
	 * versions the scan waits for the permission callback.
	 */
	private void askForCameraPermission(){
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				// When a rationale is due, a dialog explains first, and the request is made on
				// dismiss, whether by OK or by back.
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Camera access needed");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setMessage("please confirm Camera access");
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@TargetApi(Build.VERSION_CODES.M)
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// Requested through the fragment rather than the activity, so the
							// result is delivered to this fragment's onRequestPermissionsResult.
							requestPermissions(
									new String[]{Manifest.permission.CAMERA},
									PERMISSION_REQUEST_CAMERA);
						}
					});
					builder.show();
				} else {
					// No explanation needed; request the permission
					requestPermissions(
							new String[]{Manifest.permission.CAMERA},
							PERMISSION_REQUEST_CAMERA);
				}
			} else {
                new FragmentIntentIntegrator(AddDeviceFragment.this).initiateScan();
			}
		}else{
            new FragmentIntentIntegrator(AddDeviceFragment.this).initiateScan();
        }
	}

	/**
	 * The switch below matches the literal 3, so this value and that case must change together.
	 */
	static int PERMISSION_REQUEST_CAMERA=3;
	@Override
	public void onRequestPermissionsResult(int requestCode
			, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			// camera permission request code
			case 3: {
				// If permission granted start the QR scan.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new FragmentIntentIntegrator(AddDeviceFragment.this).initiateScan();
				}else{
					Toast.makeText(getActivity(),"No permission for camera",Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Lets the user type a serial number, which is sent to the same lookup as a scanned QR code. A
	 * successful reply fills the form just as a scan does.
	 */
	private void showManualEntryForm(){
		final Dialog dlg = new Dialog(getActivity(), R.style.MyDialogTheme);
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.serailnumber_manualentry_dialog);
		dlg.show();

		final EditText serialnumber = (EditText) dlg.findViewById(R.id.serial_number_edt);

		Button submitBtn = (Button)dlg.findViewById(R.id.btn_submit);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Entries of three or fewer characters after trimming are ignored, but the dialog
				// still closes below.
				if(serialnumber.getText().toString().trim().length() > 3){

					// The keyboard is hidden only when the field still has focus.
					if(serialnumber!=null && serialnumber.hasFocus()){
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(serialnumber.getWindowToken(), 0);
					}

					// skip the first three characters of the entered serial number
					String serialNumberText = serialnumber.getText().toString().trim().substring(3);
					getDeviceDetailsAsyncTask(serialNumberText);
				}
				dlg.dismiss();

			}
		});
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * The value names the screen the host should show next; this fragment sends ADD_VEHICLES
		 * or SIGNUP_PROFILE_DETAILS.
		 */
		void onFragmentInteraction(FragmentEnum fragmentEnum);
	}

}
