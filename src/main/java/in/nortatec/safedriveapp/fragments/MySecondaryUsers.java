/*
 * Shows up to three secondary users from the local database in three fixed cards, each with a menu
 * that opens edit and delete actions. onCreateView binds the views, hides cards two and three,
 * then setData reads the table and fills one card per row, storing the row count in the static
 * contactCount. Add and edit requests go to the host activity through
 * OnFragmentInteractionListener, and the chosen user is handed over in
 * HomeActivity.selectedSecondaryUser. Delete asks for confirmation and calls the server. Only a
 * non-error reply removes the row locally and redraws the cards.
 */
package in.nortatec.safedriveapp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;

import org.json.JSONObject;

public class MySecondaryUsers extends Fragment implements View.OnClickListener {
    /**
     * Row count from the last setData call. It is static, so all instances share it, and onClick
     * compares it with 3 to allow or refuse an add.
     */
    public static int contactCount = 0;
    public static String nextContactId;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ListView contactsList;
    private ImageView addContact;
    private ImageView backBtn;
    private RelativeLayout contactLayout1;
    private RelativeLayout contactLayout2;
    private RelativeLayout contactLayout3;
    private TextView name1, name2, name3;
    private TextView mobile1, mobile2, mobile3;
    private TextView email1, email2, email3;
    private TextView edit1, edit2, edit3;
    private TextView delete1, delete2, delete3;
    private ImageView menu1, menu2, menu3;
    private LinearLayout menuLayout1, menuLayout2, menuLayout3;
    private String mParam1;
    private String mParam2;
    private LinearLayout progressLayout;
    private RelativeLayout noDataLayout;
    /**
     * Set from getActivity in onCreate. Used for the network check and to pass the selected user
     * to the edit screen.
     */
    private HomeActivity homeActivity;
    private DatabaseHelper dbHelper;
    /**
     * Rows in table order from the last setData call. Positions 0, 1 and 2 back cards one, two and
     * three, and the edit and delete handlers index them directly.
     */
    ArrayList<SecondaryUserModel> secondaryUsers = new ArrayList<>();
    private ImageView helpBtn;

    private OnFragmentInteractionListener mListener;

    public MySecondaryUsers() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MySecondaryUsers.
     */
    public static MySecondaryUsers newInstance(String param1, String param2) {
        MySecondaryUsers fragment = new MySecondaryUsers();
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
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_secondary_users, container, false);

        contactsList = (ListView) view.findViewById(R.id.contacts_list);
        name1 = (TextView) view.findViewById(R.id.contactname1);
        name2 = (TextView) view.findViewById(R.id.contactname2);
        name3 = (TextView) view.findViewById(R.id.contactname3);
        mobile1 = (TextView) view.findViewById(R.id.contactphone1);
        mobile2 = (TextView) view.findViewById(R.id.contactphone2);
        mobile3 = (TextView) view.findViewById(R.id.contactphone3);
        email1 = (TextView) view.findViewById(R.id.email1);
        email2 = (TextView) view.findViewById(R.id.email2);
        email3 = (TextView) view.findViewById(R.id.email3);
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
        noDataLayout = (RelativeLayout) view.findViewById(R.id.no_data_layout);
        helpBtn = (ImageView) view.findViewById(R.id.help_button);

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
        helpBtn.setOnClickListener(this);

        // setData only makes cards visible and never hides cards two or three. This reset must run
        // first so that cards for rows that no longer exist are hidden.
        resetView();

        setData();

