/*
 * Shows the stored phone number, lets the user reveal a field to enter a different one, and asks
 * the server to resend the one-time code. The resend path reads the stored "Email" and "Phone"
 * defaults and fires an asynchronous Ion GET. The callback then reports the outcome in dialogs,
 * and on success the dialog's OK pops this screen. The FAQ button is passed to the host activity
 * through OnFragmentInteractionListener. onAttach throws if the activity does not implement that
 * listener.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * A single onClick serves all three clickable views and tells them apart by comparing view
 * references.
 */
public class ConfirmNumberFragment extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    //  UI Items
    private EditText numberEditText;
    private ImageView wrongNumber;
    private TextView numberError;
    private Button resendOtp;
    private TextView changenumber;
    private TextView phoneNumber;
    private RelativeLayout numberLayout;
    private ImageView faqBtn;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached;
     * onButtonPressed checks for that before forwarding.
     */
    private OnFragmentInteractionListener mListener;

    public ConfirmNumberFragment() {

    }

    /**
     * Stores both strings in the arguments bundle so that they survive the fragment being
     * recreated; onCreate reads them back.
     */
    public static ConfirmNumberFragment newInstance(String param1, String param2) {
        ConfirmNumberFragment fragment = new ConfirmNumberFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_confirm_number, container, false);

        numberEditText = (EditText) view.findViewById(R.id.phone);
        wrongNumber = (ImageView) view.findViewById(R.id.wrong_number);
        numberError = (TextView) view.findViewById(R.id.error_number);
        phoneNumber = (TextView) view.findViewById(R.id.phone_number_text);
        changenumber = (TextView) view.findViewById(R.id.change_number);
        resendOtp = (Button) view.findViewById(R.id.btn_resend);
        faqBtn = (ImageView) view.findViewById(R.id.faq_button);
        numberLayout = (RelativeLayout) view.findViewById(R.id.number_layout);

        resendOtp.setOnClickListener(this);
        changenumber.setOnClickListener(this);
        faqBtn.setOnClickListener(this);

        // If no "Phone" default is stored, the text view keeps whatever text the layout gives it.
        String phone = Utils.getDefaults("Phone", getActivity());

        if (phone != null) {
            phoneNumber.setText(phone);
        }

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

        // Hides the error icon and message left over from an earlier attempt before the new
        // request starts.
        if (v == resendOtp) {
            numberError.setVisibility(View.GONE);
            wrongNumber.setVisibility(View.GONE);
            resendOTPAsyncTask();
        } else if (v == changenumber) {
            // Swaps the static number and its link for the editable number layout; nothing in this
            // class switches them back.
            numberLayout.setVisibility(View.VISIBLE);
            changenumber.setVisibility(View.GONE);
            phoneNumber.setVisibility(View.GONE);

        } else if (v == faqBtn) {
            onButtonPressed(FragmentEnum.FAQScreen);
        }
    }

    /**
     * Picks the number to send, then builds and fires the request and returns at once, before any
     * reply arrives. The real outcome reaches the user only through the dialogs in the callback.
     */
    private boolean resendOTPAsyncTask() {
        boolean verified = false;
        String userId = Utils.getDefaults("Email", getActivity());

        String phone = numberEditText.getText().toString();

        // Length is the only test: typing "9876543210" (10 characters) replaces the stored "Phone"
        // and is sent, while typing "98765" leaves the stored number untouched and sends that
        // instead.
        if(phone!=null && phone.length()>=10) {
            Utils.setDefaults("Phone", phone, getActivity());
        } else {
            phone = Utils.getDefaults("Phone", getActivity());
        }

        // Both values are passed through Uri.encode, so characters such as '@' in the e-mail id do
        // not break the query string.
        final String URL = UrlConstants.BASE_URL+"resendOTP?&userId=" + Uri.encode(userId) + "&phoneno="+ Uri.encode(phone);
        // The loader is shown before the request and hidden first thing in the callback, on both
        // success and failure.
        Utils.showLoader(getActivity(), "Resending OTP");
        System.out.println(URL);
        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        Utils.hideLoader();
                        // Ion hands over a null result when the request or JSON parsing fails, and
                        // that case gets the same failure dialog.
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try{
                                JSONObject jsonObject = new JSONObject(result.toString());
                                // Only a status of "Error" (any case) counts as failure; any other
                                // value is treated as success. A missing "status" key throws and
                                // lands in the catch below.
                                if(jsonObject.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("Error", "OTP Resend failed", getActivity());
                                } else{
                                    Dialog dlg = new AlertDialog.Builder(getActivity())
                                            .setTitle("OTP")
                                            .setMessage("OTP Resend successfully")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Leaving this screen happens only after the user
                                                    // acknowledges the success dialog.
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            }).create();
                                    dlg.show();
                                }
                            }catch (Exception e1){
                                e1.printStackTrace();
                                Utils.showDialogOk("Error", "OTP Resend failed", getActivity());
                            }

                        } else {
                            Utils.showDialogOk("Error", "OTP Resend failed", getActivity());
                        }
                    }
                });

        return verified;
    }

    private void showLoader() {
        Utils.showLoader(getActivity(), "Verifying OTP...");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }

    /**
     * Hides the soft keyboard each time the screen resumes, using the window token of this
     * fragment's view, which exists once onCreateView has run.
     */
    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        super.onResume();

    }

    /**
     * Host activities implement this to receive screen-change requests, such as FAQScreen from the
     * FAQ button.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

}
