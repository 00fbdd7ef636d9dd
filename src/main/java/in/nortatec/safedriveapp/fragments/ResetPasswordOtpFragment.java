/*
 * Screen where a user enters the OTP for a password reset. Tapping verify clears earlier error
 * marks and checks that the field is not empty and the network is up. It then sends the code, with
 * the email saved under "Email", to the server's verifyOTP endpoint. The answer arrives on a
 * callback: an "Error" status shows the server's message, and any other status stores a
 * "PasswordReset" preference and asks the host activity, through OnFragmentInteractionListener, to
 * move to the PASSWORD_RESET screen. The host must implement that interface, or attaching throws.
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
 * Checks the OTP that forgotPassword sent for the stored "Email", then goes on to the new password.
 */
public class ResetPasswordOtpFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private EditText otpEditText;
    private TextView otpError;
    private ImageView wrongOtp;
    private Button verifyBtn;

    public ResetPasswordOtpFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both strings into the arguments bundle, which onCreate reads back; arguments survive
     * the framework re-creating the fragment, which constructor fields would not.
     */
    public static ResetPasswordOtpFragment newInstance(String param1, String param2) {
        ResetPasswordOtpFragment fragment = new ResetPasswordOtpFragment();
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
        // The help button belongs to the host activity's layout, not this fragment's, so it is
        // looked up there; the null check lets a host without one still work.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reset_password_otp, container, false);
        otpEditText = (EditText) view.findViewById(R.id.otp_code);
        otpError = (TextView) view.findViewById(R.id.error_otp);
        wrongOtp = (ImageView) view.findViewById(R.id.wrong_otp);
        verifyBtn = (Button) view.findViewById(R.id.btn_verify);
        verifyBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Forwards to the host only while attached; after onDetach mListener is null and the request
     * is silently dropped.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time makes a host that cannot receive navigation requests break at
        // once, instead of later when verification succeeds.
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
        // Cleared so the fragment keeps no reference to an activity that is going away, and late
        // callbacks reach nothing.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    @Override
    public void onClick(View v) {
        // Any tap first hides the marks from an earlier attempt, so they show again only if this
        // attempt fails the empty check.
        otpError.setVisibility(View.GONE);
        wrongOtp.setVisibility(View.GONE);
        if (v == verifyBtn) {
            Utils.hideKeyboard(getActivity());
            verifyOTP();
        }
    }

    private void verifyOTP() {
        // Trimmed, so a field of only spaces counts as empty and shows both error marks without
        // calling the server.
        String otp = otpEditText.getText().toString().trim();
        if (otp.length() == 0) {
            otpError.setVisibility(View.VISIBLE);
            wrongOtp.setVisibility(View.VISIBLE);
        } else if (NetworkUtil.hasInternetAccess(getActivity())) {
            verifyOTPAsyncTask(otp);
        }
    }

    private boolean verifyOTPAsyncTask(String otp) {
        boolean verified = false;

        Utils.showLoader(getActivity(), "Verifying OTP...");
        // Both values are URI-encoded, so characters such as "@", "+" or "&" in them cannot break
        // up the query string.
        String userId = Utils.getDefaults("Email", getActivity());
        String OtpUrl = UrlConstants.BASE_URL + "verifyOTP?&userId=" + Uri.encode(userId) + "&smsOtp=" + Uri.encode(otp);

        Ion.with(getActivity())
                .load(OtpUrl)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The loader is hidden before the isAdded check, so it is dismissed even
                        // when the user has already left the screen.
                        Utils.hideLoader();
                        // The request can finish after the fragment is detached; past this point
                        // getActivity() would be null and getString would throw.
                        if (!isAdded()) return;
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try {
                                // The Gson result is re-parsed as an org.json object, so a missing
                                // "status" or "message" throws and is caught below with no dialog
                                // shown.
                                JSONObject response = new JSONObject(result.toString());
                                // Compared case-insensitively; any status other than "Error" is
                                // taken as success.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // A relaunch resumes at the new password screen
                                    Utils.setDefaults("PasswordReset", "resetPassword", getActivity());
                                    onButtonPressed(FragmentEnum.PASSWORD_RESET);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // A null result means the request itself failed, and e holds the
                            // reason, so only the generic API error is shown.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return verified;
    }

    @Override
    public void onResume() {
        // Hides any soft keyboard left open from the previous screen each time this screen comes
        // back to the front.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
