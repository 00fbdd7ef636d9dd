/*
 * Shows up to three emergency contacts from a local database in three fixed row layouts, each with
 * a menu icon that opens edit and delete actions. onCreateView binds the views, hides rows two and
 * three, then calls setData, which reloads the list from DatabaseHelper, fills the rows in list
 * order and stores the count in the static contactCount. Moving to the add or edit screen is left
 * to the host activity through OnFragmentInteractionListener, and the contact to edit is handed
 * over through HomeActivity.selectedContact. A delete asks for confirmation and calls the server's
 * delete endpoint. Only a non-error reply removes the contact from the database and redraws the
 * rows.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyEmergencyContactsFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private ListView contactsList;
    /**
     * Static and public, so the value outlives this instance and other classes can read it.
     * setData refreshes it on every load, onClick uses it to cap adds at three, and deleteContact
     * uses it to refuse deleting the last contact.
     */
    public static int contactCount = 0;
    private OnFragmentInteractionListener mListener;
    /**
     * setData replaces this list on every load. Row n shows index n-1, and the edit and delete
     * handlers index the list by that same position, so the list order must match the order in
     * which the rows were filled.
     */
    ArrayList<EmergencyContactModel> emergencyContacts = new ArrayList<EmergencyContactModel>();
    private  DatabaseHelper dbHelper;
    private TextView name1, name2,name3,relationship1,relationship2,relationship3,mobile1,mobile2,mobile3,delete1,delete2,delete3;
    private TextView edit1,edit2,edit3;
    private ImageView addContact,backBtn,menu1,menu2,menu3;
    private RelativeLayout contactLayout1,contactLayout2,contactLayout3;
    private LinearLayout menuLayout1,menuLayout2,menuLayout3,progressLayout;
    private HomeActivity homeActivity;


    public MyEmergencyContactsFragment() {
        // Required empty public constructor
    }


    /**
     * Puts both strings in the argument bundle so they survive re-creation of the fragment;
     * onCreate reads them back.
     */
    public static MyEmergencyContactsFragment newInstance(String param1, String param2) {
        MyEmergencyContactsFragment fragment = new MyEmergencyContactsFragment();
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
        // The cast assumes the host is HomeActivity, and any other host throws ClassCastException
        // here. The edit flow later writes selectedContact on this reference.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_emergency_contacts, container, false);

        contactsList = (ListView) view.findViewById(R.id.contacts_list);
        name1 = (TextView) view.findViewById(R.id.contactname1);
        name2 = (TextView) view.findViewById(R.id.contactname2);
        name3 = (TextView) view.findViewById(R.id.contactname3);
        mobile1 = (TextView) view.findViewById(R.id.contactphone1);
        mobile2 = (TextView) view.findViewById(R.id.contactphone2);
        mobile3 = (TextView) view.findViewById(R.id.contactphone3);
        relationship1 = (TextView) view.findViewById(R.id.relationship1);
        relationship2 = (TextView) view.findViewById(R.id.relationship2);
        relationship3 = (TextView) view.findViewById(R.id.relationship3);
        addContact = (ImageView) view.findViewById(R.id.add_contact);
        contactLayout1 = (RelativeLayout) view.findViewById(R.id.contacts_layout1);
        contactLayout2 = (RelativeLayout) view.findViewById(R.id.contacts_layout2);
        contactLayout3 = (RelativeLayout) view.findViewById(R.id.contacts_layout3);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        menu1 = (ImageView) view.findViewById(R.id.menu_image1);
        menu2 = (ImageView) view.findViewById(R.id.menu_image2);
        menu3 = (ImageView) view.findViewById(R.id.menu_image3);
        menuLayout1 = (LinearLayout) view.findViewById(R.id.menu_layout1);
        menuLayout2 = (LinearLayout) view.findViewById(R.id.menu_layout2);
        menuLayout3 = (LinearLayout) view.findViewById(R.id.menu_layout3);
        edit1 = (TextView) view.findViewById(R.id.edit1);
        edit2 = (TextView) view.findViewById(R.id.edit2);
        edit3 = (TextView) view.findViewById(R.id.edit3);
        delete1 = (TextView) view.findViewById(R.id.delete1);
        delete2 = (TextView) view.findViewById(R.id.delete2);
        delete3 = (TextView) view.findViewById(R.id.delete3);
        progressLayout = (LinearLayout) view.findViewById(R.id.loaderlayout);

        addContact.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        menu1.setOnClickListener(this);
        menu2.setOnClickListener(this);
        menu3.setOnClickListener(this);
        edit1.setOnClickListener(this);
        edit2.setOnClickListener(this);
        edit3.setOnClickListener(this);
        delete1.setOnClickListener(this);
        delete2.setOnClickListener(this);
        delete3.setOnClickListener(this);
        contactLayout1.setOnClickListener(this);
        contactLayout2.setOnClickListener(this);
        contactLayout3.setOnClickListener(this);

        // Rows two and three start hidden and setData only ever turns them visible, one per
        // contact; setData handles row one itself, hiding it when the list is empty.
        resetView();
        setData();


        //To keep keybord from coming up on opening of the activity
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        return view;
    }

    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onResume runs after onCreateView has returned the
        // view. This hides any keyboard a previous screen left open.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        super.onResume();
    }

    /**
     * Creates the table if needed before reading, so the first run gets an empty list instead of a
     * failed query. The nested size checks fill rows by count. With 2 contacts, rows one and two
     * are filled and shown, and row three keeps the GONE state that resetView gave it. With 0
     * contacts, row one is hidden.
     */
    private void setData() {

        dbHelper = new DatabaseHelper(getActivity());
        dbHelper.createEmerencyContactsTable();

        emergencyContacts = dbHelper.getEmergencyContacts();
        contactCount = emergencyContacts.size();
        if(emergencyContacts.size() > 0){
            contactLayout1.setVisibility(View.VISIBLE);
            name1.setText(emergencyContacts.get(0).getName());
            mobile1.setText(emergencyContacts.get(0).getMobileNo());
            relationship1.setText(emergencyContacts.get(0).getRelationship());

            if(emergencyContacts.size() > 1) {
                contactLayout2.setVisibility(View.VISIBLE);
                name2.setText(emergencyContacts.get(1).getName());
                mobile2.setText(emergencyContacts.get(1).getMobileNo());
                relationship2.setText(emergencyContacts.get(1).getRelationship());

                if(emergencyContacts.size() > 2) {
                    contactLayout3.setVisibility(View.VISIBLE);
                    name3.setText(emergencyContacts.get(2).getName());
                    mobile3.setText(emergencyContacts.get(2).getMobileNo());
                    relationship3.setText(emergencyContacts.get(2).getRelationship());
                }

            }
        }else{
            contactLayout1.setVisibility(View.GONE);
        }

    }

    /**
     * Puts every row back to its menu icon and closes its action bar. onClick calls this first, so
     * after any click at most one row's actions are open.
     */
    private void menuReset() {
        menu1.setVisibility(View.VISIBLE);
        menu2.setVisibility(View.VISIBLE);
        menu3.setVisibility(View.VISIBLE);
        menuLayout1.setVisibility(View.GONE);
        menuLayout2.setVisibility(View.GONE);
        menuLayout3.setVisibility(View.GONE);
    }

    private void resetView() {
        contactLayout2.setVisibility(View.GONE);
        contactLayout3.setVisibility(View.GONE);
    }

    private void clearData() {
        addContact.setVisibility(View.VISIBLE);
    }


    /**
     * Passes the requested screen to the host. It does nothing while the fragment is detached,
     * because onDetach sets mListener to null.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host can't receive navigation requests, rather than later on
        // a click.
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
        // Since every click closes open menus first, a tap on a row layout itself matches no
        // branch below and only closes menus.
        menuReset();
        if(v == addContact){
            // The limit of three matches the three fixed rows. For example, with contactCount 3 a
            // dialog is shown instead of opening the add screen.
            if(contactCount < 3){
                onButtonPressed(FragmentEnum.ADD_EMERGENCY_CONTACT);
        }else{
            Utils.showDialogOk("","You can add only 3 emergency contacts",getActivity());
        }
    }else if(v == backBtn){
            getActivity().getSupportFragmentManager().popBackStack();
        }else if(v == menu1){
            menu1.setVisibility(View.GONE);
            menuLayout1.setVisibility(View.VISIBLE);
        }else if(v == menu2){
            menu2.setVisibility(View.GONE);
            menuLayout2.setVisibility(View.VISIBLE);
        }else if(v == menu3){
            menu3.setVisibility(View.GONE);
            menuLayout3.setVisibility(View.VISIBLE);
        }else if(v == edit1){
            // The chosen model is stored on the activity before the navigation request, so the
            // edit screen can read it once shown. Row n's edit and delete use index n-1, and those
            // views can only be reached while the row is visible, which setData ties to the list
            // size.
            homeActivity.selectedContact = emergencyContacts.get(0);
            onButtonPressed(FragmentEnum.EDIT_EMERGENCY_CONTACTS);
        }else if(v == edit2){
            homeActivity.selectedContact = emergencyContacts.get(1);
            onButtonPressed(FragmentEnum.EDIT_EMERGENCY_CONTACTS);
        }else if(v == edit3){
            homeActivity.selectedContact = emergencyContacts.get(2);
            onButtonPressed(FragmentEnum.EDIT_EMERGENCY_CONTACTS);
        }else if(v == delete1){

            deleteContact(emergencyContacts.get(0).getContactId());
        }else if(v == delete2){
            deleteContact(emergencyContacts.get(1).getContactId());
        }else if(v == delete3){
            deleteContact(emergencyContacts.get(2).getContactId());

        }
    }

    /**
     * At least two contacts are required so that one always remains; with contactCount 1 the
     * "Sorry" dialog is shown instead. On "Yes" the request is sent only when NetworkUtil reports
     * access, and otherwise the dialog just closes.
     */
    private void deleteContact(final String contactId) {
        if(contactCount > 1) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Delete Contact?")
                    .setMessage("Are you sure you want to delete this contact?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (NetworkUtil.hasInternetAccess(getActivity())) {
                                deleteContactAsyncTask(contactId);
                            }

                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }else{
            Utils.showDialogOk("Sorry","You can't delete the last emergency contact",getActivity());
        }
    }

    /**
     * Builds a GET URL from the stored "Email" default, URI-encoded, and appends contactId as
     * given; the space replacement below turns any spaces left in the URL into %20. The loader is
     * shown before the request, and the callback hides it first thing on every outcome.
     */
    private void deleteContactAsyncTask(final String contactId){
        String userId = Utils.getDefaults("Email", getActivity());
        String URL = UrlConstants.BASE_URL + "deleteEmergencyContact?userId=" + Uri.encode(userId) + "&index=" + contactId;


        System.out.println(URL);
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);
        Utils.showLoader(homeActivity,"Deleting Emergency Contact...");

        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Utils.hideLoader();
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // The reply must contain "status". The value "Error", in any
                                // letter case, shows the server's "message", and any other value
                                // counts as success. A missing key throws, and the catch below
                                // only prints the stack trace.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    if(dbHelper != null){
                                        // The local row is deleted even when the fragment is no
                                        // longer attached, which keeps the database in line with
                                        // the server; only the redraw is skipped. resetView before
                                        // setData hides rows two and three again so a shorter list
                                        // leaves no old row showing. For example, deleting one of
                                        // 3 contacts leaves 2, and row three is hidden.
                                        dbHelper.deleteContact(contactId);
                                        if (!isAdded()) return;
                                        resetView();
                                        setData();
                                    }

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (isAdded()) {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the FragmentEnum value naming the screen the host should show next.
         */
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }


    /**
     * Returns the lowest id among "1", "2" and "3" that the current list doesn't use. For example,
     * ids {"1","3"} give "2". If all three are taken, no branch sets id, so the result stays "1".
     */
    private String getNextContactId() {
        String id = "1";
        if(!hasId("1")){
            id = "1";
        }else{
            if(!hasId("2")){
                id = "2";
            }else{
                if(!hasId("3")){
                    id = "3";
                }
            }
        }

        return id;
    }

    /**
     * Scans the in-memory list, ignoring letter case, rather than the database, so the answer
     * reflects the last setData load.
     */
    private boolean hasId(String id) {
        for(int i=0;i<emergencyContacts.size();i++){
            if(emergencyContacts.get(i).getContactId().equalsIgnoreCase(id)){
                return true;
            }
        }
        return false;
    }


}