        return view;
    }

    //Hide the keyboard
    @Override
    public void onResume() {
        // The view exists by onResume, so getView is non-null here. Any soft keyboard still open
        // when this screen returns is closed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    /**
     * Creates the table, reads all rows, then fills cards through nested size checks: card one for
     * size > 0, card two for > 1, card three for > 2. For example, two rows fill cards one and two
     * and leave card three as resetView left it. Rows past the third are counted in contactCount
     * but not shown. Zero rows hide card one and show the empty-state layout.
     */
    private void setData() {
        dbHelper = new DatabaseHelper(getActivity());
        dbHelper.createSecondaryUserTable();
        secondaryUsers = dbHelper.getSecondaryUsers();
        contactCount = secondaryUsers.size();

        if (secondaryUsers.size() > 0) {
            contactLayout1.setVisibility(View.VISIBLE);
            name1.setText(secondaryUsers.get(0).getName());
            mobile1.setText(secondaryUsers.get(0).getMobileNo());

            email1.setText(secondaryUsers.get(0).getEmailId());
            if (secondaryUsers.size() > 1) {
                contactLayout2.setVisibility(View.VISIBLE);
                name2.setText(secondaryUsers.get(1).getName());
                mobile2.setText(secondaryUsers.get(1).getMobileNo());

                email2.setText(secondaryUsers.get(1).getEmailId());
                if (secondaryUsers.size() > 2) {
                    contactLayout3.setVisibility(View.VISIBLE);
                    name3.setText(secondaryUsers.get(2).getName());
                    mobile3.setText(secondaryUsers.get(2).getMobileNo());

                    email3.setText(secondaryUsers.get(2).getEmailId());
                }
            }
        } else {
            contactLayout1.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns every card to its closed state, with the menu icon shown and the edit/delete panel
     * hidden. onClick calls it first on every click, so at most one panel is open and a tap
     * anywhere else closes it.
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
     * Passes a navigation request to the host. It does nothing once onDetach has cleared the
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
        // The host must implement the listener. Attaching to any other context fails at once.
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
        this.menuReset();
        // The limit of three matches the three fixed cards. contactCount is refreshed on every
        // setData.
        if (v == addContact) {
            if (contactCount < 3) {
                onButtonPressed(FragmentEnum.ADD_SECONDARY_USER);
            } else {
                Utils.showDialogOk("", "You can add only 3 Secondary Users", getActivity());
            }
        } else if (v == backBtn) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v == menu1) {
            menu1.setVisibility(View.GONE);
            menuLayout1.setVisibility(View.VISIBLE);
        } else if (v == menu2) {
            menu2.setVisibility(View.GONE);
            menuLayout2.setVisibility(View.VISIBLE);
        } else if (v == menu3) {
            menu3.setVisibility(View.GONE);
            menuLayout3.setVisibility(View.VISIBLE);
        } else if (v == edit1) {
            // The selected user is handed over through this activity field, which must be set
            // before the navigation request is sent.
            homeActivity.selectedSecondaryUser = secondaryUsers.get(0);
            onButtonPressed(FragmentEnum.EDIT_SECONDARY_USER);
        } else if (v == edit2) {
            homeActivity.selectedSecondaryUser = secondaryUsers.get(1);
            onButtonPressed(FragmentEnum.EDIT_SECONDARY_USER);
        } else if (v == edit3) {
            homeActivity.selectedSecondaryUser = secondaryUsers.get(2);
            onButtonPressed(FragmentEnum.EDIT_SECONDARY_USER);
        } else if (v == delete1) {
            // Delete uses the same fixed positions, but the contact id identifies the row both on
            // the server and in the local table.
            deleteContact(secondaryUsers.get(0).getContactId());
        } else if (v == delete2) {
            deleteContact(secondaryUsers.get(1).getContactId());
        } else if (v == delete3) {
            deleteContact(secondaryUsers.get(2).getContactId());
        } else if (v == helpBtn) {
            showInfo();
        }
    }

    /**
     * Confirms before deleting. Only the Yes button acts, and only when NetworkUtil reports
     * internet access; otherwise the dialog closes with no change. The id is final so the
     * anonymous listener can capture it.
     */
    private void deleteContact(final String id) {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete SecondaryUser?")
                .setMessage("Are you sure you want to delete this contact?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()

                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (NetworkUtil.hasInternetAccess(homeActivity)) {
                            deleteContactAsyncTask(id);
                        }

                    }

                })
                .setNegativeButton("No", null)

                .show();

    }

    /**
     * Sends the delete request with Ion and handles the JSON reply in the callback. A status of
     * "Error" in any case shows the server's message. Any other status deletes the local row and
     * redraws the cards. A null result or a parse failure shows the generic API error.
     */
    private void deleteContactAsyncTask(final String currentContactId) {
        Utils.getDefaults("Email", getActivity());

        String URL = UrlConstants.BASE_URL + "deleteSecondaryUser?entryId=" + currentContactId;
        System.out.println(URL);
        // Spaces in the id are escaped as %20 to keep the URL valid. Other characters are sent as
        // given.
        URL = URL.replaceAll(" ", "%20");
        System.out.println(URL);
        // The loader appears before the request and is hidden first thing in the callback,
        // whatever the outcome.
        Utils.showLoader(getActivity(), "Deleting...");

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
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // dbHelper is assigned in setData during onCreateView, so it
                                    // is non-null once the view has been built.
                                    if (dbHelper != null) {
                                        dbHelper.deleteSecondaryUser(currentContactId);
                                        // The reply can arrive after the fragment has left the
                                        // screen. The local delete still happens, but the detached
                                        // views are not touched.
                                        if (!isAdded()) return;
                                        // Resetting before refilling matters. For example,
                                        // deleting from three rows leaves two, and without the
                                        // reset card three would keep showing the deleted user.
                                        resetView();
                                        setData();
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // Guarded by isAdded because getString needs an attached context.
                                if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else if (isAdded()) {
                            String message = getString(R.string.api_error_msg);

                            Utils.showDialogOk("", message, getActivity());
                        }

                    }

                });


    }


    /**
     * Case-insensitive linear search of the loaded rows for a contact id. It returns false for an
     * empty list.
     */
    private boolean hasId(String id) {
        for (int i = 0; i < secondaryUsers.size(); i++) {
            if (secondaryUsers.get(i).getContactId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a one-button explanation dialog. The button's listener is empty, so pressing it only
     * dismisses the dialog.
     */
    private void showInfo() {

        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage("You can add your friends and family as your secondary users. They will be able to track your vehicle.")
                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                }).create();
        dlg.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
