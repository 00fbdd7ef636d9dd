/*
 * Collects the user's full name, one required emergency contact and an optional secondary user,
 * then either sends them to the server or keeps them locally as a draft. When the "Saved"
 * preference holds "addProfile", onCreateView refills the fields from the local database through
 * setData. onClick first hides every error marker and then dispatches on the view. Proceed runs
 * validateAndSave, which posts JSON through Ion; the callback writes the user and contacts to
 * DatabaseHelper and asks the host for FragmentEnum.ACTIVATE_SERVICE. Save-and-exit stores the
 * unvalidated fields, marks the draft and finishes the activity. The contact buttons set
 * isEmergency, pass through the READ_CONTACTS check and open the contact picker, whose result
 * fills the chosen pair of fields.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. onCreate
 * also casts the host to MainActivity.
 */
public class PersonalDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate. They stay null when the fragment was built
     * with the bare constructor.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set from the host context in onAttach and cleared in onDetach, so every use checks it for
     * null first.
     */
    private OnFragmentInteractionListener mListener;
    private Button saveAndExtBtn,proceedBtn;
    private EditText name,emergencyContactName,emergencycontactNumber,emergencyContactRelationship,
            secondarycontactName,secondarycontactNumber,secondarycontactEmail;
    /**
     * Cast from getActivity() in onCreate. validateAndSave reads its vehicle field for the default
     * car id.
     */
    private MainActivity mainActivity;
    private ImageView emergencycontactInfo,secondarycontactInfo, emergencyContactsBtn,
            secondaryContactsBtn;
    /**
     * Created once in onCreate. saveAndExit and the server callback both write through it; setData
     * builds its own helper instead.
     */
    private DatabaseHelper dbHelper;
    /**
     * Replaced with a new object by each validateAndSave or saveAndExit call and filled by
     * setData. The Ion callback reads this field when the response arrives rather than capturing
     * it, so it stores whatever object the field holds at that moment.
     */
    private EmergencyContactModel emergencyContactModel;
    /**
     * Same lifecycle as emergencyContactModel. It is inserted only when its trimmed name is
     * non-empty.
     */
    private SecondaryUserModel secondaryUserModel;
    /**
     * Hidden in onCreateView whenever a "SecondaryUser" preference exists, so a secondary user
     * can't be entered a second time.
     */
    private LinearLayout secondaryContactsLayout;

    /**
     * Must stay equal to the literal case 2 in onRequestPermissionsResult, or a granted permission
     * would never open the picker.
     */
    static int PERMISSION_REQUEST_CONTACT = 2;
    /**
     * Must stay equal to the literal case (1) in onActivityResult, which is the only request code
     * that handles picker results.
     */
    int PICK_CONTACT = 1;

    /**
     * Chooses which name and number fields a picked contact fills. onClick sets it before the
     * permission check, and onActivityResult reads it only after the picker returns, so the value
     * has to survive that round trip.
     */
    boolean isEmergency = true;

    /**
     * validateAndSave shows these error texts for fields that fail. onClick hides all of them
     * before acting on any click.
     */
    private TextView errorName, errorEmergencyName, errorEmergencyNumber, errorEmergencyRelation, errorSecondaryEmail;
    /**
     * Icons next to the same fields. onClick hides all of them on every click.
     */
    private ImageView wrongName, wrongEmergencyName, wrongEmergencyNumber, wrongEmergencyRelation, wrongSecondaryEmail;

    /**
     * The framework recreates fragments through a public no-argument constructor, so parameters
     * travel in the arguments bundle instead.
     */
    public PersonalDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both values into the arguments bundle so they survive the fragment being recreated.
     * onCreate unpacks them.
     */
    public static PersonalDetailsFragment newInstance(String param1, String param2) {
        PersonalDetailsFragment fragment = new PersonalDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity)getActivity();
        dbHelper = new DatabaseHelper(mainActivity);
        // Null when the fragment was created without newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_personal_details, container, false);

        // Each field must exist in fragment_personal_details. The later casts fail if an id is
        // missing or has another widget type.
        name = (EditText)view.findViewById(R.id.fullname);
        emergencyContactName = (EditText)view.findViewById(R.id.contactname1);
        emergencycontactNumber = (EditText)view.findViewById(R.id.contactphone1);
        emergencyContactRelationship = (EditText)view.findViewById(R.id.relationship);
        secondarycontactName = (EditText)view.findViewById(R.id.contactname2);
        secondarycontactNumber = (EditText) view.findViewById(R.id.contactphone2);
        secondarycontactEmail = (EditText)view.findViewById(R.id.email);


        saveAndExtBtn = (Button)view.findViewById(R.id.btn_save);
        proceedBtn = (Button)view.findViewById(R.id.btn_proceed);
        emergencycontactInfo = (ImageView) view.findViewById(R.id.emergency_contact_info);
        secondarycontactInfo = (ImageView) view.findViewById(R.id.secondary_contact_info);

        emergencyContactsBtn = (ImageView) view.findViewById(R.id.emergency_contacts_btn);
        secondaryContactsBtn = (ImageView) view.findViewById(R.id.secondary_contacts_btn);
        secondaryContactsLayout = (LinearLayout) view.findViewById(R.id.secondary_contacts_layout);

        errorName = (TextView) view.findViewById(R.id.error_name);
        errorEmergencyName = (TextView) view.findViewById(R.id.error_emergency_name);
        errorEmergencyNumber = (TextView) view.findViewById(R.id.error_emergency_number);
        errorEmergencyRelation = (TextView) view.findViewById(R.id.error_relationship);
        errorSecondaryEmail = (TextView) view.findViewById(R.id.error_email);

        wrongName = (ImageView) view.findViewById(R.id.wrong_name);
        wrongEmergencyName = (ImageView) view.findViewById(R.id.wrong_emergency_name);
        wrongEmergencyNumber = (ImageView) view.findViewById(R.id.wrong_emergency_number);
        wrongEmergencyRelation = (ImageView) view.findViewById(R.id.wrong_relationship);
        wrongSecondaryEmail = (ImageView) view.findViewById(R.id.wrong_email);


        // All six clickable views share this fragment's onClick, which tells them apart by
        // comparing object references.
        saveAndExtBtn.setOnClickListener(this);
        proceedBtn.setOnClickListener(this);
        emergencycontactInfo.setOnClickListener(this);
        secondarycontactInfo.setOnClickListener(this);
        emergencyContactsBtn.setOnClickListener(this);
        secondaryContactsBtn.setOnClickListener(this);

        // The null check comes before equalsIgnoreCase because the preference is absent on first
        // use. "addProfile" is written only by saveAndExit, and the server callback clears it, so
        // only an unsent draft is reloaded.
        if(Utils.getDefaults("Saved",getActivity()) != null && Utils.getDefaults("Saved",
                getActivity()).equalsIgnoreCase("addProfile"))
            setData();

        // Check for secondary user. If it is previously added then hide the option
        if(Utils.getDefaults("SecondaryUser",getActivity())!=null)
            secondaryContactsLayout.setVisibility(View.GONE);


        // Keeps the soft keyboard closed when the form first appears. onResume repeats this on
        // every return to the screen.
        Utils.hideKeyboard(getActivity());
        return view;
    }

    /**
     * Forwards the action to the host only while it is attached, and does nothing otherwise.
     */
    public void onButtonPressed(FragmentEnum action) {
        if (mListener != null) {
            mListener.onFragmentInteraction(action);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so later code only has to handle the null set by onDetach.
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
        // Dropping the reference keeps a late callback from reaching an activity that is no longer
        // attached.
        mListener = null;
    }

    /**
     * Implemented by the host activity. This fragment calls it with ACTIVATE_SERVICE after a
     * successful server save.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum action);
    }

    @Override
    public void onClick(View v) {
        // Clearing every marker first means only the errors from the latest Proceed click stay
        // visible. Any other button also clears them.
        errorName.setVisibility(View.GONE);
        errorEmergencyName.setVisibility(View.GONE);
        errorEmergencyNumber.setVisibility(View.GONE);
        errorEmergencyRelation.setVisibility(View.GONE);
        errorSecondaryEmail.setVisibility(View.GONE);

        wrongName.setVisibility(View.GONE);
        wrongEmergencyName.setVisibility(View.GONE);
        wrongEmergencyNumber.setVisibility(View.GONE);
        wrongEmergencyRelation.setVisibility(View.GONE);
        wrongSecondaryEmail.setVisibility(View.GONE);

        // Reference comparison works because each field holds the exact view instance bound in
        // onCreateView.
        if (v == saveAndExtBtn) {

            saveAndExit();


        } else if (v == proceedBtn) {
            validateAndSave();


        }else if (v==emergencycontactInfo) {
            showEmergencyInfo();

        } else if (v==secondarycontactInfo) {
            showSecondaryInfo();
        }
        else if (v == emergencyContactsBtn) {
            // Recorded before the permission request because the grant and the picker result both
            // come back later in separate callbacks.
            isEmergency = true;
            askForContactPermission();
        }

        else if (v == secondaryContactsBtn) {
            isEmergency = false;
            askForContactPermission();
        }

    }

    /**
     * Hides the keyboard, then checks the trimmed fields. Full name and all three emergency fields
     * must be non-empty, and the secondary email is checked only when one was typed. All checks
     * run, so several errors can appear at once: a name of "  " trims to "" and shows errorName
     * alongside any other failures. The return value only reports whether the fields passed.
     * Saving happens asynchronously, and only when NetworkUtil reports internet access.
     */
    private boolean validateAndSave() {
        // getCurrentFocus returns null when no view has focus, so the keyboard is hidden only when
        // a focused view exists.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        boolean isValidated = true;
        String userId = Utils.getDefaults("Email",getActivity());
        String phone = Utils.getDefaults("Phone",getActivity());
        // The "Email" preference serves as both user id and email. "Phone" comes from preferences,
        // not from this form.
        String email = userId;

        String name = this.name.getText().toString().trim();
        String emergencyContactName = this.emergencyContactName.getText().toString().trim();
        String emergencyContactNumber = this.emergencycontactNumber.getText().toString().trim();
        String emergencyContactRelationship = this.emergencyContactRelationship.getText().toString().trim();

        String secondaryContactName = this.secondarycontactName.getText().toString().trim();
        String secondaryContactNumber = this.secondarycontactNumber.getText().toString().trim();
        String secondaryContactEmail = this.secondarycontactEmail.getText().toString().trim();

        if(name.length() == 0) {
            errorName.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        if(emergencyContactName.length() == 0) {
            errorEmergencyName.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        if(emergencyContactNumber.length() == 0) {
            errorEmergencyNumber.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        if(emergencyContactRelationship.length() == 0) {
            errorEmergencyRelation.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        // An empty email is accepted. Only a non-empty one must pass Utils.isEmailValid.
        if(secondaryContactEmail.length() > 0) {
            if( !Utils.isEmailValid(secondaryContactEmail)){
                errorSecondaryEmail.setVisibility(View.VISIBLE);
                isValidated = false;
            }
        }

        if(isValidated) {
            UserModal user = new UserModal();

            user.setUserId(userId);
            user.setEmail(email);
            user.setPhone(phone);
            user.setName(name);
            // mainActivity.vehicle must be non-null here, or this line throws. If the local
            // vehicle table has rows, the block below overwrites this value.
            user.setDefaultCarId(mainActivity.vehicle.getIMEINumber());

            emergencyContactModel = new EmergencyContactModel();
            emergencyContactModel.setName(emergencyContactName);
            emergencyContactModel.setMobileNo(emergencyContactNumber);
            emergencyContactModel.setRelationship(emergencyContactRelationship);

            secondaryUserModel = new SecondaryUserModel();
            secondaryUserModel.setEmailId(secondaryContactEmail);
            secondaryUserModel.setName(secondaryContactName);
            secondaryUserModel.setMobileNo(secondaryContactNumber);

            // Save default car Id of the user
            if(dbHelper!=null) {
                // As elsewhere in this class, the matching create-table call runs before the table
                // is read or written.
                dbHelper.createVehiclesTable();
                ArrayList< VehicleModel> vehicleModels = dbHelper.getVehicleData();
                // The first vehicle row wins. With an empty table, the id from
                // mainActivity.vehicle is kept.
                if(vehicleModels.size()>0) {
                    user.setDefaultCarId(vehicleModels.get(0).getIMEINumber());
                }
            }
            // MyProfileFragment.imageBytes is a static shared across fragments. It is attached
            // only when another screen has set it.
            if(MyProfileFragment.imageBytes!=null){
                user.setUserImage(MyProfileFragment.imageBytes);
            }

            // call Web api asynk task
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                // These keys form the request body. The secondary fields are always sent, as empty
                // strings when left blank.
                JsonObject json = new JsonObject();
                json.addProperty("username", user.getUserId());
                json.addProperty("fullName", user.getName());
                json.addProperty("emergency_contact_name", emergencyContactModel.getName());
                json.addProperty("emergency_contact_phone", emergencyContactModel.getMobileNo());
                json.addProperty("emergency_contact_relation", emergencyContactModel.getRelationship());
                json.addProperty("secondary_user_name", secondaryUserModel.getName());
                json.addProperty("secondary_user_phone", secondaryUserModel.getMobileNo());
                json.addProperty("secondary_user_email", secondaryUserModel.getEmailId());
                json.addProperty("defaultcarid", user.getDefaultCarId());

                // call async task
                addProfileDataAsyncTask(user, json);
            }
        }

        return isValidated;
    }

    /**
     * Shows the loader, queues the POST and returns at once. The server's answer is handled only
     * in the callback, which is where storage and navigation happen.
     */
    private boolean addProfileDataAsyncTask(final UserModal user, JsonObject json) {
        boolean addProfileSuccessfull = false;

        showLoader();
        String URL = UrlConstants.BASE_URL + "saveProfileDataV3";
        System.out.println(URL);

        // Encode URL to avoid "url can not contain spaces" issue
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);

        // Ion sends the Gson object as a JSON body and parses the reply as a JsonObject on
        // completion.
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception error, JsonObject result) {
                        // The loader is dismissed before the isAdded check, so it closes even if
                        // the fragment has left its activity.
                        hideLoader();
                        // Once detached, getActivity() is null and getString throws, so nothing
                        // below runs.
                        if (!isAdded()) return;
                        // result is null when the request or JSON parsing failed. That case gets
                        // the generic API error dialog.
                        if (result != null) {
                            try {
                                // The reply is re-parsed with org.json so getString can be used.
                                // getString throws when a key is missing, and the catch below
                                // handles that.
                                JSONObject response = new JSONObject(result.toString());
                                // A status of "Error", compared without case, shows the server's
                                // message and stores nothing locally.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // emergencyContactId is required in a success reply.
                                    // secondaryId is optional and defaults to an empty string.
                                    String emergencycontactId = response.getString("emergencyContactId");
                                    String secondarycontactId="";
                                    if(response.has("secondaryId")){
                                        secondarycontactId = response.getString("secondaryId");
                                    }

                                    // Published through a static so other screens can read the
                                    // signed-in user without querying the database.
                                    MainActivity.loggedInUser = user;
                                    dbHelper.createUserTable();
                                    dbHelper.insertUserBasicData(user);
                                    dbHelper.createEmerencyContactsTable();
                                    dbHelper.createSecondaryUserTable();

                                    // The server's id is attached before the local insert, so the
                                    // stored row matches the server record.
                                    emergencyContactModel.setContactId(emergencycontactId);
                                    dbHelper.insertEmergencyContactsData(emergencyContactModel);

                                    // A secondary user is stored only when its trimmed name is
                                    // non-empty. A number or email alone is not enough.
                                    if (secondaryUserModel.getName().trim().length() > 0) {
                                        secondaryUserModel.setContactId(secondarycontactId);
                                        dbHelper.insertSecondaryUserData(secondaryUserModel);
                                    }
                                    // Records the next screen. Clearing "Saved" stops onCreateView
                                    // from reloading this form as a draft next time.
                                    Utils.setDefaults("LastScreen","activateService",
                                            getActivity());
                                    Utils.setDefaults("Saved",null,getActivity());
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction(FragmentEnum.ACTIVATE_SERVICE);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure, including a missing key or a database error, ends
                                // in the generic API error dialog.
                                e.printStackTrace();
                                Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return addProfileSuccessfull;
    }

    /**
     * The empty string is passed as the loader's message.
     */
    private void showLoader() {
        Utils.showLoader(getActivity(), "");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }

    /**
     * Stores the form locally without validation or any server call, so empty fields are saved as
     * they are. Unlike validateAndSave, the default car id comes only from the local vehicle
     * table. It then marks the draft with "Saved" = "addProfile" and closes the whole host
     * activity.
     */
    private void saveAndExit(){
        String userId = Utils.getDefaults("Email",getActivity());
        String phone = Utils.getDefaults("Phone",getActivity());
        String email = userId;

        String name = this.name.getText().toString().trim();
        String emergencyContactName = this.emergencyContactName.getText().toString().trim();
        String emergencyContactNumber = this.emergencycontactNumber.getText().toString().trim();
        String emergencyContactRelationship = this.emergencyContactRelationship.getText().toString().trim();

        String secondaryContactName = this.secondarycontactName.getText().toString().trim();
        String secondaryContactNumber = this.secondarycontactNumber.getText().toString().trim();
        String secondaryContactEmail = this.secondarycontactEmail.getText().toString().trim();

        UserModal user = new UserModal();

        user.setUserId(userId);
        user.setEmail(email);
        user.setPhone(phone);
        user.setName(name);

        // Save default car ID of the user
        if(dbHelper!=null) {
            dbHelper.createVehiclesTable();
            ArrayList<VehicleModel> vehicleModels = dbHelper.getVehicleData();
            if(vehicleModels.size()>0) {
                user.setDefaultCarId(vehicleModels.get(0).getIMEINumber());
            }
        }


        emergencyContactModel = new EmergencyContactModel();
        emergencyContactModel.setName(emergencyContactName);
        emergencyContactModel.setMobileNo(emergencyContactNumber);
        emergencyContactModel.setRelationship(emergencyContactRelationship);


        secondaryUserModel = new SecondaryUserModel();
        secondaryUserModel.setEmailId(secondaryContactEmail);
        secondaryUserModel.setName(secondaryContactName);
        secondaryUserModel.setMobileNo(secondaryContactNumber);

        dbHelper.createUserTable();
        dbHelper.insertUserBasicData(user);
        dbHelper.createEmerencyContactsTable();
        dbHelper.createSecondaryUserTable();
        dbHelper.insertEmergencyContactsData(emergencyContactModel);

        // Same rule as the server path: a secondary user is inserted only when its trimmed name is
        // non-empty.
        if(secondaryUserModel.getName().trim().length()>0)
            dbHelper.insertSecondaryUserData(secondaryUserModel);

        // This marker makes onCreateView call setData the next time the form opens.
        Utils.setDefaults("Saved","addProfile",getActivity());

        // finish() ends the host activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * Refills the form from local tables. The user row is looked up by the "Email" preference, and
     * its name is applied only when both row and name exist. The first emergency contact row and,
     * if any, the first secondary user row fill their fields.
     */
    private void setData(){
        DatabaseHelper dbhelper=new DatabaseHelper(getActivity());
        dbhelper.createUserTable();
        String userId = Utils.getDefaults("Email",getActivity());
        UserModal user=dbhelper.getUserData(userId);
        if(user!=null){
            String name = user.getName();

            if(name!=null){
                this.name.setText(name);
            }
        }

        dbhelper.createEmerencyContactsTable();
        // Takes the first row returned by getEmergencyContacts.
        emergencyContactModel = dbhelper.getEmergencyContacts().get(0);
        if(emergencyContactModel!=null){
            emergencyContactName.setText(emergencyContactModel.getName());
            emergencycontactNumber.setText(emergencyContactModel.getMobileNo());
            emergencyContactRelationship.setText(emergencyContactModel.getRelationship());
        }

        dbhelper.createSecondaryUserTable();
        // getSecondaryUsers is queried up to three times here. When it returns no rows,
        // secondaryUserModel keeps its previous value, which is null on a freshly created
        // fragment.
        if(dbhelper.getSecondaryUsers()!=null&&dbhelper.getSecondaryUsers().size()>0){
            secondaryUserModel = dbhelper.getSecondaryUsers().get(0);
        }
        if(secondaryUserModel!=null){
            secondarycontactName.setText(secondaryUserModel.getName());
            secondarycontactNumber.setText(secondaryUserModel.getMobileNo());
            secondarycontactEmail.setText(secondaryUserModel.getEmailId());
        }

    }

    /**
     * Runtime permissions apply only from API 23 (M). Below that the permission is granted at
     * install, so the picker opens directly. When a rationale is due, the request is sent from the
     * dialog's dismiss listener. The fragment's own requestPermissions routes the answer to this
     * fragment's onRequestPermissionsResult.
     */
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    // Show an explanation to the user; after the user
                    // sees the explanation, request the permission again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    // Dismissal covers both the OK button and backing out, so the request is made
                    // either way.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        // Needed for lint because requestPermissions is API 23. This code runs
                        // only inside the SDK_INT >= M branch.
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]
                                            {Manifest.permission.READ_CONTACTS}
                                    , PERMISSION_REQUEST_CONTACT);
                        }
                    });
                    builder.show();

                } else {

                    // No explanation needed, we can request the permission.
                    requestPermissions(
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSION_REQUEST_CONTACT);

                }
            } else {
                getContact();
            }
        } else {
            getContact();

        }
    }




    /**
     * The literal 2 must match PERMISSION_REQUEST_CONTACT. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact();


                } else {
                    Toast.makeText(getActivity(),
                            "No permission for contacts",Toast.LENGTH_SHORT).show();

                }
                return;
            }

        }
    }

    /**
     * Opens the system contact picker. The chosen contact returns to onActivityResult under
     * PICK_CONTACT.
     */
    private void getContact(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * Handles only PICK_CONTACT with RESULT_OK. It reads the picked contact's id, display name and
     * HAS_PHONE_NUMBER, then queries that contact's phone rows. With more than one row, it
     * collects distinct space-free numbers and either asks the user to choose or fills the single
     * remaining number. With exactly one row, it fills that number as stored. With no phone, it
     * shows a toast. isEmergency decides which pair of fields is set.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (1):
                if (resultCode == getActivity().RESULT_OK) {

                    Uri contactData = data.getData();
                    // managedQuery ties the cursor to the activity's lifecycle, which is why this
                    // cursor is not closed here.
                    Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                        final String name = c.getString(c
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is read as a string, where "1" means the contact has at
                        // least one number.
                        if (hasPhone.equalsIgnoreCase("1"))
                        {
                            // The contact id is concatenated straight into the selection, and no
                            // selection arguments are passed.
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);


                            if(phones.getCount()>1)
                            {
                                // The array is sized to the row count, but duplicates are skipped.
                                // If two of three rows match after removing spaces, only two slots
                                // are filled and the third stays null, which is why Utils.clean
                                // runs afterwards.
                                final CharSequence[] numbers = new CharSequence[phones.getCount()];
                                int i = 0;
                                // The first moveToNext moves from before the first row onto it.
                                // The while loop then advances until the cursor is past the last
                                // row.
                                if (phones.moveToNext()) {

                            while (phones.isAfterLast() == false)
                            {

                                String phoneNumber = "";

                                // DATA1 holds the phone number in the Phone table.
                                int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                                int phoneTypeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);

                                phoneNumber = phones.getString(phoneNumberIndex);

                                // Remove spaces in phone number
                                phoneNumber = Utils.removeSpaces(phoneNumber);

                                // Add phone number in list only if it is not already added
                               if(!Utils.hasDuplicate(numbers, phoneNumber))
                                   numbers[i++] = phoneNumber;

                                phones.moveToNext();
                            }
                                    // Clean numbers array
                                    final CharSequence[] numberArray = Utils.clean(numbers);

                                    // Asks the user to choose only when more than one distinct
                                    // number remains after cleaning.
                                    if(numberArray.length>1) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Select Number");
                                        // The item index refers to numberArray, the cleaned array,
                                        // not the raw numbers array.
                                        builder.setItems(numberArray, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {

                                                // The cast holds because each element came from
                                                // Cursor.getString.
                                                String number = (String) numberArray[item];

                                                // Check Name and Number is not null
                                                if (name != null && number != null) {
                                                    if (isEmergency) {
                                                        emergencyContactName.setText(name);
                                                        emergencycontactNumber.setText(number);
                                                    } else {
                                                        secondarycontactName.setText(name);
                                                        secondarycontactNumber.setText(number);
                                                    }
                                                }

                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        // Links the dialog to the host activity.
                                        alert.setOwnerActivity(getActivity());
                                        alert.show();
                                    }

                                    // If dialog has only 1 contact no then don't show dialog and assign value
                                    else if (numberArray.length==1){
                                        // With one distinct number, it sits in numbers[0] because
                                        // i starts at 0 and the first number is never a duplicate.
                                        String number = (String) numbers[0];
                                        if (name != null && number != null) {
                                            if (isEmergency) {
                                                emergencyContactName.setText(name);
                                                emergencycontactNumber.setText(number);
                                            } else {
                                                secondarycontactName.setText(name);
                                                secondarycontactNumber.setText(number);
                                            }
                                        }
                                    }
                        }
                            }

                            // Assign the only contact number directly
                            else if (phones.getCount()==1)
                            {

                                // A single phone row is used exactly as stored, without
                                // removeSpaces.
                                if (phones.moveToNext()) {

                                    int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                                    String stringNumber = phones.getString(phoneNumberIndex);

                                    // Check Name and Number is not null
                                    if (name != null && stringNumber != null) {
                                        if(isEmergency) {
                                            emergencyContactName.setText(name);
                                            emergencycontactNumber.setText(stringNumber);
                                        }
                                        else {
                                            secondarycontactName.setText(name);
                                            secondarycontactNumber.setText(stringNumber);
                                        }
                                    }

                                }
                            }
                            // The phone cursor is closed after both branches. When it has no rows,
                            // no field is filled and no message appears.
                            phones.close();

                        } else
                        {
                            // Shown when HAS_PHONE_NUMBER is not "1". The form is left unchanged.
                            Toast.makeText(getActivity(),
                                    "You need to select a contact with phone number",Toast.LENGTH_LONG).show();
                        }

                    }

                }
                break;

        }

    }

    /**
     * Runs on each return to the screen, for example after the contact picker closes. getView() is
     * non-null here because onCreateView always returns a view.
     */
    @Override
    public void onResume() {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }



    /**
     * Shows a message-only dialog. The empty "GOT IT" handler is enough, because the dialog
     * dismisses itself.
     */
    private void showEmergencyInfo() {
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.emergency_contact_info))
                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // We don't have to do anything here. The dialog will be dismissed automatically.
                    }
                }).create();

        dlg.show();
    }

    /**
     * Same pattern as showEmergencyInfo, using the secondary contact text.
     */
    private void showSecondaryInfo() {
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.secondary_contact_info))
                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // We don't have to do anything here. The dialog will be dismissed automatically.
                    }
                }).create();

        dlg.show();
    }
}
