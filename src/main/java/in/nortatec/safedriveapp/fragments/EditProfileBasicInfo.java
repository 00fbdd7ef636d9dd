/*
 * Shows a form for editing the signed-in user's profile and alert settings, fills it from the
 * local DatabaseHelper, and after validation posts the edited data as JSON to the server, writing
 * it to the local database only when the server accepts it. Photo changes run as a chain: a
 * chooser dialog, a runtime permission check, the camera or gallery, a storage permission check, a
 * crop activity, and then onActivityResult, which places the cropped bitmap. The fields
 * currentUser, imageUri, isCoverPic and isCoverPicSet, plus the static
 * MyProfileFragment.imageBytes, carry state between these callbacks. The host activity must be a
 * HomeActivity that implements OnFragmentInteractionListener, and onCreateView must bind the views
 * before setDatas writes into them.
 */
package in.nortatec.safedriveapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import in.nortatec.safedriveapp.utils.FileUtils;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EditProfileBasicInfo extends Fragment implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. CROP_FROM_CAMERA
     * shares the value 2 with PERMISSION_REQUEST_CONTACT, but the two never meet, because
     * permission results arrive in onRequestPermissionsResult instead.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    /**
     * Permission request codes. onRequestPermissionsResult switches on the literals 2 to 5, not on
     * these fields, so changing a value here also means changing the matching case there.
     */
    static int PERMISSION_REQUEST_CONTACT = 2;
    static int PERMISSION_REQUEST_CAMERA = 3;
    static int PERMISSION_REQUEST_GALLERY = 4;
    static int PERMISSION_REQUEST_SAVE = 5;
    /**
     * Request code for the contact picker. onActivityResult matches it with the literal 999.
     */
    int PICK_CONTACT = 999;
    /**
     * Filled from the fragment arguments in onCreate when newInstance created the fragment.
     */
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private EditText dob, contactPhone, contactName, insuranceProvider, policyNo, whiteListNumber1, whiteListNumber2;
    private TextView alertSpeedValue;
    private ScrollView scrollView;
    private Spinner gender, state, bloodGp;
    private TextView email, phone1;
    private ImageView proceedBtn, backButton, phoneBook, speedDialInfo;
    private TextView errorUserName, errorState, errorGender, errorCity, errorBloodGp, errorContactName, errorContactPhone, errorWhiteList1, errorWhiteList2;
    private ImageView wrongUserName, wrongState, wrongGender, wrongCity, wrongBloodGp;
    private EditText city;
    private String emailText;
    private String phone1Text;
    /**
     * Loaded from the database in setDatas. removeImage may change it, validateAndSave fills it
     * from the form, and it is the object passed to the server call and stored on success.
     */
    private UserModal currentUser;
    private HomeActivity homeActivity;
    private EditText username;
    private String userNameText;
    /**
     * Location of the photo the crop step works on: temp.jpg after the camera, or the resolved
     * local file after a gallery pick. doCrop and the fallback branch of the crop result read it.
     */
    private Uri imageUri;
    private TextView dobTextView;
    private ImageView coverPic;
    private ImageView editCoverBtn;
    private ImageView profilePic;
    private SeekBar mAlertRadiusSeekBar, mDeviceVolumeSeekBar, mAlertSpeedSeekBar;
    private CheckBox alertLocation, alertHighSpeed;

    /**
     * Arguments placed in the Bundle survive fragment recreation, unlike constructor parameters,
     * and onCreate reads them back.
     */
    public static EditProfileBasicInfo newInstance(String param1, String param2) {
        EditProfileBasicInfo fragment = new EditProfileBasicInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback that the date picker started by showDatePicker reports the chosen date to. It
     * writes the date into the dob field in a long human-readable form.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months start at 0, so January arrives as 0 and becomes 1 here.
            int month = monthOfYear + 1;

            // MMMM gives the full month name in the device's default locale, so the saved text
            // depends on the language setting.
            SimpleDateFormat newFormater = new SimpleDateFormat("dd MMMM yyyy");

            // The parts are joined and parsed back as dd/MM/yyyy to get a Date. For example, 2000,
            // month index 0 and day 5 become "5/1/2000", which parses and then formats as "05
            // January 2000".
            String date = dayOfMonth + "/" + month + "/" + year;
            SimpleDateFormat currentFormater = new SimpleDateFormat("dd/MM/yyyy");
            Date dateObj = null;
            try {
                dateObj = currentFormater.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String newDateStr = newFormater.format(dateObj);
            dob.setText(newDateStr);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to HomeActivity, so attaching this fragment to any other activity fails
        // here. homeActivity later gives access to its loader and header views.
        homeActivity = (HomeActivity) getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Holds the unscaled bitmap from the latest crop result, before it is scaled for display.
     */
    private Bitmap propicBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_profile_basic_info, container, false);
        // Each view is looked up in the inflated layout, so every id below must exist in
        // fragment_edit_profile_basic_info. Otherwise the later listener and setText calls hit a
        // null.
        username = (EditText) view.findViewById(R.id.username);
        email = (TextView) view.findViewById(R.id.email_addr);
        phone1 = (TextView) view.findViewById(R.id.phone1);
        dobTextView = (TextView) view.findViewById(R.id.dob);
        city = (EditText) view.findViewById(R.id.city);
        dob = (EditText) view.findViewById(R.id.date_of_birth);
        gender = (Spinner) view.findViewById(R.id.gender);
        state = (Spinner) view.findViewById(R.id.state);
        bloodGp = (Spinner) view.findViewById(R.id.blood_gp);
        contactPhone = (EditText) view.findViewById(R.id.contactphone);
        contactName = (EditText) view.findViewById(R.id.contactname);
        insuranceProvider = (EditText) view.findViewById(R.id.insurence_provider);
        policyNo = (EditText) view.findViewById(R.id.policy_no);
        proceedBtn = (ImageView) view.findViewById(R.id.btn_proceed);
        profilePic = (ImageView) view.findViewById(R.id.profile_image);
        backButton = (ImageView) view.findViewById(R.id.btn_back);
        errorUserName = (TextView) view.findViewById(R.id.error_username);
        errorBloodGp = (TextView) view.findViewById(R.id.error_blood_gp);
        errorCity = (TextView) view.findViewById(R.id.error_city);
        errorGender = (TextView) view.findViewById(R.id.error_gender);
        errorState = (TextView) view.findViewById(R.id.error_state);
        errorContactPhone = (TextView) view.findViewById(R.id.error_contact_phone);
        errorContactName = (TextView) view.findViewById(R.id.error_contact_name);
        wrongUserName = (ImageView) view.findViewById(R.id.wrong_username);
        wrongBloodGp = (ImageView) view.findViewById(R.id.wrong_blood_gp);
        wrongCity = (ImageView) view.findViewById(R.id.wrong_city);
        wrongGender = (ImageView) view.findViewById(R.id.wrong_gender);
        wrongState = (ImageView) view.findViewById(R.id.wrong_state);

        mAlertRadiusSeekBar = (SeekBar) view.findViewById(R.id.seekBar_alert_radius);
        mAlertSpeedSeekBar = (SeekBar) view.findViewById(R.id.seekBar_alert_speed);
        mDeviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.seekBar_device_volume);
        alertSpeedValue = (TextView) view.findViewById(R.id.alert_speed);
        alertLocation = (CheckBox) view.findViewById(R.id.alert_status);
        alertHighSpeed = (CheckBox) view.findViewById(R.id.speed_alert_status);

        editCoverBtn = (ImageView) view.findViewById(R.id.edit_cover);
        coverPic = (ImageView) view.findViewById(R.id.cover_image);
        phoneBook = (ImageView) view.findViewById(R.id.phone_book);
        speedDialInfo = (ImageView) view.findViewById(R.id.speed_dial_info);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        whiteListNumber1 = (EditText) view.findViewById(R.id.whitelist_number1);
        whiteListNumber2 = (EditText) view.findViewById(R.id.whitelist_number2);
        errorWhiteList1 = (TextView) view.findViewById(R.id.error_whitelist1);
        errorWhiteList2 = (TextView) view.findViewById(R.id.error_whitelist2);
        // Every click goes to onClick, which tells the source apart by comparing view references.
        dobTextView.setOnClickListener(this);
        proceedBtn.setOnClickListener(this);
        profilePic.setOnClickListener(this);
        backButton.setOnClickListener(this);
        phoneBook.setOnClickListener(this);
        editCoverBtn.setOnClickListener(this);
        speedDialInfo.setOnClickListener(this);
        // Touching a spinner runs onTouch, which only hides the keyboard and lets the spinner open
        // as usual.
        gender.setOnTouchListener(this);
        state.setOnTouchListener(this);
        bloodGp.setOnTouchListener(this);

        // The listeners are registered before any setProgress call, so values set in code also
        // pass through the snapping in onProgressChanged.
        mAlertRadiusSeekBar.setOnSeekBarChangeListener(this);
        mDeviceVolumeSeekBar.setOnSeekBarChangeListener(this);
        mAlertSpeedSeekBar.setOnSeekBarChangeListener(this);
        mAlertRadiusSeekBar.setProgress(150);  // Default alert radius (250)
        // Called last because it writes stored values into the views bound above, and it also
        // calls setSettingsData, which may move the seek bars off their defaults.
        setDatas();
        return view;
    }

    /**
     * Looks up the user by the value saved under "Email" in Utils defaults. getName, getEmail and
     * getPhone are dereferenced without a null check, so the stored user must have all three set.
     * Fields holding the literal text "null" are treated as empty and left blank.
     */
    private void setDatas() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        String userId = Utils.getDefaults("Email", getActivity());
        currentUser = dbHelper.getUserData(userId);

        if (!currentUser.getName().equalsIgnoreCase("null"))
            username.setText(currentUser.getName());

        if (!currentUser.getEmail().equalsIgnoreCase("null"))
            email.setText(currentUser.getEmail());

        if (!currentUser.getPhone().equalsIgnoreCase("null"))
            phone1.setText(currentUser.getPhone());

        // Spinner positions come from where the stored text sits in the matching string array. A
        // stored gender, state or blood group must therefore match an array entry exactly,
        // including case.
        String[] myResArray = getResources().getStringArray(R.array.gender);
        List<String> genders = Arrays.asList(myResArray);

        // indexOf uses exact equals, so a value saved in different case or spelling does not match
        // an array entry.
        gender.setSelection(genders.indexOf(currentUser.getGender()));

        if (currentUser.getDob() != null && !currentUser.getDob().equalsIgnoreCase("null"))
            dob.setText(currentUser.getDob());

        List<String> states = Arrays.asList(getResources().getStringArray(R.array.indian_states));
        state.setSelection(states.indexOf(currentUser.getState()));
        if (currentUser.getCity() != null && !currentUser.getCity().equalsIgnoreCase("null"))
            city.setText(currentUser.getCity());

        List<String> bloodGroup = Arrays.asList(getResources().getStringArray(R.array.blood_arrays));

        bloodGp.setSelection(bloodGroup.indexOf(currentUser.getBloodGp()));
        if (currentUser.getInsuranceProvider() != null)
            insuranceProvider.setText(currentUser.getInsuranceProvider());

        if (currentUser.getInsurancePolicyNo() != null)
            policyNo.setText(currentUser.getInsurancePolicyNo());
        if (currentUser.getSpeedDialName() != null && !currentUser.getSpeedDialName().equalsIgnoreCase("null"))
            contactName.setText(currentUser.getSpeedDialName());
        // Stored numbers carry the two-character prefix that validateAndSave adds, and
        // substring(2) removes it for editing. For example, "919876543210" shows as "9876543210".
        // The length check skips values too short to hold a prefix and a number.
        if (currentUser.getSpeedDialNumber() != null && !currentUser.getSpeedDialNumber().equalsIgnoreCase("null")
                && currentUser.getSpeedDialNumber().trim().length() > 3)
            contactPhone.setText(currentUser.getSpeedDialNumber().substring(2));

        // Same prefix stripping as the speed-dial number, applied to the first whitelisted number.
        if (currentUser.getWhiteListedNumber1() != null && !currentUser.getWhiteListedNumber1().equalsIgnoreCase("null")
                && currentUser.getWhiteListedNumber1().length() > 3)
            whiteListNumber1.setText(currentUser.getWhiteListedNumber1().substring(2));
        if (currentUser.getWhiteListedNumber2() != null && !currentUser.getWhiteListedNumber2().equalsIgnoreCase("null")
                && currentUser.getWhiteListedNumber2().length() > 3)
            whiteListNumber2.setText(currentUser.getWhiteListedNumber2().substring(2));

        MyProfileFragment.imageBytes = null; // forget a photo picked on an earlier visit and left unsaved
        // The profile photo is stored as encoded image bytes. decodeByteArray returns null for
        // bytes it cannot decode, and in that case the layout's default image stays.
        byte[] imageBytes = currentUser.getUserImage();
        if (imageBytes != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bm != null)
                profilePic.setImageBitmap(bm);
        }

        // The cover image is set as the view's background, not as its image content.
        // validateAndSave later reads it back through getBackground for that reason.
        byte[] coverImageBytes = currentUser.getCoverImage();
        if (coverImageBytes != null) {
            Drawable image = new BitmapDrawable(BitmapFactory.decodeByteArray(coverImageBytes, 0, coverImageBytes.length));
            if (image != null)
                coverPic.setBackgroundDrawable(image);
        }
        // Loads the alert settings, which are kept in a separate settings table.
        setSettingsData();
    }

    /**
     * Forwards navigation requests to the host activity. The null check covers calls that arrive
     * after onDetach.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive navigation events.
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
        // Dropped so that onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard before handling any click. Any view attached to the window, here
        // city, supplies a usable window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Service
                .INPUT_METHOD_SERVICE
        );
        imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
        if (v == profilePic) {
            // isCoverPic decides which picture the whole choose, crop and place round trip
            // updates. It is read later by doCrop, onActivityResult and removeImage, so it must be
            // set before the dialog opens.
            isCoverPic = false;
            chooseOption();
        } else if (v == editCoverBtn) {
            isCoverPic = true;
            chooseOption();
        } else if (v == dobTextView)
            showDatePicker();
        else if (v == speedDialInfo) {
            showInfo();
        } else if (v == proceedBtn) {
            // All error labels and marker icons are hidden first, so after validateAndSave only
            // the checks that fail this time are visible. The contact and whitelist fields have
            // labels but no marker icons.
            errorUserName.setVisibility(View.GONE);
            errorState.setVisibility(View.GONE);
            errorGender.setVisibility(View.GONE);
            errorCity.setVisibility(View.GONE);
            errorBloodGp.setVisibility(View.GONE);
            errorContactPhone.setVisibility(View.GONE);
            errorContactName.setVisibility(View.GONE);
            errorWhiteList1.setVisibility(View.GONE);
            errorWhiteList2.setVisibility(View.GONE);
            wrongUserName.setVisibility(View.GONE);
            wrongState.setVisibility(View.GONE);
            wrongBloodGp.setVisibility(View.GONE);
            wrongGender.setVisibility(View.GONE);
            wrongCity.setVisibility(View.GONE);

            validateAndSave();
        } else if (v == backButton) {
            // Returns to the previous screen without saving anything.
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v == phoneBook) {
            // Checks the contacts permission first. The phone-book picker opens only once the
            // permission is granted.
            askForContactPermission();
        }
    }

    /**
     * Each button starts its own flow and then dismisses the dialog. Camera leads to openCamera
     * after the camera permission, Gallery leads to showChooser after the read-storage permission,
     * and Remove calls removeImage at once.
     */
    private void chooseOption() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.image_select);
        Button cameraButton = (Button) dialog.findViewById(R.id.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForCameraPermission();
                dialog.dismiss();
            }
        });
        Button galleryButton = (Button) dialog.findViewById(R.id.Gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForGalleryPermission();
                dialog.dismiss();
            }
        });
        Button removeButton = (Button) dialog.findViewById(R.id.remove_image);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeImage();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Passes today's date to the picker under the keys year, month and day, with month as the
     * 0-based Calendar value, and sets ondate as the callback that receives the chosen date.
     */
    private void showDatePicker() {
        DatePickerFragment date = new DatePickerFragment();

        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate);
        date.show(getFragmentManager(), "Date Picker");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Adds two entries that carry the id of the pressed view. onContextItemSelected tells them
        // apart by their title text.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Context Menu");
        menu.add(0, v.getId(), 0, "Gallery");
        menu.add(0, v.getId(), 0, "camera");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles other than the two added in onCreateContextMenu return false, so the menu system
        // keeps looking for another handler.
        if (item.getTitle() == "Gallery") {
            openGallery(item.getItemId());
        } else if (item.getTitle() == "camera") {
            openCamera(item.getItemId());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Below API 19 it uses a generic GET_CONTENT picker for any image type. From API 19 it picks
     * directly from the external MediaStore images. Both routes report back under PICK_FROM_FILE.
     */
    private void openGallery(int itemId) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_FROM_FILE);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_FROM_FILE);
        }
    }

    /**
     * Wraps the FileUtils content intent in a system chooser titled "Choose Image". If no app can
     * handle it, the exception is swallowed and nothing happens.
     */
    private void showChooser() {
        Intent target = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(target, "Choose Image");
        try {
            startActivityForResult(intent, PICK_FROM_FILE);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void openCamera(int itemId) {
        // Asks the camera app to write the full-size photo to temp.jpg at the root of external
        // storage through EXTRA_OUTPUT. The result intent then carries no image, only the success
        // code.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "img_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        // imageUri ends up as temp.jpg, the file the camera writes, which is the file doCrop later
        // hands to the crop activity.
        imageUri = Uri.fromFile(f);
        try {
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the image at imageUri to an activity that handles the "com.android.camera.action.CROP"
     * action. The profile photo is cropped square at 200 by 200. The cover photo uses outputX 200,
     * outputY 300 and an aspect of 1.5 to 1. If no app handles the action, a toast appears and the
     * chain stops.
     */
    private void doCrop() {
        final File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setType("image/*");

            // Lists the apps that can handle the crop action. An empty list means nothing can crop
            // on this device.
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

            int size = list.size();

            if (size == 0) {
                Toast.makeText(getActivity(), "Can not find image crop app", Toast.LENGTH_SHORT).show();
                return;
            } else {
                intent.setData(imageUri);
                if (!isCoverPic) {
                    intent.putExtra("outputX", 200);
                    intent.putExtra("outputY", 200);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                } else {
                    intent.putExtra("outputX", 200);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("aspectX", 1.5);
                    intent.putExtra("aspectY", 1);
                }
                intent.putExtra("scale", true);
                // return-data asks for the crop as a bitmap in the "data" extra, while
                // EXTRA_OUTPUT also names temp.jpg. The CROP_FROM_CAMERA branch therefore accepts
                // either a bitmap extra or a file.
                intent.putExtra("return-data", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                // The first matching crop activity is targeted directly by component, so the user
                // never sees an app chooser.
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, CROP_FROM_CAMERA);
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Unexpected error occured.Please try again.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * False selects the profile photo and true selects the cover photo. onClick sets it before the
     * chooser dialog opens.
     */
    private boolean isCoverPic = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photobitmap;
        Drawable drawable;
        Bitmap croppedBitmap;
        // A cancelled or failed activity returns early, so a half-finished pick never reaches the
        // crop or save steps.
        if (resultCode != getActivity().RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The camera has already written temp.jpg. Cropping only starts after the
            // write-storage permission check in askForSavePermission.
            case PICK_FROM_CAMERA:
                askForSavePermission();
                break;
            case CROP_FROM_CAMERA:
                // The preferred path uses the bitmap returned in the "data" extra. The profile
                // photo is scaled to 200 by 200 and the cover to 300 wide by 200 high, so a 600 by
                // 400 cover crop becomes 300 by 200.
                Bundle extras = data.getExtras();
                if (extras != null && extras.getParcelable("data") != null) {
                    photobitmap = extras.getParcelable("data");
                    propicBitmap = photobitmap;
                    croppedBitmap = Bitmap.createScaledBitmap(propicBitmap, 200, 200, true);
                    if (isCoverPic)
                        croppedBitmap = Bitmap.createScaledBitmap(propicBitmap, 300, 200, true);
                    if (!isCoverPic) {
                        // The profile bytes are parked in the static MyProfileFragment.imageBytes
                        // until validateAndSave copies them into currentUser. Until then nothing
                        // is saved.
                        MyProfileFragment.imageBytes = Utils.getBytes(croppedBitmap);
                        profilePic.setImageBitmap(croppedBitmap);
                    } else {
                        drawable = new BitmapDrawable(this.getResources(), croppedBitmap);
                        coverPic.setBackgroundDrawable(drawable);
                        // Tells validateAndSave to read the new cover back from the view's
                        // background and encode it.
                        isCoverPicSet = true;
                    }
                    if (imageUri != null)
                        new File(imageUri.getPath());

                } else {
                    // Fallback for crop apps that write only to EXTRA_OUTPUT. The image is decoded
                    // from imageUri's file at full ARGB_8888 colour and then scaled the same way
                    // as in the bitmap branch.
                    if (imageUri != null && new File(imageUri.getPath()).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        croppedBitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);
                        propicBitmap = croppedBitmap;
                        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 200, 200, true);
                        if (propicBitmap != null && isCoverPic)
                            croppedBitmap = Bitmap.createScaledBitmap(propicBitmap, 300, 200, true);
                        if (!isCoverPic) {
                            MyProfileFragment.imageBytes = Utils.getBytes(croppedBitmap);
                            profilePic.setImageBitmap(croppedBitmap);
                            // Unlike the bitmap branch, this branch also shows the new photo in
                            // the home activity's header straight away.
                            homeActivity.userImage.setImageBitmap(croppedBitmap);
                        } else {
                            isCoverPicSet = true;
                            drawable = new BitmapDrawable(this.getResources(), croppedBitmap);
                            coverPic.setBackgroundDrawable(drawable);
                        }

                    }
                }
                break;

            case PICK_FROM_FILE:
                try {
                    // The returned content URI is resolved to a file path. Only a path that
                    // FileUtils.isLocal accepts becomes a File, and that file's URI replaces
                    // imageUri so the crop step receives a file location.
                    imageUri = data.getData();
                    String path = FileUtils.getPath(getActivity(), imageUri);
                    File file = null;
                    if (path != null && FileUtils.isLocal(path)) {
                        file = new File(path);
                    }
                    imageUri = FileUtils.getUri(file);

                    // Same next step as after the camera: the write-storage permission check, then
                    // the crop.
                    askForSavePermission();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 999:
                if (resultCode == Activity.RESULT_OK) {
                    Uri ContactData = data.getData();
                    // Reads the picked contact's row for its id, display name and HAS_PHONE_NUMBER
                    // flag. The name goes into the form before any phone lookup runs.
                    Cursor c = getActivity().managedQuery(ContactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        int columnIndex_ID = c.getColumnIndex(ContactsContract.Contacts._ID);
                        String contactID = c.getString(columnIndex_ID);
                        int columnIndex_name = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        String name = c.getString(columnIndex_name);
                        int columnIndex_hasPhone = c
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                        String hasPhoneNumber = c.getString(columnIndex_hasPhone);
                        contactName.setText(name);
                        // The provider reports "1" when the contact has at least one phone number.
                        // Other values clear both fields and ask for a different contact.
                        if (hasPhoneNumber.equalsIgnoreCase("1")) {
                            // Phone numbers live in separate data rows, looked up by the contact's
                            // id. A contact can have several such rows.
                            Cursor cursorNum = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                    new String[]{contactID}, null);

                            // With more than one row, numbers are gathered after
                            // Utils.removeSpaces. Only numbers for which Utils.hasDuplicate
                            // returns false are stored, at the next free index, so later slots may
                            // stay null. Utils.clean produces the list that decides between a
                            // selection dialog and a direct fill.
                            if (cursorNum.getCount() > 1) {

                                final CharSequence[] numbers = new CharSequence[cursorNum
                                        .getCount()];

                                int i = 0;

                                while (cursorNum.moveToNext()) {
                                    int columnIndex_number = cursorNum
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                    int columnIndex_type = cursorNum
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                                    String stringNumber = cursorNum
                                            .getString(columnIndex_number);
                                    stringNumber = Utils.removeSpaces(stringNumber);
                                    if (!Utils.hasDuplicate(numbers, stringNumber)) {
                                        numbers[i] = stringNumber;
                                        i = i + 1;
                                    }
                                }
                                final CharSequence[] numberArray = Utils.clean(numbers);
                                if (numberArray.length > 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Select Number");
                                    // The tapped entry's text goes into the phone field.
                                    // Validation and the country prefix are applied only at save
                                    // time.
                                    builder.setItems(numberArray, new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int item) {
                                                    String number = (String) numberArray[item];

                                                    contactPhone.setText(number);
                                                }

                                            });
                                    AlertDialog alert = builder.create();
                                    alert.setOwnerActivity(getActivity());
                                    alert.show();
                                } else if (numberArray.length == 1) {
                                    String number = (String) numbers[0];
                                    contactPhone.setText(number);
                                }
                            } else if (cursorNum.getCount() == 1) {
                                // With a single row the cursor starts before it, so moveToNext
                                // runs the loop body exactly once. This number is used as stored,
                                // without space removal, and validateAndSave removes spaces later.
                                while (cursorNum.moveToNext()) {
                                    int columnIndex_number = cursorNum
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                                    String stringNumber = cursorNum
                                            .getString(columnIndex_number);
                                    contactPhone.setText(stringNumber);
                                }
                            }
                            // Closes the number cursor only. The contact cursor came from
                            // managedQuery and is left to the activity.
                            cursorNum.close();
                        } else {
                            contactPhone.setText("");
                            contactName.setText("");
                            Toast.makeText(getActivity(),
                                    "You need to select a contact with phone number",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs doCrop with an extra catch. This is the entry point once the write-storage permission
     * is settled, reached from askForSavePermission and from the permission result.
     */
    private void doCropping() {
        try {
            doCrop();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Unexpected error occured.Please try again.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Reads every field, builds the settings model, shows an error for each failing check, and on
     * success fills currentUser and posts it. The result is true when all checks pass, even if
     * nothing is sent because the device is offline.
     */
    private boolean validateAndSave() {
        boolean isValidated = true;

        String userId = Utils.getDefaults("Email", getActivity());

        String name = username.getText().toString().trim();
        String email = this.email.getText().toString().trim();
        String phone1 = this.phone1.getText().toString().trim();
        String gender = this.gender.getSelectedItem().toString().trim();
        String state = this.state.getSelectedItem().toString().trim();
        String city = this.city.getText().toString().trim();
        String dob = this.dob.getText().toString().trim();
        String bloodGp = this.bloodGp.getSelectedItem().toString().trim();
        String contactName = this.contactName.getText().toString().trim();
        String contactNumber = this.contactPhone.getText().toString().trim();
        String whiteList1 = this.whiteListNumber1.getText().toString().trim();
        String whiteList2 = this.whiteListNumber2.getText().toString().trim();

        // Spaces are removed from the speed-dial number before its length check, so "98765 43210"
        // counts as 10 characters. The whitelist numbers are only trimmed.
        contactNumber = Utils.removeSpaces(contactNumber);
        String insuranceProvider = this.insuranceProvider.getText().toString().trim();
        String insurancePolicyNo = this.policyNo.getText().toString().trim();

        int alertLocation = 0;
        if (this.alertLocation.isChecked())
            alertLocation = 1;

        // Turns the snapped radius bar position into a radius: 0 gives 100, 300 gives 500, and any
        // other position, in practice 150, gives 250.
        int alertRadius = 250;
        if (mAlertRadiusSeekBar.getProgress() == 0)
            alertRadius = 100;
        else if (mAlertRadiusSeekBar.getProgress() == 300)
            alertRadius = 500;

        int alertHighSpeed = 0;
        if (this.alertHighSpeed.isChecked())
            alertHighSpeed = 1;

        // The speed bar position is used directly as the speed value. onProgressChanged has
        // already made it a multiple of 5 and at least 60.
        int alertSpeed = Integer.parseInt(mAlertSpeedSeekBar.getProgress() + "");

        // Turns the snapped volume position into a volume: 0 gives 50, 5 gives 60, and any other
        // position, in practice 10, gives 80. setSettingsData applies the reverse mapping.
        int deviceVolume = 50;

        if (mDeviceVolumeSeekBar.getProgress() == 0)
            deviceVolume = 50;
        else if (mDeviceVolumeSeekBar.getProgress() == 5)
            deviceVolume = 60;
        else
            deviceVolume = 80;


        SettingsModel settingsModel = new SettingsModel();
        settingsModel.setUserId(userId);
        settingsModel.setAlertRadius(alertRadius + "");
        settingsModel.setAlertLocation(alertLocation);
        settingsModel.setAlertSpeed(alertHighSpeed);
        settingsModel.setAlertSpeedValue(alertSpeed + "");
        settingsModel.setVolume(deviceVolume + "");

        // The checks run in order, and each failure scrolls to its own error, so the view ends at
        // the last failing check. With an empty name and no gender chosen, the view ends at the
        // gender error.
        if (name.length() == 0) {
            isValidated = false;
            errorUserName.setVisibility(View.VISIBLE);
            wrongUserName.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorUserName.getBottom());
        }
        if (city.length() == 0) {
            isValidated = false;
            errorCity.setVisibility(View.VISIBLE);
            wrongCity.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorCity.getBottom());
        }
        // Position 0 of each spinner counts as no choice, so the first entry of each array works
        // as a placeholder.
        if (this.bloodGp.getSelectedItemPosition() == 0) {
            isValidated = false;
            errorBloodGp.setVisibility(View.VISIBLE);
            wrongBloodGp.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorBloodGp.getBottom());
        }
        if (this.state.getSelectedItemPosition() == 0) {
            isValidated = false;
            errorState.setVisibility(View.VISIBLE);
            wrongState.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorState.getBottom());
        }
        if (this.gender.getSelectedItemPosition() == 0) {
            isValidated = false;
            errorGender.setVisibility(View.VISIBLE);
            wrongGender.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorGender.getBottom());
        }
        // The speed-dial number is optional. Once a number is entered, a name is required as well.
        if (contactNumber.length() > 0 && contactName.length() == 0) {
            isValidated = false;
            errorContactName.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorContactName.getBottom());
        }
        // Numbers are optional, but a number that is entered must have at least 10 characters.
        if (contactNumber.length() > 0 && contactNumber.length() < 10) {
            isValidated = false;
            errorContactPhone.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorContactPhone.getBottom());
        }
        if (whiteList1.length() > 0 && whiteList1.length() < 10) {
            isValidated = false;
            errorWhiteList1.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorWhiteList1.getBottom());
        }
        if (whiteList2.length() > 0 && whiteList2.length() < 10) {
            isValidated = false;
            errorWhiteList2.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, errorWhiteList2.getBottom());
        }
        if (isValidated) {
            isValidated = true;
            // Only the last ten characters are kept, with the prefix "91" added. For example,
            // "09876543210" becomes "919876543210". Empty numbers stay empty because they fail the
            // length test.
            if (contactNumber.length() >= 10)
                contactNumber = "91" + contactNumber.substring(contactNumber.length() - 10);
            if (whiteList1.length() >= 10)
                whiteList1 = "91" + whiteList1.substring(whiteList1.length() - 10);
            if (whiteList2.length() >= 10)
                whiteList2 = "91" + whiteList2.substring(whiteList2.length() - 10);
            currentUser.setName(name);
            currentUser.setEmail(email);

            currentUser.setPhone(phone1);
            currentUser.setState(state);
            currentUser.setGender(gender);
            currentUser.setCity(city);
            currentUser.setDob(dob);
            currentUser.setBloodGp(bloodGp);
            currentUser.setSpeedDialName(contactName);

            currentUser.setSpeedDialNumber(contactNumber);

            currentUser.setInsuranceProvider(insuranceProvider);

            currentUser.setInsurancePolicyNo(insurancePolicyNo);

            currentUser.setSettings(settingsModel);

            currentUser.setWhiteListedNumber1(whiteList1);
            currentUser.setWhiteListedNumber2(whiteList2);

            // The stored photo is replaced only when a crop this visit produced bytes. Otherwise
            // currentUser keeps the photo from the database, or the default set by removeImage.
            if (MyProfileFragment.imageBytes != null) {
                currentUser.setUserImage(MyProfileFragment.imageBytes);
            }
            BitmapDrawable bitmapDrawable = (BitmapDrawable) coverPic.getBackground();

            // The cover is re-encoded from the view only after a crop this visit, as JPEG at
            // quality 100. A removed cover already has its bytes set on currentUser by
            // removeImage.
            if (isCoverPicSet && bitmapDrawable.getBitmap() != null) {
                Bitmap bitmap = bitmapDrawable.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] bitMapData = stream.toByteArray();
                currentUser.setCoverImage(bitMapData);
            }
            // The global user is replaced before the server replies, and the success callback
            // assigns it again.
            MainActivity.loggedInUser = currentUser;


            JsonObject json = new JsonObject();

            // The key names are the ones the server reads, spelled as shown. The settings go as
            // separate keys, with alert_location and alert_speed as numbers and the rest as
            // strings.
            json.addProperty("userId", currentUser.getUserId());
            json.addProperty("fullName", currentUser.getName());
            json.addProperty("gender", currentUser.getGender());
            json.addProperty("dateOfBirth", currentUser.getDob());
            json.addProperty("city", currentUser.getCity());
            json.addProperty("state", currentUser.getState());
            json.addProperty("bloodGroup", currentUser.getBloodGp());
            json.addProperty("insurenceProvider", currentUser.getInsuranceProvider());
            json.addProperty("policyNo", currentUser.getInsurancePolicyNo());
            json.addProperty("speedDialName", currentUser.getSpeedDialName());
            json.addProperty("speedDialNumber", currentUser.getSpeedDialNumber());

            json.addProperty("alert_location", alertLocation);
            json.addProperty("distance", alertRadius + "");
            json.addProperty("alert_speed", alertHighSpeed);
            json.addProperty("speed", alertSpeed + "");
            json.addProperty("volume", deviceVolume + "");

            json.addProperty("whitelistnumber1", currentUser.getWhiteListedNumber1());
            json.addProperty("whitelistnumber2", currentUser.getWhiteListedNumber2());
            if (currentUser.getUserImage() != null) {
                // Base64.DEFAULT wraps the output with line breaks, and the images travel inside
                // the JSON body in that form.
                String encodedImage = Base64.encodeToString(currentUser.getUserImage(), Base64.DEFAULT);
                json.addProperty("profileImage", encodedImage);
            }
            if (currentUser.getCoverImage() != null) {
                String encodedImage = Base64.encodeToString(currentUser.getCoverImage(), Base64.DEFAULT);
                json.addProperty("coverImage", encodedImage);
            }
            // Without network access the request is skipped, and because the database is written
            // only in the success callback, the edits are then kept only in memory.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                saveProfileDataAsyncTask(currentUser, json);
            }
        }
        return isValidated;
    }

    /**
     * Shows a loader and sends json as the request body to the saveProfileDataV2 endpoint. It
     * returns false at once; the real outcome is handled only in the callback, which may run after
     * the user has left the screen.
     */
    private boolean saveProfileDataAsyncTask(final UserModal user, final JsonObject json) {
        boolean saveProfileSuccessfull = false;
        final UserModal currentUser = user;
        String URL = UrlConstants.BASE_URL + "saveProfileDataV2";
        System.out.println(URL);


        Utils.showLoader(homeActivity, "Saving Profile...");

        // Encodes spaces in the URL as %20 before the request is built.
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);
        Ion.with(getActivity()).load(URL).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception exception, JsonObject result) {
                // The loader is hidden first so it never stays visible. isAdded stops the rest
                // when the fragment has already left its activity, because getActivity and
                // getFragmentManager would then be unusable.
                Utils.hideLoader();
                if (!isAdded()) return;
                if (result != null) {
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        // The response is read as a success unless its status equals "Error",
                        // ignoring case, in which case the server's message is shown. A response
                        // without a status throws and is only printed.
                        if (response.getString("status").equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", response.getString("message"), getActivity());
                        } else {
                            MainActivity.loggedInUser = currentUser;

                            // The length check skips near-empty byte arrays before the header
                            // images in the home activity are refreshed from the saved bytes.
                            if (currentUser.getCoverImage() != null && currentUser.getCoverImage().length > 5) {
                                Drawable image = new BitmapDrawable(BitmapFactory.decodeByteArray(currentUser.getCoverImage(), 0, currentUser.getCoverImage().length));
                                homeActivity.coverImage.setBackgroundDrawable(image);
                            }

                            if (currentUser.getUserImage() != null && currentUser.getUserImage().length > 5) {
                                Drawable image = new BitmapDrawable(BitmapFactory.decodeByteArray(currentUser.getUserImage
                                        (), 0, currentUser.getUserImage().length));
                                homeActivity.userImage.setImageDrawable(image);
                            }
                            homeActivity.userNameTV.setText(currentUser.getName());

                            // The tables are created before writing, then the user row is updated
                            // and the settings are inserted for this user id.
                            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                            dbHelper.createUserTable();
                            dbHelper.updateUserBasicData(currentUser);
                            dbHelper.createSettingsTable();
                            dbHelper.insertUserSettingsData(currentUser.getSettings());
                            // Pops two back-stack entries and then asks the host to show
                            // MY_PROFILE, so the order of these calls decides which screen ends up
                            // on top.
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                            onButtonPressed(FragmentEnum.MY_PROFILE);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // A null result covers a transport failure or an unreadable response, and a
                    // generic error dialog is shown.
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("", message, getActivity());
                }

            }
        });
        return saveProfileSuccessfull;
    }

    /**
     * True once a crop has placed a new cover on the view. validateAndSave requires it before
     * encoding the cover from the background.
     */
    private boolean isCoverPicSet = false;


    private void getContact() {
        // Opens the system contact picker. The chosen contact comes back under PICK_CONTACT in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * From API 23 the permission is checked at runtime. After an earlier denial a rationale dialog
     * is shown first and the request is made when it closes; otherwise the request is made at
     * once. Because this uses the fragment's requestPermissions, the answer reaches this
     * fragment's onRequestPermissionsResult.
     */
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_CONTACTS}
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


    /**
     * Same permission pattern as for contacts, for CAMERA. Once granted, openCamera starts
     * directly or from the permission result.
     */
    private void askForCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Camera access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Camera access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA}
                                    , PERMISSION_REQUEST_CAMERA);
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                }
            } else {
                getCameraIntent();
            }
        } else {
            getCameraIntent();
        }
    }

    /**
     * Opens the camera. The item id argument does not affect what openCamera does.
     */
    private void getCameraIntent() {
        openCamera(0);
    }

    /**
     * Each case continues the flow that asked for the permission. An empty grantResults, as when
     * the request is interrupted, is handled the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getContact();
                else {
                    // showing the permission denied message
                    Toast.makeText(getActivity(), "No permission for contacts", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getCameraIntent();
                else {
                    // showing the permission denied message
                    Toast.makeText(getActivity(), "No permission for camera", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showChooser();
                else {
                    // showing the permission denied message
                    Toast.makeText(getActivity(), "No permission for gallery", Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    doCropping();
                else {
                    // showing the permission denied message
                    Toast.makeText(getActivity(), "No permission for save images", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * READ_EXTERNAL_STORAGE has to be granted before showChooser lets the user pick a stored
     * image.
     */
    private void askForGalleryPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Gallery access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Gallery access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                                    , PERMISSION_REQUEST_GALLERY);
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_GALLERY);
                }
            } else {
                showChooser();
            }
        } else {
            showChooser();
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE is checked before cropping because the crop writes temp.jpg in
     * external storage. This is the common step after both the camera and the gallery results.
     */
    private void askForSavePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Save access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm File Save access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    , PERMISSION_REQUEST_SAVE);
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_SAVE);
                }
            } else {
                doCropping();
            }
        } else {
            doCropping();
        }
    }


    /**
     * Moves the seek bars and checkboxes to the stored settings. Each block runs only when its
     * value is present and not the text "null", and the values must be numeric text for
     * Integer.parseInt.
     */
    private void setSettingsData() {
        String userId = Utils.getDefaults("Email", getActivity());
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        dbHelper.createSettingsTable();
        SettingsModel settingsModel = dbHelper.getSettingsData(userId);

        if (settingsModel.getAlertRadius() != null && !settingsModel.getAlertRadius().trim().equalsIgnoreCase("null")) {
            int alertRadius = Integer.parseInt(settingsModel.getAlertRadius());
            if (settingsModel.isAlertLocation() == 1) {
                alertLocation.setChecked(true);
            } else {
                alertLocation.setChecked(false);
            }
            // Reverse of the mapping in validateAndSave: 100 gives position 0, 250 gives 150, and
            // any other stored radius gives 300, which saves back as 500.
            if (alertRadius == 100)
                mAlertRadiusSeekBar.setProgress(0);
            else if (alertRadius == 250)
                mAlertRadiusSeekBar.setProgress(150);
            else {
                mAlertRadiusSeekBar.setProgress(300);
            }
        }

        if (settingsModel.getAlertSpeedValue() != null && !settingsModel.getAlertSpeedValue().trim().equalsIgnoreCase("null")) {
            // setProgress fires onProgressChanged, which snaps the value and writes the speed
            // label. When speed alerts are off, the label is then overwritten with the fixed text
            // "90/200kmph", even though the bar keeps the stored value.
            mAlertSpeedSeekBar.setProgress(Integer.parseInt(settingsModel.getAlertSpeedValue()));
            if (settingsModel.isAlertSpeed() == 1) {
                alertHighSpeed.setChecked(true);
            } else {
                alertHighSpeed.setChecked(false);
                alertSpeedValue.setText("90/200kmph");
            }


        }
        if (settingsModel.getVolume() != null && !settingsModel.getVolume().trim().equalsIgnoreCase("null")) {

            // Reverse of the volume mapping in validateAndSave: 50 gives position 0, 60 gives 5,
            // and anything else gives 10, which saves back as 80.
            if (Integer.parseInt(settingsModel.getVolume()) == 50)
                mDeviceVolumeSeekBar.setProgress(0);
            else if (Integer.parseInt(settingsModel.getVolume()) == 60)
                mDeviceVolumeSeekBar.setProgress(5);
            else {
                mDeviceVolumeSeekBar.setProgress(10);
            }
        }

    }


    @Override
    public void onResume() {
        // getView is not null here because onCreateView has already returned a view. Hiding the
        // keyboard first keeps it closed when the screen comes back.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Service
                .INPUT_METHOD_SERVICE
        );
        imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
        // Returning false leaves the touch unconsumed, so the spinner still opens its drop-down.
        return false;
    }

    /**
     * Puts the default drawable into the view and also stores its JPEG bytes on currentUser. The
     * server does not receive the change until validateAndSave posts it.
     */
    private void removeImage() {
        if (isCoverPic) {
            // The cover path sets the bytes directly and leaves isCoverPicSet unchanged, so
            // validateAndSave sends these bytes rather than re-encoding the view.
            coverPic.setBackgroundResource(R.drawable.propic_bg);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.propic_bg);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();
            currentUser.setCoverImage(bitmapdata);
        } else {
            profilePic.setImageResource(R.drawable.default_profile);
            MyProfileFragment.imageBytes = null; // the removal is saved, not a photo picked before it
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();
            currentUser.setUserImage(bitmapdata);
        }
    }

    private void showInfo() {
        // Explains the speed-dial number. The button's handler is empty because tapping an
        // AlertDialog button already dismisses the dialog.
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage("This number is assigned to the green call button of your device.")
                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })

                .create();
        dlg.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snaps each bar to fixed steps. The setProgress call inside fires this method again with the
     * snapped value, which maps to itself, so it stops after one repeat.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mAlertRadiusSeekBar) {
            // Alert radius has three positions: below 75 goes to 0, from 75 to 234 goes to 150,
            // and 235 or more goes to 300. For example, 200 goes to 150.
            if (progress < 75) {
                progress = 0;
            } else if (progress >= 75 && progress < 235) {
                progress = 150;
            } else {
                progress = 300;
            }
            mAlertRadiusSeekBar.setProgress(progress);
        } else if (seekBar == mAlertSpeedSeekBar) {
            // Integer division rounds down to a multiple of 5, with 60 as the minimum. For
            // example, 87 becomes 85 and the label reads "85/200kmph", while 42 becomes 60.
            progress = progress / 5 * 5;
            if (progress < 60)
                progress = 60;
            mAlertSpeedSeekBar.setProgress(progress);
            alertSpeedValue.setText((progress + "/200kmph"));
        } else if (seekBar == mDeviceVolumeSeekBar) {
            // Volume has three positions: 0 to 3 go to 0, 4 to 7 go to 5, and 8 or more go to 10.
            if (progress <= 3) {
                progress = 0;
            } else if (progress >= 8) {
                progress = 10;
            } else {
                progress = 5;
            }
            mDeviceVolumeSeekBar.setProgress(progress);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called through onButtonPressed; after a successful save it receives
         * FragmentEnum.MY_PROFILE as the screen to show next.
         */
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
