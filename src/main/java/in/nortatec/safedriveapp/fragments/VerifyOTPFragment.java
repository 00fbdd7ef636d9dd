/*
 * Lets the user type a one-time code and checks it with the server. The verify button and the
 * keyboard's Done action take the same path: clear the error views, hide the keyboard, then call
 * verifyOTP. verifyOTP flags an empty field locally or else calls verifyOTPAsyncTask, which shows
 * a loader and sends the stored email with the code. A status of "Error" shows the error views,
 * any other status sends the host to ADD_DEVICE and records the last screen, and no reply shows a
 * generic error dialog. The resend link asks the host for OTP_CONFIRMATION, and the FAQ button
 * asks for FAQScreen.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

public class VerifyOTPFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private EditText otpEditText;
    private TextView otpError;
    private TextView resendOtp;
    private ImageView wrongOtp;
    private ImageView faqBtn;
    private Button verifyBtn;


    public VerifyOTPFragment() {
    }

    /**
     * Factory that stores both strings in the arguments bundle, which the framework keeps when it
     * re-creates the fragment; onCreate reads them back.
     */
    public static VerifyOTPFragment newInstance(String param1, String param2) {
        VerifyOTPFragment fragment = new VerifyOTPFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor, so both
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_verify_ot, container, false);

        otpEditText = (EditText) view.findViewById(R.id.otp_code);
        wrongOtp  = (ImageView) view.findViewById(R.id.wrong_otp);
        otpError = (TextView) view.findViewById(R.id.error_otp);
        resendOtp = (TextView) view.findViewById(R.id.resend_otp);
        verifyBtn = (Button) view.findViewById(R.id.btn_verify);
        faqBtn = (ImageView) view.findViewById(R.id.faq_button);
        // The help button lives in the activity layout, so it is hidden there if present.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.GONE);
        }

        //Setting Listeners

        verifyBtn.setOnClickListener(this);
        resendOtp.setOnClickListener(this);
        faqBtn.setOnClickListener(this);
        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masking keeps only the action bits, so flags such as IME_FLAG_NO_ENTER_ACTION do
                // not stop a Done press from matching.
                switch (actionId & EditorInfo.IME_MASK_ACTION)
                {

                    case  EditorInfo.IME_ACTION_DONE:
                    otpError.setVisibility(View.GONE);
                    wrongOtp.setVisibility(View.GONE);
                    // No view may have focus, in which case there is no window token to hide the
                    // keyboard from.
                    View view = getActivity().getCurrentFocus();

                    if (view != null)
                    {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    verifyOTP();
                    // Returning true consumes the Done action. Any other action returns false, so
                    // the editor handles it as usual.
                    handled = true;
                    break;

                    default:
                        break;
                }
                return handled;
            }
        });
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
        // The host must implement the listener; attaching to any other context fails fast with a
        // RuntimeException.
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
        if (v == verifyBtn)  {

            otpError.setVisibility(View.GONE);
            wrongOtp.setVisibility(View.GONE);
            View view = getActivity().getCurrentFocus();

            if (view != null)
            {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            verifyOTP();
        } else if (v == resendOtp) {
            // Resend does not call the server here; it asks the host to show the OTP_CONFIRMATION
            // screen.
            onButtonPressed(FragmentEnum.OTP_CONFIRMATION);
        } else if (v == faqBtn) {
            if (null != mListener) {
                onButtonPressed(FragmentEnum.FAQScreen);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    private void verifyOTP() {
        String otp = otpEditText.getText().toString();
        // Only an empty field is rejected locally. Spaces or a code of the wrong length go to the
        // server, which decides.
        if (otp.length() == 0) {
            otpError.setVisibility(View.VISIBLE);
            wrongOtp.setVisibility(View.VISIBLE);
        } else {
            verifyOTPAsyncTask();
        }
    }
    private boolean verifyOTPAsyncTask() {
        boolean verified = false;

        showLoader();
        String userId = Utils.getDefaults("Email", getActivity());
        String otp = otpEditText.getText().toString();
        // Both the email saved under "Email" and the typed code are URL-encoded into the query.
        String OtpUrl = UrlConstants.BASE_URL + "verifyOTP?&userId=" + Uri.encode(userId) + "&smsOtp=" + Uri.encode(otp);

        Ion.with(getActivity()).load(OtpUrl).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The loader is hidden before the isAdded check, so it never stays up even when
                // the fragment has left its activity. The check then keeps the code from touching
                // views or calling getString, which throws once the fragment is detached.
                hideLoader();
                if (!isAdded()) return;
                if (null != result) {
                    System.out.println("Result: " + result.toString());
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result.toString());
                        String status = jObject.getString("status");

                        // The status is compared without regard to case. A reply lacking "status"
                        // throws, is caught below, and leaves the screen unchanged with the loader
                        // already gone.
                        if (status.equalsIgnoreCase("Error")) {
                            otpError.setVisibility(View.VISIBLE);
                            wrongOtp.setVisibility(View.VISIBLE);
                        } else {
                            onButtonPressed(FragmentEnum.ADD_DEVICE);
                            Utils.setDefaults("LastScreen", "addDevice", getActivity());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A null result means the request or JSON parsing failed. The dialog has an
                    // empty title and the api_error_msg text.
                    String message = getString(R.string.api_error_msg);
                    Utils.showDialogOk("", message, getActivity());

                }
            }
        });

        return verified;
    }

    /**
     * Asks the server to send a new code to the phone number stored under "Phone" for the stored
     * email, and reports the outcome in a dialog. It shows failure for an "Error" status or no
     * reply, and success otherwise. No loader is shown for this request.
     */
    private boolean resendOTPAsyncTask() {
        boolean verified = false;

        String userId = Utils.getDefaults("Email", getActivity());
        String phone = Utils.getDefaults("Phone", getActivity());
        String OtpUrl = UrlConstants.BASE_URL + "resendOTP?&userId=" + Uri.encode(userId) + "&phoneno=" + Uri.encode(phone);
        System.out.println(OtpUrl);

        Ion.with(getActivity()).load(OtpUrl).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (null != result) {
                    System.out.println("Result: " + result.toString());
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result.toString());
                        String status = jObject.getString("status");

                        if (status.equalsIgnoreCase("Error")) {
                            Utils.showDialogOk("Error", "OTP Resend failed", getActivity());
                        } else {
                            Utils.showDialogOk("OTP", "OTP Resend successfully", getActivity());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Utils.showDialogOk("Error", "OTP Resend failed", getActivity());
                }
            }
        });

        return verified;
    }

    private void showLoader() {
        // Shown before the verify request and dismissed in its callback through hideLoader.
        Utils.showLoader(getActivity(), "Verifying OTP...");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }

    @Override
    public void onResume() {
        // Hides any keyboard left open from the previous screen, using the root view's window
        // token. getView is set by now because onCreateView runs before onResume.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
