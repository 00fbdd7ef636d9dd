/*
 * Fetches the user's notification messages from the server and lists them. onCreateView hides the
 * action bar, binds the views and, when NetworkUtil reports access, starts one request whose URL
 * carries the stored user id and lastMessageId. While the request runs, a status line reads
 * "Updating..." if a cached body longer than 10 characters exists for that URL, and "Loading..."
 * otherwise. The callback parses the "message" array into MessageModel objects and sets a new
 * MessagesAdapter; the back button pops the fragment back stack.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.adapters.MessagesAdapter;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.MessageModel;
import in.nortatec.safedriveapp.utils.CacheHelper;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessagesFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private ListView messagesListView;
    private OnFragmentInteractionListener mListener;
    ArrayList<MessageModel> messages = new ArrayList<MessageModel>();
    private HomeActivity homeActivity;
    private ImageView backBtn;
    /**
     * Sent as the messageId query value; nothing in this class changes it, so each request sends
     * "0".
     */
    private String lastMessageId = "0";
    private TextView updatingTextView;




    public MyMessagesFragment() {
        // Required empty public constructor
    }

    public static MyMessagesFragment newInstance(String param1, String param2) {
        MyMessagesFragment fragment = new MyMessagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires HomeActivity as host; this reference serves as the Context for the
        // network check, the cache, Ion and the adapter.
        homeActivity = (HomeActivity) getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The action bar is hidden each time the view is created; nothing in this class shows it
        // again.
        homeActivity.getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_my_messages, container, false);
        messagesListView = (ListView) view.findViewById(R.id.messagelist);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        updatingTextView = (TextView) view.findViewById(R.id.updating_text);

        backBtn.setOnClickListener(this);
        setData();

        return view;
    }

    private void setData() {

        // Without access no request is made, so the status line keeps the state given by the
        // layout.
        if (NetworkUtil.hasInternetAccess(homeActivity)) {
            fetchMessagesAsyncTask();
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
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null because onResume follows onCreateView; this closes any keyboard
        // left open by the previous screen.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            homeActivity.getSupportFragmentManager().popBackStack();
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }


    /**
     * The request finishes later in the callback, so the returned flag is always its initial false
     * and says nothing about success.
     */
    private boolean fetchMessagesAsyncTask() {
        boolean fetchMessageSuccessfull = false;
        String userId = Utils.getDefaults("Email", homeActivity);

        String URL = UrlConstants.BASE_URL + "getNotification?userId=" + Uri.encode(userId) + "&messageId=" + lastMessageId;

        // The URL is the cache key. A cached body longer than 10 characters means earlier data
        // exists, so the text reads "Updating..."; a 2-character body or no entry at all gives
        // "Loading...".
        if (CacheHelper.retrieve(URL, homeActivity) != null) {
            if (CacheHelper.retrieve(URL, homeActivity).length() > 10) {
                updatingTextView.setText("Updating...");
            } else {
                updatingTextView.setText("Loading...");
            }
        } else {
            updatingTextView.setText("Loading...");
        }
        updatingTextView.setVisibility(View.VISIBLE);


        System.out.println(URL);

        Ion.with(homeActivity)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The status line is hidden before the isAdded check, so it is cleared
                        // even if the fragment has left; the early return then keeps getString,
                        // which needs attachment, from running.
                        updatingTextView.setVisibility(View.GONE);
                        if (!isAdded()) return;
                        if (result != null) {
                            System.out.println("Result: " + result);
                            setMessageList(result);
                        } else {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return fetchMessageSuccessfull;
    }


    /**
     * Each item must have all seven string keys, and getString throws on any missing one. The
     * catch shows the error dialog, but the adapter is still set with the items parsed before the
     * failure. For example, if item 3 lacks "response", items 1 and 2 are shown. The local array
     * named messages hides the field of the same name.
     */
    private void setMessageList(JsonObject result) {
        ArrayList<MessageModel> messageArray = new ArrayList<MessageModel>();
        try {

            JSONObject jObject = new JSONObject(result.toString());
            JSONArray messages = jObject.getJSONArray("message");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject messageJson = messages.getJSONObject(i);
                MessageModel message = new MessageModel();
                message.setId(messageJson.getString("id"));
                message.setTitle(messageJson.getString("title"));
                message.setMessage(messageJson.getString("message"));
                message.setDate(messageJson.getString("date"));
                message.setMessageType(messageJson.getString("message_type"));
                message.setFrom(messageJson.getString("from"));
                message.setResponse(messageJson.getString("response"));
                messageArray.add(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showDialogOk("", getString(R.string.api_error_msg), getActivity());
        }


        // Each call installs a new adapter that replaces any earlier list contents.
        MessagesAdapter messageAdapter = new MessagesAdapter(homeActivity, messageArray);
        messagesListView.setAdapter(messageAdapter);
    }
}
