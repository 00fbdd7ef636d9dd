/*
 * A form for one secondary user's name, mobile and optional email: tapping save validates the
 * fields, sends them to the saveSecondaryUser endpoint, and on success writes the user, with the
 * id the server returns, to the local database. When HomeActivity holds a selectedSecondaryUser,
 * the form opens filled in, the request carries that user's id, and the local row is updated
 * instead of inserted. After saving, the "UserLoggedIn" preference picks the next step: pop the
 * back stack, or record "activateService" as the last screen and ask the host for
 * ACTIVATE_SERVICE.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * Adds one secondary user. Hosted by MainActivity during sign-up (then goes on to the
 * activate service step) and by HomeActivity for a signed-in user (then returns to the previous screen).
 */
public class AddSecondaryUserFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Button saveBtn;
    private EditText userName, userMobile, userEmail;
    private TextView errorName, errorMobile, errorEmail;
    private ImageView wrongName, wrongMobile, wrongEmail;
    /**
     * Non-null means edit mode; it decides whether the request carries an id and whether the local
     * row is updated or inserted.
     */
    private SecondaryUserModel editedUser;

    public AddSecondaryUserFragment() {
        // Required empty public constructor
    }

    public static AddSecondaryUserFragment newInstance(String param1, String param2) {
        AddSecondaryUserFragment fragment = new AddSecondaryUserFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The help button lives in the host's layout, not this fragment's, and a host without one
        // returns null.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_secondary_user, container, false);

        userName = (EditText) view.findViewById(R.id.secondary_name);
        userMobile = (EditText) view.findViewById(R.id.secondary_mobile);
        userEmail = (EditText) view.findViewById(R.id.secondary_email);
        saveBtn = (Button) view.findViewById(R.id.btn_save);

        errorName = (TextView) view.findViewById(R.id.error_name);
        errorMobile = (TextView) view.findViewById(R.id.error_mobile);
        errorEmail = (TextView) view.findViewById(R.id.error_email);

        wrongName = (ImageView) view.findViewById(R.id.wrong_name);
        wrongMobile = (ImageView) view.findViewById(R.id.wrong_mobile);
        wrongEmail = (ImageView) view.findViewById(R.id.wrong_email);

        saveBtn.setOnClickListener(this);

        // HomeActivity's EDIT_SECONDARY_USER: the form on the selected secondary user
        if (getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).selectedSecondaryUser != null) {
            editedUser = ((HomeActivity) getActivity()).selectedSecondaryUser;
            userName.setText(editedUser.getName());
            userMobile.setText(editedUser.getMobileNo());
            userEmail.setText(editedUser.getEmailId());
        }
        return view;
    }

    public void onButtonPressed(FragmentEnum fragmentEnum) {
        // mListener is null after onDetach, so a save that completes after the fragment is gone
        // does not reach the host here.
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, rather than at the
        // first save.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    @Override
    public void onClick(View v) {
        // All markers are hidden before the check, so a field fixed since the last tap loses its
        // old marker.
        errorName.setVisibility(View.GONE);
        errorMobile.setVisibility(View.GONE);
        errorEmail.setVisibility(View.GONE);
        wrongName.setVisibility(View.GONE);
        wrongMobile.setVisibility(View.GONE);
        wrongEmail.setVisibility(View.GONE);

        if (v == saveBtn) {
            validateAndSave();
        }
    }

    /**
     * Checks every field before deciding, so all bad fields are marked at once. The return value
     * reports validation only, not whether the save succeeded.
     */
    private boolean validateAndSave() {
        Utils.hideKeyboard(getActivity());
        boolean isValidated = true;

        String name = userName.getText().toString().trim();
        String mobile = userMobile.getText().toString().trim();
        String email = userEmail.getText().toString().trim();

        if (name.length() == 0) {
            errorName.setVisibility(View.VISIBLE);
            wrongName.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        // Exactly ten ASCII digits after trimming: 9876543210 passes, while 98765 43210 or
        // +919876543210 fail.
        if (!mobile.matches("[0-9]{10}")) {
            errorMobile.setVisibility(View.VISIBLE);
            wrongMobile.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        // Email is optional: an empty field passes, and only a non-empty one goes through
        // Utils.isEmailValid.
        if (email.length() > 0 && !Utils.isEmailValid(email)) {
            errorEmail.setVisibility(View.VISIBLE);
            wrongEmail.setVisibility(View.VISIBLE);
            isValidated = false;
        }

        if (isValidated) {
            // A new model is built even in edit mode; editedUser is only used for its id and to
            // choose update over insert.
            SecondaryUserModel secondaryUser = new SecondaryUserModel();
            secondaryUser.setName(name);
            secondaryUser.setMobileNo(mobile);
            secondaryUser.setEmailId(email);
            // With no internet access no request is sent from here.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                saveSecondaryUserAsyncTask(secondaryUser);
            }
        }
        return isValidated;
    }

    private boolean saveSecondaryUserAsyncTask(final SecondaryUserModel secondaryUser) {
        boolean saveSuccessfull = false;
        showLoader();
        String userId = Utils.getDefaults("Email", getActivity());
        String URL = UrlConstants.BASE_URL + "saveSecondaryUser?userId=" + Uri.encode(userId)
                + "&name=" + Uri.encode(secondaryUser.getName())
                + "&mobile=" + Uri.encode(secondaryUser.getMobileNo())
                + "&email=" + Uri.encode(secondaryUser.getEmailId())
                + (editedUser != null ? "&id=" + Uri.encode(editedUser.getContactId()) : "");
        System.out.println(URL);
        // The request is asynchronous: this method returns at once and every outcome is handled in
        // the callback.
        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Hidden first so every path below, success or failure, clears the loader
                        // shown before the request.
                        hideLoader();
                        // Ion gives a null result when the request fails.
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // A status of "Error" in any letter case shows the server's
                                // message and writes nothing locally.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // A reply without "id" throws here, so the catch shows the
                                    // generic error and nothing is stored.
                                    secondaryUser.setContactId(response.getString("id"));
                                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                                    dbHelper.createSecondaryUserTable();
                                    if (editedUser != null) {
                                        dbHelper.updateSecondaryUserData(secondaryUser);
                                    } else {
                                        dbHelper.insertSecondaryUserData(secondaryUser);
                                    }

                                    // A missing preference counts as not logged in and takes the
                                    // sign-up path.
                                    String loggedIn = Utils.getDefaults("UserLoggedIn", getActivity());
                                    if (loggedIn != null && loggedIn.equalsIgnoreCase("true")) {
                                        // Added from HomeActivity: back to the screen that opened it
                                        getFragmentManager().popBackStack();
                                    } else {
                                        // LastScreen is written before the host is asked to move
                                        // on. HomeActivity's showFragment has no ACTIVATE_SERVICE
                                        // case, so under that host this step opens nothing.
                                        Utils.setDefaults("LastScreen", "activateService", getActivity());
                                        onButtonPressed(FragmentEnum.ACTIVATE_SERVICE);
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // getString needs an attached fragment, so the dialog is skipped
                                // when the reply arrives after the fragment has left its activity.
                                if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else if (isAdded()) {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return saveSuccessfull;
    }

    private void showLoader() {
        Utils.showLoader(getActivity(), "Saving secondary user...");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }

    @Override
    public void onResume() {
        // Hides the keyboard each time the fragment resumes, including when it comes back from the
        // back stack; getView is set by then because onCreateView returned a view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
