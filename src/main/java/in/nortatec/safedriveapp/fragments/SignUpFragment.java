/*
 * Shows a sign-up form for email, phone and password, checks it locally and, when the device has
 * internet access, posts the values to the signup endpoint with Ion. Field errors are shown by
 * toggling a pair of views per field (an error text and an icon): validateAndSave hides every pair
 * first, then shows again only the pairs whose rule fails. On a reply whose status is not "Error",
 * the email and phone are saved through Utils.setDefaults, the stored Password and SecondaryUser
 * entries are cleared, LastScreen becomes verifyOtp and the host is asked for the OTP screen. All
 * navigation goes through OnFragmentInteractionListener, which the host activity must implement.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TextView errorEmail;
    private TextView errorPhone;
    private TextView errorPassword;
    private TextView errorConfirmPassword;
    private ImageView wrongEmail;
    private ImageView wrongPhone;
    private ImageView wrongPassword;
    private ImageView wrongConfirmPassword;
    private ImageView helpBtn;
    private String mParam1;
    private String mParam2;
    private EditText email;
    private EditText phone;
    private EditText password;
    private EditText confirmPassword;
    /**
     * Set only when validation passes; the network callback later reads the email and phone from
     * it, so it must be assigned before signUpAsyncTask runs.
     */
    private UserModal userModal;
    /**
     * Assigned in onAttach and cleared in onDetach; onClick checks it for null because a click can
     * arrive while it is unset.
     */
    private OnFragmentInteractionListener mListener;
    private TextView signIn;
    private Button signUp;
    private ProgressDialog progressDialog;
    private AnimationDrawable loadingViewAnim;
    private ImageView faqBtn;

    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SignUpFragment.
     */
    public static SignUpFragment newInstance(String param1, String param2) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // A stored PasswordReset value of "verifyOtp" or "resetPassword" (any case) sends the user
        // straight back into that step of a password reset; any other value, or none, keeps the
        // sign-up form. mListener is already set here because onAttach runs before onCreate.
        if (Utils.getDefaults("PasswordReset", getActivity()) != null) {
            if (Utils.getDefaults("PasswordReset", getActivity()).equalsIgnoreCase("verifyOtp")) {
                mListener.onFragmentInteraction(FragmentEnum.PASSWORD_RESET_OTP);
            } else if (Utils.getDefaults("PasswordReset", getActivity()).equalsIgnoreCase("resetPassword")) {
                mListener.onFragmentInteraction(FragmentEnum.PASSWORD_RESET);
            }
        }
        // These flags change the whole activity window, not just this fragment: the window draws
        // the system bar background itself instead of using a translucent status bar.
        Window window = getActivity().getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentview = inflater.inflate(R.layout.fragment_sign_up, container, false);
        email = (EditText) contentview.findViewById(R.id.email);
        phone = (EditText) contentview.findViewById(R.id.phone_no);
        password = (EditText) contentview.findViewById(R.id.password);
        confirmPassword = (EditText) contentview.findViewById(R.id.confirm_password);
        signUp = (Button) contentview.findViewById(R.id.btn_signup);
        signIn = (TextView) contentview.findViewById(R.id.btn_signin);
        errorEmail = (TextView) contentview.findViewById(R.id.error_email);
        errorPassword = (TextView) contentview.findViewById(R.id.error_password);
        errorConfirmPassword = (TextView) contentview.findViewById(R.id.error_password_confirm);
        errorPhone = (TextView) contentview.findViewById(R.id.error_phone);
        wrongEmail = (ImageView) contentview.findViewById(R.id.wrong_email);
        wrongPhone = (ImageView) contentview.findViewById(R.id.wrong_phone);
        wrongPassword = (ImageView) contentview.findViewById(R.id.wrong_password);
        wrongConfirmPassword = (ImageView) contentview.findViewById(R.id.wrong_confirm_password);
        faqBtn = (ImageView) contentview.findViewById(R.id.faq_button);
        // Looked up in the activity's layout rather than this fragment's, so it may be absent; the
        // null check covers that.
        helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);

        if (helpBtn != null) {
            helpBtn.setVisibility(View.GONE);
        }
        signUp.setOnClickListener(this);
        signIn.setOnClickListener(this);
        faqBtn.setOnClickListener(this);
        getActivity().getCurrentFocus();
        Utils.hideKeyboard(getActivity());
        // Pressing Done on the last field works like tapping Sign Up: it hides the keyboard and
        // then validates and submits.
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masking with IME_MASK_ACTION drops any extra flag bits, so only the action id
                // itself is compared.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // hide virtual keyboard
                    View view = getActivity().getCurrentFocus();
                    // With no focused view the keyboard hiding is skipped, but validation still
                    // runs.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    }
                    validateAndSave();
                    handled = true;

                }
                // Returning false for any other action leaves it to the default editor handling.
                return handled;
            }
        });
        return contentview;
    }

    /**
     * The action argument is ignored; every call validates and, if possible, submits.
     */
    public void onButtonPressed(FragmentEnum action) {
        validateAndSave();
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
        // Views are matched by identity against the fields set in onCreateView.
        if (v == signUp) {
            onButtonPressed(FragmentEnum.VERIFY_OTP);
        } else if (v == signIn) {
            if (mListener != null) {
                mListener.onFragmentInteraction(FragmentEnum.SIGNIN);
            }
        }else if(v==faqBtn){
            if(mListener!=null){
                mListener.onFragmentInteraction(FragmentEnum.FAQScreen);
            }
        }
    }

    /**
     * Every rule is checked on its own, so several fields can be flagged at once; errorMsg ends up
     * holding the text of the last rule that failed and serves only as the failure marker.
     * Example: an empty email plus a 5-character password shows the email and password pairs,
     * leaving errorMsg as the password message. The result is true whenever all rules pass, even
     * if no request is sent.
     */
    private boolean validateAndSave() {
        boolean isValidated = false;
        String errorMsg = null;
        errorPhone.setVisibility(View.GONE);
        errorEmail.setVisibility(View.GONE);
        errorPassword.setVisibility(View.GONE);
        errorConfirmPassword.setVisibility(View.GONE);
        wrongPhone.setVisibility(View.GONE);
        wrongEmail.setVisibility(View.GONE);
        wrongPassword.setVisibility(View.GONE);
        wrongConfirmPassword.setVisibility(View.GONE);

        // Values are trimmed before checking and sending, so a password typed as " abc123 " is
        // checked and sent as "abc123".
        String email = this.email.getText().toString().trim();
        String phone = this.phone.getText().toString().trim();
        String password = this.password.getText().toString().trim();
        String confirmPassword = this.confirmPassword.getText().toString().trim();

        if (email.length() == 0) {
            errorMsg = "Email Id can't be empty";
            errorEmail.setVisibility(View.VISIBLE);
            wrongEmail.setVisibility(View.VISIBLE);
        }
        // Both email rules drive the same views; if both fail, this message replaces the
        // empty-field one.
        if (!Utils.isEmailValid(email)) {
            errorMsg = "Email Id is not valid";
            errorEmail.setVisibility(View.VISIBLE);
            wrongEmail.setVisibility(View.VISIBLE);
        }
        // Requires exactly ten characters after trimming, so both 9 and 11 fail; this check does
        // not test whether they are digits.
        if (phone.length() != 10) {
            errorMsg = "Phone number should have minimum 10 digits";
            errorPhone.setVisibility(View.VISIBLE);
            wrongPhone.setVisibility(View.VISIBLE);
        }
        if (password.length() < 6) {
            errorMsg = "Password should contain minimum 6 characters";
            errorPassword.setVisibility(View.VISIBLE);
            wrongPassword.setVisibility(View.VISIBLE);
        }
        // A case-sensitive comparison of the trimmed values.
        if (!confirmPassword.equals(password)) {
            errorMsg = "Password mismatch";
            errorConfirmPassword.setVisibility(View.VISIBLE);
            wrongConfirmPassword.setVisibility(View.VISIBLE);
        }
        if (errorMsg == null) {
            isValidated = true;
            userModal = new UserModal();
            userModal.setEmail(email);
            userModal.setPhone(phone);
            userModal.setPassword(password);
            // Without internet access nothing is sent and this method shows no message.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                signUpAsyncTask();
            }
        }
        return isValidated;
    }

    /**
     * The Ion request runs asynchronously, so this returns at once with its initial false; success
     * or failure is handled only in the callback.
     */
    private boolean signUpAsyncTask() {
        boolean signUpSuccessfull = false;
        showLoader();
        String URL;
        // Query values are encoded so characters like '&', '+' or '#' reach the server intact
        URL = UrlConstants.BASE_URL + "signup?emailId=" + Uri.encode(userModal.getEmail()) + ("&phoneno=" + Uri.encode(userModal.getPhone()));
        // The password travels in the body of a POST, not in the URL
        JsonObject json = new JsonObject();
        // The JSON body makes Ion send a POST, carrying the password while email and phone stay in
        // the query string.
        json.addProperty("password", userModal.getPassword());
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The loader is hidden before the isAdded check, so it does not stay on
                        // screen if the user has already left this fragment.
                        hideLoader();
                        // Once the fragment is detached, getActivity and mListener are null, so
                        // the callback stops here.
                        if (!isAdded()) return;
                        // Ion passes a null result when the request fails or the body cannot be
                        // parsed as JSON; the exception e is not inspected.
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // Only a status of "Error" (any case) counts as failure; any other
                                // value is success. A reply without a status key throws, which the
                                // catch below turns into the generic error dialog.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("", response.getString("message"), getActivity());
                                } else {
                                    Utils.setDefaults("Email", userModal.getEmail(), getActivity());
                                    Utils.setDefaults("Phone", userModal.getPhone(), getActivity());
                                    // Clearing the stored password and secondary-user entries
                                    // means no values from an earlier account carry over into the
                                    // OTP step.
                                    Utils.setDefaults("Password", null, getActivity());
                                    Utils.setDefaults("LastScreen", "verifyOtp", getActivity());
                                    Utils.setDefaults("SecondaryUser",null,getActivity());
                                    mListener.onFragmentInteraction(FragmentEnum.VERIFY_OTP);
                                } ;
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
        return signUpSuccessfull;

    }

    private void showLoader() {
        Utils.showLoader(getActivity(), "Signing up...");


    }


    private void hideLoader() {
        Utils.hideLoader();
    }

    /**
     * Implemented by the host activity to switch screens; each call names the target screen with a
     * FragmentEnum.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
