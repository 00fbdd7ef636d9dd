/*
 * A form for one emergency contact's name, phone and relationship, all required: save validates
 * them, sends them to the saveEmergencyContact endpoint, and on success stores the contact with
 * the server's contactId in the local database. If HomeActivity holds a selectedContact, the form
 * opens filled in, the request carries that contactId, and the local row is updated rather than
 * inserted. Afterwards the "UserLoggedIn" preference decides the next step: pop back to the
 * previous screen, or record "secondaryUser" as the last screen and ask the host for
 * SECONDARY_USER.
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
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * Adds one emergency contact. Hosted by MainActivity during sign-up (then goes on to the
 * secondary user step) and by HomeActivity for a signed-in user (then returns to the previous screen).
 */
public class EmergencyContactFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Button saveBtn;
    private EditText contactName, contactPhone, relationship;
    private TextView errorName, errorPhone, errorRelationship;
    private ImageView wrongName, wrongPhone, wrongRelationship;
    /**
     * Set only in edit mode; it adds contactId to the request and turns the local insert into an
     * update.
     */
    private EmergencyContactModel editedContact;

    public EmergencyContactFragment() {
        // Required empty public constructor
    }

    public static EmergencyContactFragment newInstance(String param1, String param2) {
        EmergencyContactFragment fragment = new EmergencyContactFragment();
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
        // Looked up in the host's layout; hosts without a help button give null, hence the check.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_emergency_contact, container, false);

        contactName = (EditText) view.findViewById(R.id.contact_name);
        contactPhone = (EditText) view.findViewById(R.id.contact_phone);
        relationship = (EditText) view.findViewById(R.id.relationship);
        saveBtn = (Button) view.findViewById(R.id.btn_save);

        errorName = (TextView) view.findViewById(R.id.error_name);
        errorPhone = (TextView) view.findViewById(R.id.error_phone);
        errorRelationship = (TextView) view.findViewById(R.id.error_relationship);

        wrongName = (ImageView) view.findViewById(R.id.wrong_name);
        wrongPhone = (ImageView) view.findViewById(R.id.wrong_phone);
        wrongRelationship = (ImageView) view.findViewById(R.id.wrong_relationship);

        saveBtn.setOnClickListener(this);

        // HomeActivity's EDIT_EMERGENCY_CONTACTS: the form on the selected contact
        if (getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).selectedContact != null) {
            editedContact = ((HomeActivity) getActivity()).selectedContact;
            contactName.setText(editedContact.getName());
            contactPhone.setText(editedContact.getMobileNo());
            relationship.setText(editedContact.getRelationship());
        }
        return view;
    }

    public void onButtonPressed(FragmentEnum fragmentEnum) {
        // Calls after onDetach are dropped because mListener is null by then.
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes the host's listener interface a precondition of attaching, checked here
        // instead of at the first save.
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
        // Dropping the host reference makes onButtonPressed a no-op after detach.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }

    @Override
    public void onClick(View v) {
        // Old markers are cleared on every tap, so only fields still wrong after this check are
        // marked.
        errorName.setVisibility(View.GONE);
        errorPhone.setVisibility(View.GONE);
        errorRelationship.setVisibility(View.GONE);
        wrongName.setVisibility(View.GONE);
        wrongPhone.setVisibility(View.GONE);
        wrongRelationship.setVisibility(View.GONE);

        if (v == saveBtn) {
            validateAndSave();
        }
    }

    /**
     * Every rule runs even after one fails, so the user sees all problems in one pass; the boolean
     * covers validation only.
     */
    private boolean validateAndSave() {
        Utils.hideKeyboard(getActivity());
        boolean isValidated = true;

        String name = contactName.getText().toString().trim();
        String phone = contactPhone.getText().toString().trim();
        String relation = relationship.getText().toString().trim();

        if (name.length() == 0) {
            errorName.setVisibility(View.VISIBLE);
            wrongName.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        // Ten digits, no more, no fewer, and nothing else: 0123456789 passes, while 012-345-6789
        // or a nine-digit number fails.
        if (!phone.matches("[0-9]{10}")) {
            errorPhone.setVisibility(View.VISIBLE);
            wrongPhone.setVisibility(View.VISIBLE);
            isValidated = false;
        }
        // Relationship cannot be empty and is sent as free text.
        if (relation.length() == 0) {
            errorRelationship.setVisibility(View.VISIBLE);
            wrongRelationship.setVisibility(View.VISIBLE);
            isValidated = false;
        }

        if (isValidated) {
            // Built fresh even when editing; its contactId is filled only from the server's reply.
            EmergencyContactModel contact = new EmergencyContactModel();
            contact.setName(name);
            contact.setMobileNo(phone);
            contact.setRelationship(relation);
            // Offline, nothing is sent from here and the form stays as it is.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                saveEmergencyContactAsyncTask(contact);
            }
        }
        return isValidated;
    }

    private boolean saveEmergencyContactAsyncTask(final EmergencyContactModel contact) {
        boolean saveSuccessfull = false;
        showLoader();
        String userId = Utils.getDefaults("Email", getActivity());
        // Name, phone and relationship are Uri.encode'd, so for example "Brother & friend" becomes
        // Brother%20%26%20friend instead of splitting the query; contactId is appended only when
        // editing.
        String URL = UrlConstants.BASE_URL + "saveEmergencyContact?userId=" + Uri.encode(userId)
                + "&name=" + Uri.encode(contact.getName())
                + "&phone=" + Uri.encode(contact.getMobileNo())
                + "&relationship=" + Uri.encode(contact.getRelationship())
                + (editedContact != null ? "&contactId=" + Uri.encode(editedContact.getContactId()) : "");
        System.out.println(URL);
        // Asynchronous: the method returns before the server answers, and all handling is in the
        // callback.
        Ion.with(getActivity())
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // First step of the callback, so the loader closes whatever the outcome.
                        hideLoader();
                        if (result != null) {
                            System.out.println("Result: " + result.toString());
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // The server's "Error" status is matched regardless of case and
                                // its message is shown; the local database is left untouched.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), getActivity());
                                } else {
                                    // If the reply has no "contactId", this throws and the catch
                                    // shows the generic error before any database write.
                                    contact.setContactId(response.getString("contactId"));
                                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                                    dbHelper.createEmerencyContactsTable();
                                    // Edit mode updates the stored row; otherwise a new one is
                                    // inserted.
                                    if (editedContact != null) {
                                        dbHelper.updateEmergencyContactsData(contact);
                                    } else {
                                        dbHelper.insertEmergencyContactsData(contact);
                                    }

                                    // Null is not "true", so a missing preference follows the
                                    // sign-up branch.
                                    String loggedIn = Utils.getDefaults("UserLoggedIn", getActivity());
                                    if (loggedIn != null && loggedIn.equalsIgnoreCase("true")) {
                                        // Added from HomeActivity: back to the screen that opened it
                                        getFragmentManager().popBackStack();
                                    } else {
                                        // The next step is saved as LastScreen before the host
                                        // switches; in HomeActivity SECONDARY_USER opens the
                                        // secondary user list.
                                        Utils.setDefaults("LastScreen", "secondaryUser", getActivity());
                                        onButtonPressed(FragmentEnum.SECONDARY_USER);
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // getString fails on a fragment no longer attached, so the error
                                // dialog is shown only while isAdded() holds.
                                if (isAdded()) Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
                            }
                        } else if (isAdded()) {
                            // Reached when Ion reports a failed request with a null result.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return saveSuccessfull;
    }

    private void showLoader() {
        Utils.showLoader(getActivity(), "Saving emergency contact...");
    }

    private void hideLoader() {
        Utils.hideLoader();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from the back stack, and hides any keyboard
        // left open; getView is non-null here since onCreateView returned the layout.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }
}
