/*
 * Signs a user in with e-mail and password and, on success, downloads the profile, stores it
 * locally and opens HomeActivity. The sign-in button or the keyboard's Done action runs
 * validateAndSave, which marks empty fields and, when both are filled and NetworkUtil reports
 * access, posts the sign-in request on the app's Volley queue. A reply without an "Error" status
 * stores the e-mail in preferences and chains fetchUserDataAsyncTask, which reads that e-mail back
 * as the user id. saveUserData then writes the user, emergency contacts, secondary users and
 * settings to the database. One loader dialog spans both requests and is hidden on every exit
 * path. The other links are passed to the host through OnFragmentInteractionListener.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.nortatec.safedriveapp.AppController;
import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.activities.MainActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.models.SettingsModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SignInFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SignInFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;
    private EditText emailId,password;
    private Button signInBtn;
    private TextView signUp,forgotPassword,errorEmail,errorPassword;
    private ImageView wrongEmail,wrongPassword,faqBtn,helpBtn;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        this.emailId = (EditText) view.findViewById(R.id.email);
        this.password = (EditText) view.findViewById(R.id.password);
        this.signInBtn = (Button) view.findViewById(R.id.btn_login);
        this.signUp = (TextView) view.findViewById(R.id.btn_signup);
        this.forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        this.errorEmail = (TextView) view.findViewById(R.id.error_email);
        this.errorPassword = (TextView) view.findViewById(R.id.error_password);
        this.wrongEmail = (ImageView) view.findViewById(R.id.wrong_email);
        this.wrongPassword = (ImageView) view.findViewById(R.id.wrong_password);
        this.faqBtn = (ImageView) view.findViewById(R.id.faq_button);
        // Looked up in the activity's view hierarchy rather than in the inflated layout, so it can
        // be absent; hence the null check before hiding it.
        this.helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);

        if(helpBtn!=null){
            helpBtn.setVisibility(View.GONE);
        }

        this.signInBtn.setOnClickListener(this);
        this.signUp.setOnClickListener(this);
        this.forgotPassword.setOnClickListener(this);
        this.faqBtn.setOnClickListener(this);

        // Closes any keyboard left open by the previous screen.
        Utils.hideKeyboard(getActivity());

        this.password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masking with IME_MASK_ACTION drops flag bits from actionId, so Done is
                // recognised even when flags are set; any other action returns false and is not
                // consumed.
                if ((actionId&EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {

                    // The current focus can be null; the keyboard is hidden only when a focused
                    // view supplies a window token.
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    validateAndSave();
                    // Returning true consumes the Done action, so the IME takes no default action
                    // after the submit.
                    handled = true;
                }

                return handled;
            }
        });

        return view;
    }

    /**
     * Forwards a navigation request to the host activity; after onDetach it does nothing.
     */
    public void onButtonPressed(FragmentEnum uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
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
        // Only the sign-in button triggers work here; the other links pass a FragmentEnum to the
        // host and leave navigation to it.
        if(v==this.signInBtn)
            validateAndSave();
        else if(v==this.signUp)
            onButtonPressed(FragmentEnum.SIGNUP);
        else if(v==this.forgotPassword)
            onButtonPressed(FragmentEnum.FORGOT_PASSWORD);
        else if(v==this.faqBtn)
            onButtonPressed(FragmentEnum.FAQScreen);
    }

    private boolean validateAndSave(){
        boolean isValidated = true;

        // All markers are reset first so a corrected field loses its old error; both fields are
        // then checked, so both errors can show at once.
        errorEmail.setVisibility(View.GONE);
        errorPassword.setVisibility(View.GONE);
        wrongEmail.setVisibility(View.GONE);
        wrongPassword.setVisibility(View.GONE);

        String email = this.emailId.getText().toString().trim();
        // Both values are trimmed, so a password made only of spaces counts as empty, and the
        // trimmed password is the one sent.
        String password = this.password.getText().toString().trim();

        if(email.length()==0){
            isValidated = false;
            errorEmail.setVisibility(View.VISIBLE);
            wrongEmail.setVisibility(View.VISIBLE);
        }

        if(password.length()==0){
            isValidated = false;
            errorPassword.setVisibility(View.VISIBLE);
            wrongPassword.setVisibility(View.VISIBLE);
        }

        if(isValidated){
            isValidated = true;

            // Save the values
            UserModal urM = new UserModal();

            urM.setEmail(email);
            urM.setPassword(password);

            // The request is sent only when NetworkUtil reports access; the return value still
            // reflects only the field checks.
            if(NetworkUtil.hasInternetAccess(getActivity())) {
                signInAsyncTask(urM);
            }
        }

        // True means both fields were non-empty, not that sign-in succeeded.
        return isValidated;
    }

    /**
     * Async task for sign in
     */
    private boolean signInAsyncTask(final UserModal urM) {

        // Returns at once with false; the real outcome is handled only in the Volley listeners
        // below.
        boolean signInSuccessfull = false;

        // This loader stays up through the profile fetch and is hidden only when that chain ends.
        showLoader();

        String URL = UrlConstants.BASE_URL+"signin?&email="+Uri.encode(urM.getEmail());

        // The password is left out of the log
        System.out.println(UrlConstants.BASE_URL+"signin?&email="+urM.getEmail());

        // The password travels in the body of a POST, not in the URL
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                URL, new JSONObject(Collections.singletonMap("password", urM.getPassword())),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(response!=null && response!=null) {
                            System.out.println("Result: " + response.toString());
                            try {
                                // An "Error" status, matched without regard to case, shows the
                                // server's own message and stops the chain.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("signin", response.getString("message"), getActivity());
                                    hideLoader();
                                }
                                else {
                                    // This must run before fetchUserDataAsyncTask, which reads the
                                    // user id back from this "Email" preference; SettingsFragment
                                    // uses the same key. "Password" is set to null.
                                    Utils.setDefaults("Email",urM.getEmail(),getActivity());
                                    Utils.setDefaults("Password",null,getActivity());

                                    //login success
                                    //Need to get the user profile details here
                                    fetchUserDataAsyncTask();
                                }
                            } catch (Exception e) {
                                // A missing "status" or "message" key lands here; the generic
                                // message is shown only while attached, since getString needs an
                                // attached fragment.
                                e.printStackTrace();
                                hideLoader();
                                if (isAdded()) {
                                    Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                                }
                            }
                        }
                        else{
                            hideLoader();
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message,getActivity());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getString throws IllegalStateException when the fragment is detached; the try
                // keeps that from escaping the Volley callback.
                try {
                    hideLoader();
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("",message,getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Queued on the app-wide request queue under the tag "signin", so the request does not
        // depend on this fragment's lifetime.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "signin");

        return signInSuccessfull;
    }

    /**
     * Fetches the profile data of the signed in user
     */
    private boolean fetchUserDataAsyncTask() {

        boolean signInSuccessfull = false;

        // Reads back the e-mail stored a moment earlier by the sign-in reply handler.
        String userId = Utils.getDefaults("Email",getActivity());
        String URL = UrlConstants.BASE_URL+"fetchUserProfileData?userId="+Uri.encode(userId);

        System.out.println(URL);

        // A GET with no body; the user id travels only in the encoded query string.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(response!=null && response!=null) {
                            System.out.println("Result: " + response.toString());
                            try {
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    hideLoader();
                                    Utils.showDialogOk("", response.getString("message"), getActivity());
                                }
                                else {
                                    // saveUserData hides the loader, starts HomeActivity and
                                    // finishes the activity before returning; the preference
                                    // writes below run only if it did not throw.
                                    saveUserData(response);
                                    Utils.setDefaults("UserLoggedIn","true",getActivity());

                                    //set default for secondary user
                                    Utils.setDefaults("SecondaryUser",null,getActivity());
                                }
                            } catch (Exception e) {
                                // a bad profile (saveUserData throws): the user is not marked as logged in
                                e.printStackTrace();
                                hideLoader();
                                if (isAdded()) {
                                    Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                                }
                            }
                        }
                        else{
                            // A null response gets the same generic message as a network error.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message,getActivity());
                            hideLoader();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the sign-in error listener: getString fails once the fragment is
                // detached.
                try {
                    hideLoader();
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("",message,getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "fetchUserProfileData");

        return signInSuccessfull;
    }

    /**
     * Save details of user
     * @param response
     */
    private void saveUserData(JSONObject response) throws JSONException {

        // Each getString throws JSONException when its key is missing or null, so any absent
        // profile field aborts the save; keys must match the server's spelling exactly, such as
        // "insurencePolicyNo".
        UserModal user = new UserModal();
        JSONObject userJSON = response;

        try {
            user.setUserId(userJSON.getString("userID"));
            user.setName(userJSON.getString("userName"));
            user.setState(userJSON.getString("state"));
            user.setDob(userJSON.getString("dateOfBirth"));
            user.setCity(userJSON.getString("city"));
            user.setGender(userJSON.getString("gender"));
            user.setBloodGp(userJSON.getString("bloodGroup"));
            user.setEmail(userJSON.getString("emailAddress"));
            user.setPhone(userJSON.getString("mobile"));
            user.setInsurancePolicyNo(userJSON.getString("insurencePolicyNo"));
            user.setInsuranceProvider(userJSON.getString("insurenceProvider"));
            user.setSpeedDialName(userJSON.getString("speedDialName"));
            user.setSpeedDialNumber(userJSON.getString("speedDialNumber"));
            user.setDefaultCarId(userJSON.getString("defaultVehicleId"));
            user.setWhiteListedNumber1(userJSON.getString("whitelistingnumber1"));
            user.setWhiteListedNumber2(userJSON.getString("whitelistingnumber2"));
            byte[] decodedString;

            // Images arrive as Base64 text and are decoded only when longer than one character; an
            // empty string leaves the image unset.
            if(userJSON.getString("coverImage")!=null && userJSON.getString("coverImage").length()>1) {
                decodedString = Base64.decode(userJSON.getString("coverImage"), Base64.DEFAULT);
                user.setCoverImage( decodedString);
            }

            if(userJSON.getString("profileImage")!=null && userJSON.getString("profileImage").length()>1) {
                decodedString = Base64.decode(userJSON.getString("profileImage"), Base64.DEFAULT);
                user.setUserImage(decodedString);
            }

            SettingsModel settingsM = new SettingsModel();
            // The settings row is keyed by the e-mail from the profile, not by the text typed into
            // the field.
            settingsM.setUserId(user.getEmail());
            settingsM.setAlertRadius(userJSON.getString("distance"));
            // Both flags arrive as strings; a non-numeric value throws NumberFormatException,
            // which passes the JSONException catch below and reaches the caller's catch of
            // Exception.
            settingsM.setAlertLocation(Integer.parseInt(userJSON.getString("alert_location")));
            settingsM.setAlertSpeedValue(userJSON.getString("speed_alert_values"));
            settingsM.setAlertSpeed(Integer.parseInt(userJSON.getString("speed_alert")));
            settingsM.setVolume(userJSON.getString("device_volume"));

            user.setSettings(settingsM);

            // The parsed user is published on MainActivity's static field before any database
            // write, so it stays set even if a later step throws.
            MainActivity.loggedInUser = user;

            DatabaseHelper db = new DatabaseHelper(getActivity());
            db.createUserTable();
            db.insertUserBasicData(user);

            JSONObject emergencyContactJsonObj;
            // getJSONArray throws when the key is absent or not an array; each element becomes one
            // inserted row, and an empty array inserts none.
            JSONArray emergencyContactsArray = userJSON.getJSONArray("emergencyContacts");
            db.createEmerencyContactsTable();
            for(int i=0;i<emergencyContactsArray.length();i++){
                emergencyContactJsonObj = emergencyContactsArray.getJSONObject(i);
                EmergencyContactModel ecM = new EmergencyContactModel();
                ecM.setContactId(emergencyContactJsonObj.getString("contactId"));
                ecM.setName(emergencyContactJsonObj.getString("name"));
                ecM.setMobileNo(emergencyContactJsonObj.getString("phone"));
                ecM.setRelationship(emergencyContactJsonObj.getString("relationship"));
                db.insertEmergencyContactsData(ecM);
            }

            JSONObject secondaryUserJsonObj;
            // Secondary users follow the same pattern: one row per element, with any missing key
            // aborting the rest of the save.
            JSONArray secondaryUsersArray = userJSON.getJSONArray("secondaryUsers");
            db.createSecondaryUserTable();
            for(int i=0;i<secondaryUsersArray.length();i++){
                secondaryUserJsonObj = secondaryUsersArray.getJSONObject(i);
                SecondaryUserModel suM = new SecondaryUserModel();
                suM.setContactId(secondaryUserJsonObj.getString("id"));
                suM.setName(secondaryUserJsonObj.getString("name"));
                suM.setMobileNo(secondaryUserJsonObj.getString("mobile"));
                suM.setEmailId(secondaryUserJsonObj.getString("emailId"));
                db.insertSecondaryUserData(suM);
            }

            //add settings data
            db.createSettingsTable();
            // Settings are written last; if an earlier step throws, rows already inserted remain
            // and no settings row is added.
            db.insertUserSettingsData(settingsM);

            hideLoader();
            Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
            startActivity(homeIntent);
            // Finishing the activity keeps the back button from returning to the sign-in screen.
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown after printing so the caller's catch hides the loader and shows the error
            // message.
            throw e;
        }
    }

    private void showLoader(){
        // Uses the shared Utils loader dialog rather than a layout overlay; hideLoader closes it
        // through Utils with no context.
        Utils.showLoader(getActivity(),"Signing in...");
    }

    private void hideLoader(){
        Utils.hideLoader();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum uri);
    }
}
