/*
 * Collects an email address for a password reset, checks it locally, and sends it as a GET query
 * to the server's forgotPassword endpoint through Ion. A submit click runs onClick, then validate,
 * then forgotPasswordAsyncTask. The asynchronous callback either shows the server's error message
 * or asks the hosting activity, through OnFragmentInteractionListener, to switch to the OTP
 * screen. The host must implement that listener, which is captured in onAttach and cleared in
 * onDetach.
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

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Button submitBtn;

    private EditText emailId;
    private ImageView helpBtn,wrongEmail;
    private TextView errorEmail;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    public static ForgotPasswordFragment newInstance(String param1, String param2) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The help button is looked up in the activity's layout, not the fragment's, and the null
        // check allows hosts whose layout lacks it.
        helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if(helpBtn!=null){
            helpBtn.setVisibility(View.VISIBLE);
        }

        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        emailId = (EditText) view.findViewById(R.id.emailId);
        errorEmail = (TextView) view.findViewById(R.id.error_email);
        wrongEmail = (ImageView) view.findViewById(R.id.wrong_email);
        submitBtn = (Button) view.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Forwards a navigation request to the host and does nothing once onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails with a RuntimeException.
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

    /**
     * Reads the typed email, saves it, shows a loader and fires the request; the outcome is
     * handled only in the callback, not by the returned flag.
     */
    private boolean forgotPasswordAsyncTask() {

        boolean signInSuccessfull = false;

        final String userId = emailId.getText().toString();
        // The email is saved before the request, so it is stored even when the server later
        // rejects it.
        Utils.setDefaults("Email", userId, getActivity());

        String URL = UrlConstants.BASE_URL + "forgotPassword"+"?userId="+Uri.encode(userId);
        Utils.showLoader(getActivity(), "Verifying the email id...");
        System.out.println(URL);
        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // The loader is hidden before the isAdded check so it is dismissed even if
                        // the user has left the screen; the later getString and getActivity calls
                        // need an attached fragment.
                        Utils.hideLoader();
                        if (!isAdded()) return;
                        if (result != null) {

                            System.out.println("Result: " + result.toString());

                            try {
                                JSONObject response = new JSONObject(result.toString());

                                // Only a case-insensitive "Error" status counts as failure, and
                                // any other status moves to the OTP screen. A missing "status" key
                                // throws and is only printed at the catch, with no dialog.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    String message = response.getString("message");
                                    Utils.showDialogOk("Error",message,getActivity());
                                }
                                else {
                                    onButtonPressed(FragmentEnum.PASSWORD_RESET_OTP);
                                    Utils.setDefaults("PasswordReset","PasswordReset",getActivity());
                                }

                            } catch (Exception jsonException) {
                                jsonException.printStackTrace();
                            }

                        } else {
                            // A null result means the request or its JSON parsing failed, and a
                            // generic message is shown instead of the exception.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message,getActivity());
                        }
                    }
                });
        return signInSuccessfull;

    }

    @Override
    public void onClick(View v) {
        // Every click clears the previous error markers, so they reappear only if this validation
        // fails again.
        errorEmail.setVisibility(View.GONE);
        wrongEmail.setVisibility(View.GONE);
        if(v==submitBtn){
            validate();
        }
    }

    private void validate() {
        String email = emailId.getText().toString();

        // An empty string is rejected before isEmailValid runs. Without internet access no request
        // is sent and no error marker is shown.
        if(email.length()>0 && Utils.isEmailValid(email)){
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                forgotPasswordAsyncTask();
            }
         }
        else{
            errorEmail.setVisibility(View.VISIBLE);
            wrongEmail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Hides the soft keyboard on each resume; getView is non-null here because onCreateView
        // always returns an inflated view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
