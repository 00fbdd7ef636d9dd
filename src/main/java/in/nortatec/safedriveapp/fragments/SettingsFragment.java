/*
 * Shows and edits a per-user location alert setting: an on/off checkbox and a radius picked on a
 * seek bar, labelled as metres out of 500. While the view is built, setData loads the stored row
 * for the e-mail kept in preferences, or inserts defaults (alert on, radius "200") when no radius
 * is stored. Saving asks for confirmation, builds a model from the stored row plus the on-screen
 * values, and sends it to the server as query parameters through Ion. The local row is updated
 * only when the reply's status is not "Error". The host activity must implement
 * OnFragmentInteractionListener, or attaching throws.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.SettingsModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private SeekBar mAlertRadiusSeekBar;
    private TextView alertRadius;
    private ImageView backBtn,saveBtn;
    private CheckBox alertLocation;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private LinearLayout progressLayout;
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings in the argument bundle so they survive the fragment being recreated;
     * onCreate reads them back under the same keys.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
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

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        this.mAlertRadiusSeekBar = (SeekBar) view.findViewById(R.id.seekBar_alert_radius);
        this.alertRadius = (TextView) view.findViewById(R.id.alert_radius);
        this.backBtn = (ImageView) view.findViewById(R.id.backButton);
        this.saveBtn = (ImageView) view.findViewById(R.id.save_btn);
        this.alertLocation = (CheckBox) view.findViewById(R.id.alert_status);
        this.progressLayout = (LinearLayout) view.findViewById(R.id.loaderlayout);

        // This default is set before the change listener is attached, so it does not pass through
        // onProgressChanged; setData may replace it with the stored radius.
        this.mAlertRadiusSeekBar.setProgress(200);
        this.saveBtn.setOnClickListener(this);
        this.backBtn.setOnClickListener(this);

        this.mAlertRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rewrites the label on every change; for example, progress 350 shows "350m/500m".
                alertRadius.setText(progress + "m/500m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after the listener is attached, so a stored radius that differs from the current
        // progress also updates the label.
        setData();

        return view;
    }

    private void setData(){
        // The e-mail stored under "Email" at sign-in serves as the user key for the settings row.
        String userId = Utils.getDefaults("Email",getActivity());

        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.createSettingsTable();

        SettingsModel settingsData = db.getSettingsData(userId);

        // A null radius is taken to mean no stored settings; any stored radius means the row
        // exists.
        if(settingsData.getAlertRadius()!=null) {
            // The radius is kept as text and parsed here; a non-numeric value throws
            // NumberFormatException.
            this.mAlertRadiusSeekBar.setProgress(Integer.parseInt(settingsData.getAlertRadius()));
            // The flag is stored as an int: 1 checks the box and any other value clears it.
            if(settingsData.isAlertLocation()==1)
                alertLocation.setChecked(true);
            else
                alertLocation.setChecked(false);
        }
        else {
            // Only the database receives these defaults; the widgets keep the state set in
            // onCreateView.
            settingsData.setUserId(userId);
            settingsData.setAlertLocation(1);
            settingsData.setAlertRadius("200");
            db.insertUserSettingsData(settingsData);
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
        // Fails fast at attach time so later navigation callbacks always have a host to call.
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
        // Cleared so that onButtonPressed after detach does nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if(v==this.saveBtn){
            confirmAndSave();
        }
        if(v==this.backBtn){
            // Leaves the screen without saving; on-screen edits are dropped.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void confirmAndSave(){
        // Only YES leads to saveSettings; NO has an empty handler and just dismisses the dialog.
        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle("Save Settings?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveSettings();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dlg.show();
    }

    private void saveSettings(){
        String userId = Utils.getDefaults("Email",getActivity());

        int alert_location=0;
        // Encodes the checkbox as 1/0, the same encoding setData reads back.
        if(this.alertLocation.isChecked())
            alert_location = 1;

        int radius = Integer.parseInt(""+this.mAlertRadiusSeekBar.getProgress());
        SettingsModel settingsModal = new DatabaseHelper(getActivity()).getSettingsData(userId); // keeps the speed alert and volume
        settingsModal.setUserId(userId);
        // Stored back as text; for example, progress 350 becomes "350".
        settingsModal.setAlertRadius(""+radius);
        settingsModal.setAlertLocation(alert_location);

        editSettingsAsyncTask(settingsModal);
    }

    /**
     * Sends the settings to the server and stores them locally on success
     * @param settingsModal
     * @return
     */
    private boolean editSettingsAsyncTask(SettingsModel settingsModal) {

        // Returns at once with false; the outcome is known only inside the Ion callback.
        boolean editSettingsSuccessfull = false;

        // The overlay is hidden as the first step of the callback, so it clears on success and on
        // failure.
        showLoader();
        final SettingsModel currentSettings = settingsModal;
        final Context context = getActivity(); // still there after the user has left this screen
        String URL = UrlConstants.BASE_URL+"setSettings?userId="+Uri.encode(settingsModal.getUserId())+"&alert_location="+settingsModal.isAlertLocation()+"&distance="+settingsModal.getAlertRadius();
        System.out.println(URL);
        // Turns any spaces still left in the URL, such as in BASE_URL or the unencoded parameters,
        // into %20.
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);

        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        hideLoader();

                        // A null result means the request failed; the error dialog is shown only
                        // while the fragment is added, because getString needs an attached
                        // fragment.
                        if(result!=null){
                            try {
                                // Converts the Gson object to org.json by re-parsing its text, so
                                // getString can be used on it.
                                JSONObject resultJson = new JSONObject(result.toString());

                                // The status is compared without regard to case; a missing
                                // "status" or "message" key throws and falls into the catch below.
                                if(resultJson.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("Error",resultJson.getString("message"),getActivity());
                                }
                                else{
                                    DatabaseHelper db = new DatabaseHelper(context);
                                    db.createSettingsTable();

                                    // setData has already inserted a row when none existed, so
                                    // this updates that row.
                                    db.updateUserSettingsData(currentSettings);
                                }
                            } catch (Exception e) {
                                // Parse failures are only printed: no dialog is shown and the
                                // local row keeps its old values.
                                e.printStackTrace();
                            }
                        }
                        else if(isAdded()){
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("",message,getActivity());
                        }
                    }
                });

        return editSettingsSuccessfull;
    }

    private void showLoader(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoader(){
        progressLayout.setVisibility(View.GONE);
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
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
