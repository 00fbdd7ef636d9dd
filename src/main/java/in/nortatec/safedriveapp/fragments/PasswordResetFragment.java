/*
 * Takes a new password typed twice, checks it locally, then posts it to the server for the user
 * stored under "Email". validateAndSave clears the previous error markers, flags a password
 * shorter than six characters after trimming and a confirmation that differs, and sends the
 * request only when both checks pass and the device is online. The Ion callback shows server or
 * network errors in dialogs; on success it clears the "PasswordReset" default and either pops the
 * back stack for a signed-in user or asks the host, through the listener, to show sign-in.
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
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * Sets a new password for the stored "Email". Hosted by MainActivity after the reset OTP
 * (then goes to sign-in) and by HomeActivity for a signed-in user (then returns to the previous screen).
 */
public class PasswordResetFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Each input has a matching error text and error icon, shown together when that input fails
     * validation.
     */
    private EditText password;
    private EditText confirmPassword;
    private TextView errorPassword;
    private TextView errorConfirmPassword;
    private ImageView wrongPassword;
    private ImageView wrongConfirmPassword;
    private Button submitBtn;

    public PasswordResetFragment() {
        // Required empty public constructor
    }

    public static PasswordResetFragment newInstance(String param1, String param2) {
        PasswordResetFragment fragment = new PasswordResetFragment();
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
        // The help button belongs to the activity's layout, not this fragment's; the null check
        // leaves hosts without that view untouched.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_password_reset, container, false);
        password = (EditText) view.findViewById(R.id.password);
        confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
        errorPassword = (TextView) view.findViewById(R.id.error_password);
        errorConfirmPassword = (TextView) view.findViewById(R.id.error_password_confirm);
        wrongPassword = (ImageView) view.findViewById(R.id.wrong_password);
        wrongConfirmPassword = (ImageView) view.findViewById(R.id.wrong_confirm_password);
        submitBtn = (Button) view.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Does nothing while detached, since onDetach clears mListener.
     */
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    @Override
    public void onClick(View v) {
        if (v == submitBtn) {
            Utils.hideKeyboard(getActivity());
            validateAndSave();
        }
    }

    private boolean validateAndSave() {
        boolean isValidated = false;
        String errorMsg = null;
        // All markers are cleared first so only the errors of this attempt remain visible.
        errorPassword.setVisibility(View.GONE);
        errorConfirmPassword.setVisibility(View.GONE);
        wrongPassword.setVisibility(View.GONE);
        wrongConfirmPassword.setVisibility(View.GONE);

        // Trimmed before checking and sending, so surrounding spaces neither count toward the
        // length nor reach the server.
        String password = this.password.getText().toString().trim();
        String confirmPassword = this.confirmPassword.getText().toString().trim();

        // Both checks run independently, so both inputs can be flagged at once: "abc" and "abd"
        // fail the length check (3 < 6) and the match check. errorMsg acts as the failure flag for
        // the step below.
        if (password.length() < 6) {
            errorMsg = "Password should contain minimum 6 characters";
            errorPassword.setVisibility(View.VISIBLE);
            wrongPassword.setVisibility(View.VISIBLE);
        }
        // Two all-space inputs trim to equal empty strings and pass this check, but the length
        // check above already flags them.
        if (!confirmPassword.equals(password)) {
            errorMsg = "Password mismatch";
            errorConfirmPassword.setVisibility(View.VISIBLE);
            wrongConfirmPassword.setVisibility(View.VISIBLE);
        }
        if (errorMsg == null) {
            isValidated = true;
            // Offline, the input still counts as validated but no request is made.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                resetPasswordAsyncTask(password);
            }
        }
        return isValidated;
    }

    private boolean resetPasswordAsyncTask(String password) {
        boolean resetSuccessfull = false;
        Utils.showLoader(getActivity(), "Resetting password...");
        String userId = Utils.getDefaults("Email", getActivity());
        // Only the user id goes in the query string, encoded with Uri.encode.
        String URL = UrlConstants.BASE_URL + "resetPassword?userId=" + Uri.encode(userId);
        // The new password travels in the body of a POST, not in the URL
        JsonObject json = new JsonObject();
        json.addProperty("password", password);
        // The request is tied to the activity rather than the fragment, so the callback can run
        // after the fragment is gone; hence the isAdded check below.
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Closed before the isAdded check so the loader does not outlive the
                        // fragment's request.
                        Utils.hideLoader();
                        if (!isAdded()) return;
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // Clears the "PasswordReset" flag now that the server accepted
                                    // the new password.
                                    Utils.setDefaults("PasswordReset", null, getActivity());
                                    String loggedIn = Utils.getDefaults("UserLoggedIn", getActivity());
                                    // Only the text "true", in any letter case, counts as signed
                                    // in; null or any other value sends the user to sign-in.
                                    if (loggedIn != null && loggedIn.equalsIgnoreCase("true")) {
                                        // Changed from HomeActivity: back to the screen that opened it
                                        getFragmentManager().popBackStack();
                                    } else {
                                        onButtonPressed(FragmentEnum.SIGNIN);
                                    }
                                }
                            } catch (Exception e1) {
                                // A malformed or incomplete response, for example one without a
                                // "status" key, is reported with the generic API error.
                                e1.printStackTrace();
                                Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else {
                            // A null result means the request itself failed, such as no connection
                            // or a reply that is not JSON.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return resetSuccessfull;
    }

    @Override
    public void onResume() {
        // getView() is non-null here because onCreateView always returns the inflated view, whose
        // window token is needed to close the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
