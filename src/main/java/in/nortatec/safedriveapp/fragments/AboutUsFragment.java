/*
 * Shows an about screen with body text, the mobile, web server and firmware versions, and a
 * subscription date. When the view is created, setData first renders any cached response for the
 * about-us URL. If the device is online, it then posts the stored user id to the same URL with
 * Ion. The reply is cached under that URL and rendered by the same parser, so cached and fresh
 * data must share one JSON shape. The host activity must implement OnFragmentInteractionListener
 * or onAttach throws, and the back button pops the activity's back stack.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AboutUsFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onButtonPressed checks it for
     * null.
     */
    private OnFragmentInteractionListener mListener;
    private TextView aboutusText;
    private TextView appVersion;
    private TextView serverVersion;
    private ImageView backBtn;
    private TextView firmwareVersion;
    private TextView subscriptionEndDate;

    /*Blank constructor*/
    public AboutUsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        // These views must be bound before setData runs, because cached data is rendered
        // synchronously inside it.
        aboutusText = (TextView) view.findViewById(R.id.about_us_text);
        appVersion = (TextView) view.findViewById(R.id.app_version);
        serverVersion = (TextView) view.findViewById(R.id.server_version);
        firmwareVersion = (TextView) view.findViewById(R.id.firmware_version);
        subscriptionEndDate = (TextView) view.findViewById(R.id.subscription_end_date);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        backBtn.setOnClickListener(this);
        setData();
        return view;

    }


    /**
     * Show cached about-us data, then refresh it from the server when online
     */
    private void setData() {

        // The same string serves as both the request endpoint and the cache key.
        final String URL = UrlConstants.BASE_URL + "aboutus";

        // Cached text is used only when it is present and longer than 10 characters; anything
        // shorter is skipped rather than parsed.
        if (CacheHelper.retrieve(URL, getActivity()) != null && CacheHelper.retrieve(URL, getActivity()).length() > 10) {
            setAboutUsData(CacheHelper.retrieve(URL, getActivity()));
        }

        // The fetch runs even when cached data was shown, so fresh data overwrites the cached view
        // once it arrives.
        if (NetworkUtil.hasInternetAccess(getActivity())) {
            fetchAboutDataAsyncTask(URL);
        }
    }
    /**
     * get about-us data from server, cache it and show it
     * @param url
     * @return
     */
    private boolean fetchAboutDataAsyncTask(String url) {
        // Nothing in this method assigns the flag, so it returns false; the request's outcome
        // reaches the screen only through the callback.
        boolean fetchAboutSuccessfull = false;
        // User id is read from saved defaults under the "Email" key and sent as the "userId"
        // property of the JSON body.
        String userId = Utils.getDefaults("Email", getActivity());

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("userId", userId);

        } catch (Exception e) {

        }
        System.out.println(url);
        // Posts the JSON body and parses the reply as a JsonObject; onCompleted runs later, after
        // this method has returned.
        Ion.with(this).load(url).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result) {
                // A null result shows an error dialog and leaves the cache and any already
                // displayed data unchanged.
                if (result != null) {
                    System.out.println("Result: " + result);
                    // The reply is cached before parsing, so it is kept even if setAboutUsData
                    // later fails on it.
                    CacheHelper.save(url, result.toString(), getActivity());
                    setAboutUsData(result.toString());

                } else {
                    String api_error_msg = getString(R.string.api_error_msg);
                    Utils.showDialogOk("", api_error_msg, getActivity());
                }
            }
        });

        return fetchAboutSuccessfull;
    }

    /**
     * Set about-us data to views
     * @param result
     */
    private void setAboutUsData(String result) {
        try {

            // Expects "content", a "versions" object with mobile, webserver and firmware keys, and
            // a "subscription" array whose first element has "Subscription Date". Any missing key
            // throws and is caught below.
            JSONObject resultObject = new JSONObject(result);

            String content = resultObject.getString("content");

            JSONObject versionObject = resultObject.getJSONObject("versions");

            String appVersion = versionObject.getString("mobile");
            String serverVersion = versionObject.getString("webserver");
            String firmwareVersion = versionObject.getString("firmware");
            String subDate = resultObject.getJSONArray("subscription").getJSONObject(0).getString("Subscription Date");
            // Converts a yyyy-MM-dd string to day, short month name and year; the month name
            // follows the default locale.
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");

            Date newDate = spf.parse(subDate);

            spf = new SimpleDateFormat("dd MMM yyyy");
            subDate = spf.format(newDate);
            // Views are updated only after every field has parsed, so a failure leaves the
            // previous values on screen.
            aboutusText.setText(content);
            this.appVersion.setText(appVersion);
            this.serverVersion.setText(serverVersion);
            this.firmwareVersion.setText(firmwareVersion);
            subscriptionEndDate.setText(subDate);

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
        }
    }


    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails fast here.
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
        {
            if (v == backBtn) {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onResume() {

        // Hides the soft keyboard on return to this screen; getView is non-null here because
        // onCreateView has already run.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        super.onResume();
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
