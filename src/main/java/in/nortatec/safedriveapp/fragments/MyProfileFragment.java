/*
 * Shows the signed-in user's profile and alert settings from the local database, keyed by the
 * email saved in defaults, and lets the user pick a speed-dial contact or delete the account.
 * onCreateView binds the views, then setData fills the profile fields and setSettingsData
 * positions the read-only seek bars. Clicks either go to the host through
 * OnFragmentInteractionListener, open a dialog, or start the contact flow:
 * askForContactPermission, then onRequestPermissionsResult, then getContact, then
 * onActivityResult, which hands the changed user to saveProfileDataAsyncTask. Both network calls
 * use Ion: a loader is shown before the request and hidden first thing in the callback, which
 * stops early if the fragment is no longer added.
 */
package in.nortatec.safedriveapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.SettingsModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * The host must implement OnFragmentInteractionListener, which onAttach enforces, and must be a
 * HomeActivity, because onCreate casts to it.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private TextView username, email, phone, gender, dateOfBirth, address, bloodGroup, insuranceProvider, insurancePolicyNo,
                        deleteProfile, changePasscode, speedDialContact, speedDialNumber, whiteList1, whiteList2;
    private ImageView editBasicInfo, profilePic, coverPic, backBtn, speedDialNameInfo;
    /**
     * Set in onCreate by casting the host activity. Used to hide the action bar, to pop the back
     * stack and as the context for the intent that follows account deletion.
     */
    private HomeActivity homeActivity;
    private CheckBox alertLocation, alertHighSpeed;
    private DatabaseHelper dbHelper;
    /**
     * Loaded in setData. onActivityResult changes its speed-dial fields in place before passing it
     * to saveProfileDataAsyncTask.
     */
    private UserModal user;
    private SettingsModel settingsModel;

    /**
     * Static, so these fields point at the seek bars of the most recently created view; each
     * onCreateView reassigns them.
     */
    private static SeekBar mAlertRadiusSeekBar, mAlertSpeedSeekBar, mDeviceVolumeSeekBar;
    private TextView alertSpeedValue;

    private OnFragmentInteractionListener mListener;
    public static byte[] imageBytes = null;
    /**
     * Must stay equal to the literal case 2 in onRequestPermissionsResult, or a grant would not
     * reach getContact.
     */
    static int PERMISSION_REQUEST_CONTACT = 2;

    /**
     * Must stay equal to the literal case (1) in onActivityResult, which handles the picked
     * contact.
     */
    int PICK_CONTACT =1;

    public MyProfileFragment() {
    }

    /**
     * Stores the two strings as fragment arguments rather than constructor fields, so they come
     * back when the system recreates the fragment through the empty constructor.
     */
    public static MyProfileFragment newInstance(String param1, String param2) {
        MyProfileFragment fragment = new MyProfileFragment();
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

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // HomeActivity.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the host's action bar while the profile is shown; nothing in this class shows it
        // again.
        homeActivity.getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        username = (TextView)view.findViewById(R.id.username);
        email = (TextView)view.findViewById(R.id.email_addr);
        editBasicInfo = (ImageView)view.findViewById(R.id.btn_edit_basicinfo);
        phone = (TextView)view.findViewById(R.id.phone);
        gender = (TextView)view.findViewById(R.id.gender);
        dateOfBirth = (TextView)view.findViewById(R.id.dob);
        profilePic = (ImageView)view.findViewById(R.id.profile_image);
        coverPic = (ImageView)view.findViewById(R.id.cover_image);
        address = (TextView)view.findViewById(R.id.address);
        bloodGroup = (TextView)view.findViewById(R.id.blood_gp);
        insuranceProvider = (TextView)view.findViewById(R.id.insurence_provider);
        insurancePolicyNo = (TextView)view.findViewById(R.id.policy_no);
        deleteProfile = (TextView)view.findViewById(R.id.delete_account);
        changePasscode = (TextView)view.findViewById(R.id.change_password);
        speedDialNameInfo = (ImageView)view.findViewById(R.id.speeddial_info);
        speedDialContact = (TextView)view.findViewById(R.id.speeddial_name);
        speedDialNumber = (TextView)view.findViewById(R.id.speeddial_number);
        whiteList1 = (TextView)view.findViewById(R.id.whitelist_number1);
        whiteList2 = (TextView)view.findViewById(R.id.whitelist_number2);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        mAlertRadiusSeekBar = (SeekBar) view.findViewById(R.id.seekBar_alert_radius);
        mAlertSpeedSeekBar = (SeekBar) view.findViewById(R.id.seekBar_alert_speed);
        mDeviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.seekBar_device_volume);
        alertSpeedValue = (TextView)view.findViewById(R.id.alert_speed);
        alertLocation = (CheckBox)view.findViewById(R.id.alert_status);
        alertHighSpeed = (CheckBox) view.findViewById(R.id.speed_alert_status);

        deleteProfile.setOnClickListener(this);
        changePasscode.setOnClickListener(this);
        speedDialNameInfo.setOnClickListener(this);
        speedDialContact.setOnClickListener(this);
        // Default radius position. It stays at 150 when no radius is stored; otherwise
        // setSettingsData replaces it.
        mAlertRadiusSeekBar.setProgress(150);
        backBtn.setOnClickListener(this);
        editBasicInfo.setOnClickListener(this);

        // The seek bars only display the settings here; consume touches so they can't be changed
        mAlertRadiusSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mAlertSpeedSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mDeviceVolumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Both fill views found above, so they must run after the binding. setSettingsData gets
        // the root view because it looks up the volume bar again.
        setData();
        setSettingsData(view);

        return view;
    }

    /**
     * The user is found by the email saved under "Email". The literal text "null" is treated like
     * a missing value, so such fields keep the layout's placeholder text. Name, email and phone
     * are read without a null check, so getUserData must return a user whose three fields are
     * non-null.
     */
    private void setData() {
        dbHelper = new DatabaseHelper(getActivity());
        String userId = Utils.getDefaults("Email", getActivity());
        user = dbHelper.getUserData(userId);

            // Only the text "null" is filtered here, in any letter case; an empty string is still
            // shown.
            if(!user.getName().equalsIgnoreCase("null")) {
               username.setText(user.getName());
            }
            if(!user.getEmail().equalsIgnoreCase("null")) {
               email.setText(user.getEmail());
            }

            if(!user.getPhone().equalsIgnoreCase("null")) {
                phone.setText(user.getPhone());
            }

            if(!(user.getGender() == null )) {
                if(!user.getGender().equalsIgnoreCase("null")) {
                    gender.setText(user.getGender());
                }
            }

            if(!(user.getDob() == null)){
                if(!user.getDob().equalsIgnoreCase("null")){
                    dateOfBirth.setText(user.getDob());
                }
            }

            if(!(user.getCity() == null)){
                if(!user.getCity().equalsIgnoreCase("null")){
                    // Only the city is checked, so the state is appended as it stands. A null
                    // state gives a city followed by ", null".
                    address.setText(user.getCity()+", "+user.getState());
                }
            }

            if(!(user.getBloodGp() == null)){
                if(!user.getBloodGp().equalsIgnoreCase("null")){
                    bloodGroup.setText(user.getBloodGp());
                }
            }

            if(!(user.getInsuranceProvider() == null)){
                if(!user.getInsuranceProvider().equalsIgnoreCase("null")){
                    // The provider must also be non-empty; an empty string leaves the placeholder
                    // in place.
                    if (user.getInsuranceProvider().length() > 0){
                        insuranceProvider.setText(user.getInsuranceProvider());
                    }
                }
            }
            if(!(user.getInsurancePolicyNo() == null)){
                if(!user.getInsurancePolicyNo().equalsIgnoreCase("null")){
                    if (user.getInsurancePolicyNo().length() > 0) {
                        insurancePolicyNo.setText(user.getInsurancePolicyNo());
                    }
                }
            }
            // A speed-dial entry is shown only when the name has non-blank text that isn't "null".
            // The number is copied without a check of its own.
            if ((user.getSpeedDialName() != null) && (user.getSpeedDialName().trim().length() > 0)) {
                if (!user.getSpeedDialName().equalsIgnoreCase("null")) {
                    speedDialNumber.setText(user.getSpeedDialNumber());
                    speedDialContact.setText(user.getSpeedDialName());
                }
            }
            // A second pass over the insurance fields: when the provider is non-blank, both views
            // are overwritten, and the policy number is written here without the "null" and length
            // checks above.
            if (user.getInsuranceProvider()!= null) {
                if (user.getInsuranceProvider().trim().length() > 0) {
                    insurancePolicyNo.setText(user.getInsurancePolicyNo());
                    insuranceProvider.setText(user.getInsuranceProvider());
                }
            }

            if(user.getWhiteListedNumber1() != null && !user.getWhiteListedNumber1().equalsIgnoreCase("null")){
                // Needs more than one character after trimming, so a one-character entry leaves
                // the placeholder.
                if(user.getWhiteListedNumber1().trim().length() > 1){
                    whiteList1.setText(user.getWhiteListedNumber1());
                }
            }

            if(user.getWhiteListedNumber2() != null && !user.getWhiteListedNumber2().equalsIgnoreCase("null")){
                if(user.getWhiteListedNumber2().trim().length() > 1){
                    whiteList2.setText(user.getWhiteListedNumber2());
                }
            }

            // decodeByteArray returns null for bytes it can't decode as an image; the profile view
            // then keeps its layout image.
            byte[] imageBytes = user.getUserImage();
            if(imageBytes != null){
                Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if(bm != null) {
                    profilePic.setImageBitmap(bm);
                }
            }

            byte[] coverImageBytes = user.getCoverImage();
            if(coverImageBytes != null){
                // The cover image is applied as the view's background, not as its image content.
                Drawable image = new BitmapDrawable(BitmapFactory.decodeByteArray(coverImageBytes,0,coverImageBytes.length));
                if (image != null) {
                    coverPic.setBackgroundDrawable(image);
                }
            }
    }

    /**
     * Forwards the target screen to the host. Does nothing while the fragment is detached and
     * mListener is null.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so onButtonPressed can rely on the listener being the host
        // activity.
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
        // Drops the host reference so a detached fragment holds no old activity and
        // onButtonPressed becomes a no-op.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Matches by view identity against the fields bound in onCreateView; only the six views
        // registered there reach this method.
        if(v == editBasicInfo) {
            onButtonPressed(FragmentEnum.EDIT_PROFILE);
        } else if(v == deleteProfile){
            confirmDelete();
        } else if(v == changePasscode){
            onButtonPressed(FragmentEnum.CHANGE_PASSCODE);
        }else if(v == speedDialNameInfo){
            showInfo();
        }else if(v == speedDialContact){
            askForContactPermission();
        } else if(v == backBtn){
            // Back returns to the previous screen by popping the host's fragment back stack, not
            // by finishing the activity.
            homeActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The button listener is empty, so pressing it only closes the dialog.
     */
    private void showInfo() {
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage("You can set a number to speed dial from the device")
                .setPositiveButton("GOT IT",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
        dlg.show();
    }

    /**
     * The positive button is labelled CANCEL and does nothing. The negative button is labelled
     * DELETE and starts the server deletion.
     */
    private void confirmDelete() {
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle("Are you sure you want to permanently delete your account?")
                .setMessage("Action cannot be undone")
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setNegativeButton("DELETE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteUserAsyncTask();
                            }
                        })
                .create();
        dlg.show();
    }

    /**
     * Returns false as soon as the request is queued; the outcome is handled only inside the Ion
     * callback.
     */
    private boolean deleteUserAsyncTask() {
        boolean deleteUserSuccessfull = false;
        final String userId = Utils.getDefaults("Email", getActivity());

        // The user id is the stored email, URL-encoded into the query string.
        final String URL = UrlConstants.BASE_URL + "deleteUser?userId=" + Uri.encode(userId);

        showLoader("Deleting User...");
        System.out.println(URL);
        Ion.with(getActivity()).load(URL).asJsonObject().setCallback(
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Hidden before the isAdded check so the loader is closed even when the
                        // fragment has gone away.
                        hideLoader();
                        // After detach, getActivity returns null and getString throws, so the rest
                        // of the callback is skipped.
                        if (!isAdded()) return;
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(
                                        result.toString());

                                // The server reports failure with status "Error" in any letter
                                // case and a message. Every other status counts as success, and a
                                // missing key throws into the catch below.
                                if (response.getString("status")
                                        .equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error",
                                            response.getString("message"),
                                            getActivity());
                                }else{
                                    // On success, local data is removed first: database tables,
                                    // stored login defaults and the user's cache. Then
                                    // MainActivity is started and the host is finished, so the
                                    // user can't navigate back into the deleted profile.
                                    DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
                                    dbhelper.dropAllTables();

                                    Utils.setDefaults("LastScreen", null, getActivity());
                                    Utils.setDefaults("Email", null, getActivity());
                                    Utils.setDefaults("Phone", null, getActivity());
                                    Utils.setDefaults("Password", null, getActivity());
                                    Utils.setDefaults("UserLoggedIn", null, getActivity());
                                    Utils.setDefaults("PasswordReset",null, getActivity());
                                    Utils.deleteCacheData(userId, getActivity());

                                    Intent i = new Intent(homeActivity, MainActivity.class);
                                    startActivity(i);
                                    getActivity().finish();
                                }
                            } catch (Exception e1) {
                                // Bad JSON or a missing status or message ends here, with the
                                // generic API error dialog.
                                e1.printStackTrace();
                                Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else {

                            // A null result means the request failed. The exception e is not
                            // shown; the user gets the generic message.
                            String message = getString(R.string.api_error_msg);

                            Utils.showDialogOk("", message,
                                       getActivity());
                        }
                    }
                });
        return deleteUserSuccessfull;
    }

    /**
     * Opens the system contact picker. The choice comes back in onActivityResult under
     * PICK_CONTACT.
     */
    private void getContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * READ_CONTACTS is requested at runtime only on API 23 and above; below that it is granted at
     * install, so the picker opens at once. When a rationale is due, the request is made in the
     * dialog's dismiss listener, so closing the dialog by any means still asks.
     */
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Called on the fragment, not the activity, so the result arrives in
                            // this fragment's onRequestPermissionsResult.
                            requestPermissions(
                                    new String[]
                                            {Manifest.permission.READ_CONTACTS}
                                    , PERMISSION_REQUEST_CONTACT);
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
                }
            } else {
                getContact();
            }
        } else {
            getContact();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Equals PERMISSION_REQUEST_CONTACT. An empty grantResults, as happens when the
            // request is interrupted, is treated as a denial.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact();
                } else {
                    Toast.makeText(getActivity(), "No permission for contacts", Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Equals PICK_CONTACT. A cancelled pick returns a result other than RESULT_OK and
            // changes nothing.
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // managedQuery leaves the cursor's lifecycle to the activity, which is why
                    // this cursor is not closed here.
                    Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // The contacts provider reports HAS_PHONE_NUMBER as "1" or "0", read here
                        // as a string.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Phones are filtered by the contact's id, and only the first row is
                            // used. A contact with several numbers gets whichever one the provider
                            // returns first.
                            Cursor cursorNum = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                                    null,
                                    null);
                            if (cursorNum.moveToNext()) {
                                String number = cursorNum.getString(cursorNum.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                speedDialNumber.setText(number);
                                speedDialContact.setText(name);
                                // The in-memory user changes before the save. It keeps the new
                                // speed dial even when offline or when the server rejects it,
                                // while the database copy is updated only on success.
                                user.setSpeedDialNumber(number);
                                user.setSpeedDialName(name);
                                // The request is sent only when Utils reports connectivity;
                                // otherwise the user is told and nothing is saved.
                                if(Utils.hasInternetAccess(getActivity())) {
                                    saveProfileDataAsyncTask(user);
                                }else{
                                    Utils.showDialogOk("No internet", "Please check your internet connectivity", getActivity());
                                }
                            }
                            // Closes the phone cursor this method opened itself, whether or not a
                            // row was found.
                            cursorNum.close();
                        } else {
                            Toast.makeText(getActivity(), "You need to select a contact with phone number", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sends every profile field as a URL-encoded query parameter, so the server receives the whole
     * profile, not only the changed speed dial. Like the delete call, it returns false at once and
     * reports its outcome in the callback.
     */
    private boolean saveProfileDataAsyncTask(final UserModal user) {
        boolean saveProfileSuccessfull = false;
        // Final copy captured by the callback, so the success branch stores exactly the object
        // that was sent.
        final UserModal currentUser = user;

        String URL = UrlConstants.BASE_URL + "saveProfileData?userId="
                + Uri.encode(user.getUserId())
                + "&fullName=" + Uri.encode(user.getName()) + "&gender="
                + Uri.encode(user.getGender())
                + "&dateOfBirth="
                + Uri.encode(user.getDob())
                + "&city="
                + Uri.encode(user.getCity())
                + "&state="
                + Uri.encode(user.getState())
                + "&bloodGroup="
                + Uri.encode(user.getBloodGp())
                + "&insurenceProvider="
                + Uri.encode(user.getInsuranceProvider())
                + "&policyNo="
                + Uri.encode(user.getInsurancePolicyNo())
                + "&speedDialName="
                + Uri.encode(user.getSpeedDialName())
                + "&speedDialNumber="
                + Uri.encode(user.getSpeedDialNumber());
        System.out.println(URL);
        URL = URL.replaceAll(" ", "%20");

        showLoader("Saving profile...");
        System.out.println(URL);
        Ion.with(getActivity()).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                hideLoader();
                if (!isAdded()) return;

                if (result != null) {
                    try {

                        JSONObject response = new JSONObject(result.toString());

                        if (response.getString("status").equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", response.getString("message"), getActivity());

                        } else {
                            // Only after the server accepts is the user published as
                            // MainActivity.loggedInUser and written to the local database.
                            MainActivity.loggedInUser = currentUser;
                            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                            dbHelper.updateUserBasicData(currentUser);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                    }

                } else {
                    String message = getString(R.string.api_error_msg);

                    Utils.showDialogOk("", message, getActivity());
                }
            }
        });

        return saveProfileSuccessfull;
    }

    private void setSettingsData(View view){
        // Settings are keyed by the same stored email as the profile. The table-creation call is
        // made before the read.
        String userId = Utils.getDefaults("Email", getActivity());
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        dbHelper.createSettingsTable();
        settingsModel = dbHelper.getSettingsData(userId);

        if(settingsModel.getAlertRadius() != null) {
            if (!settingsModel.getAlertRadius().trim().equalsIgnoreCase("null")) {
                // parseInt throws NumberFormatException on stored text that isn't a whole number,
                // which would abort onCreateView.
                int alertRadius = Integer.parseInt(settingsModel.getAlertRadius());
                // The raw value is applied first, but the mapping below replaces it with one of
                // three positions: 100 gives 0, 250 gives 150, anything else gives 300. A stored
                // "500" ends at 300.
                mAlertRadiusSeekBar.setProgress(0);
                mAlertRadiusSeekBar.setProgress(alertRadius);
                // Any non-zero flag checks the box.
                int isAlertLocation = settingsModel.isAlertLocation();
                if (isAlertLocation == 0) {
                    alertLocation.setChecked(false);
                } else {
                    alertLocation.setChecked(true);
                }
                mAlertRadiusSeekBar.invalidate();
                alertLocation.invalidate();
                if (alertRadius == 100) {
                    mAlertRadiusSeekBar.setProgress(0);
                } else if (alertRadius == 250) {
                    mAlertRadiusSeekBar.setProgress(150);
                } else {
                    mAlertRadiusSeekBar.setProgress(300);
                }
            }
        }

        if(settingsModel.getAlertSpeedValue() != null){
            if (!settingsModel.getAlertSpeedValue().trim().equalsIgnoreCase("null")) {
                int alertSpeedValue = Integer.parseInt(settingsModel.getAlertSpeedValue());
                // The bar takes the raw stored speed. For a stored 120 the label reads
                // "120/200kmph", but when the speed alert is off the label becomes "90/200kmph"
                // while the bar stays at 120.
                mAlertSpeedSeekBar.setProgress(alertSpeedValue);
                 this.alertSpeedValue.setText(alertSpeedValue+"/200kmph");

                int isAlertSpeed = settingsModel.isAlertSpeed();
                 if(isAlertSpeed == 0){
                                alertHighSpeed.setChecked(false);
                                this.alertSpeedValue.setText("90/200kmph");
                            }else{
                                alertHighSpeed.setChecked(true);
                            }
                mAlertSpeedSeekBar.invalidate();
                alertHighSpeed.invalidate();
            }
        }

        if(settingsModel.getVolume() != null){
            if (!settingsModel.getVolume().trim().equalsIgnoreCase("null")) {
                // The parsed value is discarded, but a non-numeric volume throws here before the
                // bar is touched.
                Integer.parseInt(settingsModel.getVolume());
                // Looks up the same id as onCreateView, in the root view passed in.
                mDeviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.seekBar_device_volume);
                if (settingsModel.getVolume() != null && !settingsModel.getVolume().trim().equalsIgnoreCase("null")) {
                    // Volume maps to three positions: 50 gives 0, 60 gives 5, any other number
                    // gives 10. A stored 70 ends at 10.
                    if (Integer.parseInt(settingsModel.getVolume()) == 50) {
                        mDeviceVolumeSeekBar.setProgress(0);
                    } else if (Integer.parseInt(settingsModel.getVolume()) == 60) {
                        mDeviceVolumeSeekBar.setProgress(5);
                    } else{
                        mDeviceVolumeSeekBar.setProgress(10);
                  }
                }
                mDeviceVolumeSeekBar.invalidate();
            }
        }
    }

    @Override
    public void onResume() {
        // Closes any soft keyboard left open by the previous screen. getView is non-null here
        // because onCreateView always returns a view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    /**
     * The loader is shown just before each request, and hideLoader is called first thing in each
     * callback.
     */
    private void showLoader(String message){
        Utils.showLoader(getActivity(), message);
    }

    private void hideLoader(){
        Utils.hideLoader();
    }

    /**
     * Lets the host switch screens; this fragment sends EDIT_PROFILE or CHANGE_PASSCODE.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
