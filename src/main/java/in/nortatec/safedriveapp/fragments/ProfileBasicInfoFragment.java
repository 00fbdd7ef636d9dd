/*
 * Collects a user's basic profile (name, gender, birth date, state, city, two languages, blood
 * group, insurance) in a form. It posts the profile to the server, and on success stores it in the
 * local database and tells the host activity which screen to show next. onCreateView binds the
 * views and listeners, and fills the form from the local database when the "Saved" default is
 * "addProfile". The proceed button clears the error markers, then validateAndSave builds a
 * UserModal and sends it asynchronously through Ion. The save button stores an unvalidated draft
 * locally, sets that "Saved" flag and finishes the activity, so the next visit refills the form.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click, touch and item-selected listener: clicks drive the date picker and both
 * buttons, touches hide the keyboard, and selections restyle spinner text.
 */
public class ProfileBasicInfoFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys for the two string arguments that newInstance stores and onCreate reads back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate when one is set.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the network callback checks it for
     * null because the reply can arrive after the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Each error TextView pairs with a same-named "wrong" ImageView; both are hidden before
     * validation and shown again for each field that fails.
     */
    private TextView dobTextView,errorName,errorDob,errorState,errorPrimaryLanguage,errorSecondaryLanguage,errorBloodGp,errorGender,errorCity;
    private EditText city,fullName,insurenceProvider,insurenceNumber;
    /**
     * For every spinner, validateAndSave treats position 0 as "nothing chosen".
     */
    private Spinner gender,state,primaryLanguage,secondaryLanguage,bloodGroup;
    private  Button proceedBtn,saveBtn;
    /**
     * Created in onCreate; used to look up the default vehicle and to save the user after the
     * server accepts the profile.
     */
    private DatabaseHelper dbHelper;
    private ImageView wrongName,wrongDob,wrongState,wrongPrimaryLanguage,wrongSecondaryLanguage,wrongBloodGp,wrongGender,wrongCity;
    /**
     * Roboto face loaded from assets in onCreate and applied to a spinner's shown item whenever
     * its selection changes.
     */
    Typeface font;

    /**
     * Standard factory: stores both strings in the arguments bundle so they survive the fragment
     * being recreated.
     */
    public static ProfileBasicInfoFragment newInstance(String param1, String param2) {
        ProfileBasicInfoFragment fragment = new ProfileBasicInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileBasicInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Needs a live activity, which is why it is built here rather than in a field initializer.
        dbHelper = new DatabaseHelper(getActivity());

        font = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");

    }

    /**
     * Binds every form view before any listener or setData runs, since those methods use the
     * fields directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_basic_info, container, false);
        dobTextView = (TextView) view.findViewById(R.id.dob);
        fullName = (EditText) view.findViewById(R.id.fullname);
        gender = (Spinner) view.findViewById(R.id.gender);
        bloodGroup = (Spinner) view.findViewById(R.id.blood_gp);
        state = (Spinner) view.findViewById(R.id.state);
        city = (EditText) view.findViewById(R.id.city);
        primaryLanguage = (Spinner) view.findViewById(R.id.primary_language);
        secondaryLanguage = (Spinner) view.findViewById(R.id.secondary_language);
        insurenceProvider = (EditText) view.findViewById(R.id.insurence_provider);
        insurenceNumber = (EditText) view.findViewById(R.id.policy_no);
        proceedBtn = (Button) view.findViewById(R.id.btn_proceed);
        errorName = (TextView) view.findViewById(R.id.error_name);
        errorBloodGp = (TextView) view.findViewById(R.id.error_blood_gp);
        errorCity = (TextView) view.findViewById(R.id.error_city);
        errorDob = (TextView) view.findViewById(R.id.error_dob);
        errorState = (TextView) view.findViewById(R.id.error_state);
        errorPrimaryLanguage = (TextView) view.findViewById(R.id.error_primary_language);
        errorSecondaryLanguage = (TextView) view.findViewById(R.id.error_secondary_language);
        errorGender = (TextView) view.findViewById(R.id.error_gender);
        wrongName=(ImageView)view.findViewById(R.id.wrong_name);
        wrongBloodGp=(ImageView)view.findViewById(R.id.wrong_blood_gp);
        wrongCity=(ImageView)view.findViewById(R.id.wrong_city);
        wrongDob=(ImageView)view.findViewById(R.id.wrong_dob);
        wrongState=(ImageView)view.findViewById(R.id.wrong_state);
        wrongPrimaryLanguage=(ImageView)view.findViewById(R.id.wrong_primary_language);
        wrongSecondaryLanguage=(ImageView)view.findViewById(R.id.wrong_sec_language);
        wrongGender=(ImageView)view.findViewById(R.id.wrong_gender);
        saveBtn =(Button)view.findViewById(R.id.btn_save);
        dobTextView.setOnClickListener(this);
        proceedBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        // Gender, state and blood group get touch and selection listeners; the two language
        // spinners get neither here.
        gender.setOnTouchListener(this);
        state.setOnTouchListener(this);
        bloodGroup.setOnTouchListener(this);
        gender.setOnItemSelectedListener(this);
        state.setOnItemSelectedListener(this);
        bloodGroup.setOnItemSelectedListener(this);

        // "addProfile" is written by saveAndExit, so the form is refilled only after a draft save;
        // the null check comes first so equalsIgnoreCase is never called on a missing value.
        if (Utils.getDefaults("Saved",getActivity())!=null && Utils.getDefaults("Saved",getActivity()).equalsIgnoreCase("addProfile")){
            setData();
        }

        Utils.hideKeyboard(getActivity());

        return view;
    }

    /**
     * Forwards the given screen to the host only while attached.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement the listener, so
     * later callbacks can cast safely.
     */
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

    /**
     * Hides the soft keyboard on every click, then dispatches by comparing the clicked view's
     * identity with the bound views.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(fullName.getWindowToken(), 0);

        if (v == dobTextView){

            showDatePicker();

        }else if (v == proceedBtn){
            // Resets all error texts and icons first so that only fields failing this attempt are
            // marked.
            errorName.setVisibility(View.GONE);
            errorDob.setVisibility(View.GONE);
            errorCity.setVisibility(View.GONE);
            errorBloodGp.setVisibility(View.GONE);
            errorGender.setVisibility(View.GONE);
            errorState.setVisibility(View.GONE);
            errorPrimaryLanguage.setVisibility(View.GONE);
            errorSecondaryLanguage.setVisibility(View.GONE);

            wrongName.setVisibility(View.GONE);
            wrongCity.setVisibility(View.GONE);
            wrongDob.setVisibility(View.GONE);
            wrongBloodGp.setVisibility(View.GONE);
            wrongGender.setVisibility(View.GONE);
            wrongState.setVisibility(View.GONE);
            wrongPrimaryLanguage.setVisibility(View.GONE);
            wrongSecondaryLanguage.setVisibility(View.GONE);
            validateAndSave();
        }else if (v == saveBtn){
            saveAndExit();
        }
    }

    /**
     * Opens the picker at today's date, passing year, month and day as arguments; the chosen date
     * comes back through ondate.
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

    /**
     * Converts the picked date to the long form shown and later sent as dateOfBirth. DatePicker
     * months start at 0, so day 7, monthOfYear 0, year Y becomes "7/1/Y", which parses with
     * dd/MM/yyyy and prints as "07 January Y" in an English locale.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int month=monthOfYear+1;
            String  date = dayOfMonth+"/"+month+"/"+year;
            SimpleDateFormat currentFormater = new SimpleDateFormat("dd/MM/yyyy");
            Date dateObj = null;
            try {
                dateObj = currentFormater.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both formatters use the default locale, so the month name in the stored text follows
            // the device language.
            SimpleDateFormat newFormater = new SimpleDateFormat("dd MMMM yyyy");
            String newDateStr = newFormater.format(dateObj);
            dobTextView.setText(newDateStr);

        }
    };

    /**
     * Runs every check instead of stopping at the first failure, so all bad fields are marked at
     * once. Insurance provider and policy number are optional. It sends only when all checks pass
     * and the device is online; the returned flag reports only whether validation passed.
     */
    private boolean validateAndSave() {
        boolean isValidated = true;
        // The stored "Email" default serves as both the user id and the email.
        String userId = Utils.getDefaults("Email",getActivity());
        String phone = Utils.getDefaults("Phone",getActivity());
        String email =  userId;
        String name = fullName.getText().toString().trim();
        String gender = this.gender.getSelectedItem().toString().trim();
        String dob = dobTextView.getText().toString().trim();
        String state = this.state.getSelectedItem().toString().trim();
        String primaryLanguage =this.primaryLanguage.getSelectedItem().toString().trim();
        String secondaryLanguage = this.secondaryLanguage.getSelectedItem().toString().trim();
        String city = this.city.getText().toString().trim();
        String bloodGroup = this.bloodGroup.getSelectedItem().toString().trim();
        String insuranceProvider = insurenceProvider.getText().toString().trim();
        String insuranceNumber = insurenceNumber.getText().toString().trim();

        // Each check is independent and only ever clears isValidated; name, city and birth date
        // fail when empty after trimming.
        if (name.length() == 0){
            isValidated = false;
            errorName.setVisibility(View.VISIBLE);
            wrongName.setVisibility(View.VISIBLE);

        }if (city.length() == 0){
            isValidated = false;
            errorCity.setVisibility(View.VISIBLE);
            wrongCity.setVisibility(View.VISIBLE);
        }
        if (dob.length() == 0){
            isValidated = false;
            errorDob.setVisibility(View.VISIBLE);
            wrongDob.setVisibility(View.VISIBLE);
        }
        // Position 0 is taken to be the placeholder row, e.g. a blood group at position 0 fails
        // even though its text is non-empty.
        if (this.bloodGroup.getSelectedItemPosition() == 0){
            isValidated = false;
            errorBloodGp.setVisibility(View.VISIBLE);
            wrongBloodGp.setVisibility(View.VISIBLE);
        }
        if (this.state.getSelectedItemPosition() == 0){
            isValidated = false;
            errorState.setVisibility(View.VISIBLE);
            wrongState.setVisibility(View.VISIBLE);
        }
        if (this.primaryLanguage.getSelectedItemPosition() == 0){
            isValidated = false;
            errorPrimaryLanguage.setVisibility(View.VISIBLE);
            wrongPrimaryLanguage.setVisibility(View.VISIBLE);
        }
        if (this.secondaryLanguage.getSelectedItemPosition() == 0){
            isValidated = false;
            errorSecondaryLanguage.setVisibility(View.VISIBLE);
            wrongSecondaryLanguage.setVisibility(View.VISIBLE);
        }
        if (this.gender.getSelectedItemPosition() ==0){
            isValidated = false;
            errorGender.setVisibility(View.VISIBLE);
            wrongGender.setVisibility(View.VISIBLE);
        }

        if (isValidated){

            UserModal user = new UserModal();
            user.setUserId(userId);
            user.setEmail(email);
            user.setPhone(phone);
            user.setName(name);
            user.setGender(gender);
            user.setState(state);
            user.setCity(city);
            user.setPrimaryLanguage(primaryLanguage);
            user.setSecondaryLanguage(secondaryLanguage);
            user.setDob(dob);
            user.setBloodGp(bloodGroup);
            user.setInsuranceProvider(insuranceProvider);
            user.setInsurancePolicyNo(insuranceNumber);
            // Uses the first stored vehicle's id as the default car when at least one vehicle
            // exists; otherwise the default car id is left unset.
            if (dbHelper != null) {
                ArrayList<VehicleModel> vehicleModels = dbHelper.getVehicleData();
                if (vehicleModels.size() > 0) {
                    user.setDefaultCarId(vehicleModels.get(0).getVehicleId());
                }
            }
            // Takes the photo bytes from MyProfileFragment's static field when it holds any.
            if (MyProfileFragment.imageBytes != null) {
                user.setUserImage(MyProfileFragment.imageBytes);
            }
            // Offline, the user only sees a dialog: nothing is sent and nothing is written
            // locally.
            if (Utils.hasInternetAccess(getActivity())) {
                JsonObject json = new JsonObject();
                json.addProperty("userId",user.getUserId());
                json.addProperty("fullName",user.getName());
                json.addProperty("gender",user.getGender());
                json.addProperty("dateOfBirth",user.getDob());
                json.addProperty("city",user.getCity());
                json.addProperty("state",user.getState());
                json.addProperty("primaryLanguage",user.getPrimaryLanguage());
                json.addProperty("secondaryLanguage",user.getSecondaryLanguage());
                json.addProperty("bloodGroup",user.getBloodGp());
                json.addProperty("insurenceProvider",user.getInsuranceProvider());
                json.addProperty("policyNo",user.getInsurancePolicyNo());
                // The speed-dial values come from the new UserModal, which this method never sets.
                json.addProperty("speedDialName",user.getSpeedDialName());
                json.addProperty("speedDialNumber",user.getSpeedDialNumber());
                json.addProperty("defaultVehicleId",user.getDefaultCarId());


                addProfileDataAsyncTask(user, json);
            } else {
                Utils.showDialogOk("No internet", "Please check your internet connectivity", getActivity());
            }
        }

        return isValidated;
    }

    /**
     * Shows the loader and starts the request, then returns at once, so the returned value is
     * still the initial false; the result is handled only in the callback.
     */
    private boolean addProfileDataAsyncTask(final UserModal user, JsonObject json) {
        boolean addProfileSuccessfull = false;
        showLoader();

        // Any spaces in the endpoint URL are percent-encoded as %20 before loading.
        String URL = UrlConstants.BASE_URL + "saveProfileDataV2";
        System.out.println(URL);
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);


        // Posts the JsonObject as the request body and parses the reply as a Gson JsonObject.
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception error, JsonObject result) {
                        // Closes the loader before the isAdded check, so it is dismissed even when
                        // the fragment is already gone; after that, nothing touches the UI unless
                        // the fragment is still added.
                        hideLoader();
                        if (!isAdded()) return;

                        if (result != null) {
                            JSONObject response;
                            try {
                                // Re-parses the reply with org.json; a missing "status" key throws
                                // and lands in the catch, which shows the generic API error.
                                response = new JSONObject(result.toString());

                                // Only status "Error" (any case) counts as failure and shows the
                                // server's message; any other status is treated as success.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());

                                } else {
                                    // On success the user becomes the app-wide logged-in user and
                                    // is written to the local user table before navigation.
                                    MainActivity.loggedInUser = user;
                                    dbHelper.createUserTable();
                                    dbHelper.insertUserBasicData(user);

                                    // Without a "SecondaryUser" default the flow goes to emergency
                                    // contacts; otherwise it goes to service activation. Both
                                    // paths clear "Saved", so the form is no longer refilled, and
                                    // record "LastScreen" as the resume point.
                                    if (Utils.getDefaults("SecondaryUser", getActivity()) == null) {
                                        Utils.setDefaults("Saved", null, getActivity());
                                        Utils.setDefaults("LastScreen", "emergencyContacts", getActivity());
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(FragmentEnum.EMERGENCY_CONTACT);
                                        }
                                    } else {
                                        Utils.setDefaults("LastScreen", "activateService", getActivity());
                                        Utils.setDefaults("Saved", null, getActivity());
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(FragmentEnum.ACTIVATE_SERVICE);
                                        }
                                    }

                                }
                            } catch (Exception e) {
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
     * Blocking progress shown while the profile request is in flight; the callback closes it.
     */
    private void showLoader(){
        Utils.showLoader(getActivity(),"Saving profile information...");

    }

    private void hideLoader(){
        Utils.hideLoader();
    }

    /**
     * Saves a draft without validation or a server call. It reads the same fields as
     * validateAndSave but sets no default car id or image, writes through a fresh DatabaseHelper,
     * flags "Saved" and closes the host activity.
     */
    private void saveAndExit() {

        String userId = Utils.getDefaults("Email",getActivity());
        String phone = Utils.getDefaults("Phone",getActivity());
        String email =  userId;
        String name = fullName.getText().toString().trim();
        String gender = this.gender.getSelectedItem().toString().trim();
        String dob = dobTextView.getText().toString().trim();
        String state = this.state.getSelectedItem().toString().trim();
        String primaryLanguage =this.primaryLanguage.getSelectedItem().toString().trim();
        String secondaryLanguage = this.secondaryLanguage.getSelectedItem().toString().trim();
        String city = this.city.getText().toString().trim();
        String bloodGroup = this.bloodGroup.getSelectedItem().toString().trim();
        String insuranceProvider = insurenceProvider.getText().toString().trim();
        String insuranceNumber = insurenceNumber.getText().toString().trim();

        UserModal user = new UserModal();
        user.setUserId(userId);
        user.setEmail(email);
        user.setPhone(phone);
        user.setName(name);
        user.setGender(gender);
        user.setState(state);
        user.setCity(city);
        user.setDob(dob);
        user.setPrimaryLanguage(primaryLanguage);
        user.setSecondaryLanguage(secondaryLanguage);
        user.setBloodGp(bloodGroup);
        user.setInsuranceProvider(insuranceProvider);
        user.setInsurancePolicyNo(insuranceNumber);
        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());

        dbhelper.createUserTable();

        dbhelper.insertUserBasicData(user);
        // This flag is what makes onCreateView call setData on the next visit.
        Utils.setDefaults("Saved","addProfile",getActivity());
        getActivity().finish();


    }
    /**
     * Refills the form from the stored user whose id is the "Email" default; null fields are
     * skipped and leave the view as inflated.
     */
    private void setData() {

        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        dbhelper.createUserTable();
        String userId = Utils.getDefaults("Email",getActivity());
       UserModal user = dbhelper.getUserData(userId);

        if (user != null) {
            String name = user.getName();
            user.getEmail();
            String gender = user.getGender();
            user.getPhone();
            String state =user.getState();
            String city = user.getCity();
            String primaryLanguage = user.getPrimaryLanguage();
            String secondaryLanguage = user.getSecondaryLanguage();
            String dob = user.getDob();
            String bloodGroup = user.getBloodGp();
            String insuranceProvider = user.getInsuranceProvider();
            String insuranceNumber = user.getInsurancePolicyNo();
            if (name != null){ fullName.setText(name); }

            if (gender != null){
                // A spinner index is found by exact, case-sensitive match against the same
                // resource array, so a stored value must equal one entry's text; no match gives -1
                // from indexOf.
                String[] myResArray = getResources().getStringArray(R.array.gender);
                List<String> types = Arrays.asList(myResArray);
                this.gender.setSelection(types.indexOf(gender));
            }

            if (state != null) {

                String[] myResArray = getResources().getStringArray(R.array.indian_states);
                List<String> types = Arrays.asList(myResArray);
                this.state.setSelection(types.indexOf(state));

            }

           if (primaryLanguage != null) {

                String[] myResArray = getResources().getStringArray(R.array.primary_languages);
                List<String> types = Arrays.asList(myResArray);
                this.primaryLanguage.setSelection(types.indexOf(primaryLanguage));
            }

            if (secondaryLanguage != null) {

                String[] myResArray = getResources().getStringArray(R.array.secondary_languages);
                List<String> types = Arrays.asList(myResArray);
                this.secondaryLanguage.setSelection(types.indexOf(secondaryLanguage));
            }

            if (bloodGroup != null){
                String[] myResArray = getResources().getStringArray(R.array.blood_arrays);
                List<String> types = Arrays.asList(myResArray);
                this.bloodGroup.setSelection(types.indexOf(bloodGroup));

            }

            if (city != null) {
                this.city.setText(city);
            }

            if (dob != null){ dobTextView.setText(dob);}

            if (insuranceProvider != null) {
                insurenceProvider.setText(insuranceProvider);
            }

            if ((insuranceNumber != null)) {
                insurenceNumber.setText(insuranceNumber);
            }
        }
    }
    /**
     * Hides the keyboard each time the fragment resumes; getView is non-null here because
     * onCreateView has already returned the layout.
     */
    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    /**
     * Hides the keyboard when a spinner is touched and returns false so the spinner still handles
     * the touch and opens its list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(fullName.getWindowToken(), 0);

        return false;
    }
    /**
     * Child 0 of the spinner is the view showing the current choice; the cast assumes the item
     * layout is a TextView.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTypeface(font);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ((TextView) parent.getChildAt(0)).setTypeface(font);
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the screen the host should show next.
         */
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
