/*
 * Shows whether the stored email address has been verified, polling a web service every five
 * seconds until the server answers with a status other than "Error". A main-thread Handler runs
 * m_tracker, which sends one request through verifyingUser and then reposts itself.
 * startVerifyingTask runs it at once, and stopVerifyingTask clears every queued post. Polling
 * starts in onCreateView and onResume and stops in onPause or on success, when the pending icon
 * and text give way to the done icon and the proceed button. Button taps go to the host activity
 * through OnFragmentInteractionListener.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class VerificationStatusFragment extends Fragment implements View.OnClickListener {


    private OnFragmentInteractionListener mListener;

    private ImageView faqBtn;
    private ImageView pendingVerification;
    private ImageView completedVerification;
    private Button proceedBtn;
    private TextView pendingVerificationText;


    private Handler m_handler;
    /**
     * Delay in milliseconds between polls. The next poll is queued right after a request is sent,
     * not after its reply arrives, so slow replies can overlap.
     */
    private int m_interval = 5000; // 5 seconds
    // Polls the verification status and reschedules itself until stopped
    Runnable m_tracker = new Runnable() {
        @Override
        public void run() {
            verifyingUser();
            m_handler.postDelayed(m_tracker, m_interval);
        }
    };

    public VerificationStatusFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so it posts m_tracker to the main looper.
        m_handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The help button belongs to the activity layout, not this fragment, so it is looked up
        // there and hidden when present.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.GONE);
        }
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_verification_status, container, false);

        proceedBtn = (Button) view.findViewById(R.id.btn_proceed);

        pendingVerification = (ImageView) view.findViewById(R.id.verification_pending_icon);
        completedVerification = (ImageView) view.findViewById(R.id.verification_done_icon);
        faqBtn = (ImageView) view.findViewById(R.id.faq_button);
        pendingVerificationText = (TextView) view.findViewById(R.id.email_verification_status);


        //setListeners

        proceedBtn.setOnClickListener(this);
        faqBtn.setOnClickListener(this);

        // Sends the first check at once; onResume, which follows view creation, calls this again.
        startVerifyingTask();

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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    @Override
    public void onClick(View v) {
        if (v == proceedBtn) {
            onButtonPressed(FragmentEnum.ADD_DEVICE);
            // Records under the "LastScreen" key that the flow reached the add-device screen.
            Utils.setDefaults("LastScreen", "addDevice", getActivity());
        } else if (v == faqBtn) {
            if (null != mListener) {
                onButtonPressed(FragmentEnum.FAQScreen);
            }
        }
    }

    public void startVerifyingTask() {
        // Calling run directly checks now instead of after the first interval, and run queues the
        // next check itself.
        m_tracker.run();
    }

    public void stopVerifyingTask() {
        // Removes every queued post of m_tracker, so repeated starts all end here.
        m_handler.removeCallbacks(m_tracker);
    }

    private void verifyingUser() {
        System.out.println("Verifying");
        String userId = Utils.getDefaults("Email", getActivity());
        // The user id is the email saved under "Email". It is URL-encoded so characters such as
        // '@' or '+' survive the query string.
        String VerificationUrl = UrlConstants.BASE_URL + "verifyEmailId?userId=" + Uri.encode(userId);
        System.out.println(VerificationUrl);

        Ion.with(getActivity()).load(VerificationUrl).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (null != result) {
                    System.out.println("Result: " + result.toString());
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result.toString());
                        String status = jObject.getString("status");

                        // Any status other than "Error", in any letter case, counts as verified. A
                        // null result or a reply without "status" changes nothing, and polling
                        // goes on.
                        if (!status.equalsIgnoreCase("Error")) {
                            // Stopping the Verifying Task.
                            stopVerifyingTask();

                            // updating UI for verification
                            proceedBtn.setVisibility(View.VISIBLE);
                            pendingVerification.setVisibility(View.GONE);
                            completedVerification.setVisibility(View.VISIBLE);
                            pendingVerificationText.setVisibility(View.GONE);

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is not in the foreground; onResume restarts it.
        stopVerifyingTask();
        super.onPause();
    }

    @Override
    public void onResume() {
        startVerifyingTask();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }


}
