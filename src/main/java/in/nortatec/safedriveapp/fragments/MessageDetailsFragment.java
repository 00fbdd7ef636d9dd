/*
 * Shows one inbox message passed in through newInstance, with a relative age such as "3 days ago",
 * and lets the user accept or ignore offer messages. The message lives in the static messageModel
 * field, set in onCreate and read by onCreateView and onClick. A choice posts a JSON body with
 * messageId and response to saveMessageFeedback through Ion, and on success the offer buttons give
 * way to a coloured status line. The host must be HomeActivity: its drawer is disabled while this
 * screen shows, and on detach the fragment refetches messages and reopens the messages drawer.
 */
package in.nortatec.safedriveapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.models.MessageModel;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MessageDetailsFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so it is shared by every instance, and each onCreate with arguments overwrites it.
     */
    public static MessageModel messageModel;

    private TextView title, message, daysText, from, acceptOffer,ignoreOffer, acceptStatus;
    private ImageView backBtn, icon;
    private HomeActivity homeActivity;
    private LinearLayout offerLayout;
    /**
     * The last offer choice tapped, "accept" or "ignore"; sendFeedbackAsyncTask copies it when a
     * request starts.
     */
    private String responseText = "";

    public MessageDetailsFragment() {
        // Required empty public constructor
    }


    public static MessageDetailsFragment newInstance(MessageModel param1) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            messageModel = (MessageModel) getArguments().get(ARG_PARAM1);
        }
        // The cast throws ClassCastException if the host is not HomeActivity; later lifecycle
        // methods rely on this reference.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);
        title = (TextView) view.findViewById(R.id.title);
        message = (TextView) view.findViewById(R.id.message);
        daysText = (TextView) view.findViewById(R.id.date);
        backBtn = (ImageView) view.findViewById(R.id.backButton);
        from = (TextView) view.findViewById(R.id.from);
        icon = (ImageView) view.findViewById(R.id.imageView);
        offerLayout = (LinearLayout) view.findViewById(R.id.offer_layout);
        acceptOffer = (TextView) view.findViewById(R.id.accept_offer);
        ignoreOffer = (TextView) view.findViewById(R.id.ignore_offer);
        acceptStatus = (TextView) view.findViewById(R.id.accept_status);
        backBtn.setOnClickListener(this);
        acceptOffer.setOnClickListener(this);
        ignoreOffer.setOnClickListener(this);

        if (messageModel != null) {
            title.setText(messageModel.getTitle());
            message.setText(messageModel.getMessage().trim());
            // The sender is shown only when it is non-null, not the literal text "null" in any
            // case, and not blank. One specific sender name also swaps in a dedicated icon.
            if (messageModel.getFrom() != null && !messageModel.getFrom().equalsIgnoreCase("null") && messageModel.getFrom().trim().length() > 0) {
                from.setText(messageModel.getFrom());
                if (messageModel.getFrom().trim().equalsIgnoreCase("CEAT")) {
                    icon.setImageResource(R.drawable.ceat_icon);
                }
            }

            try {
                // The date must match this pattern. A parse failure or a null date is caught below
                // and leaves daysText as the layout set it.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date oldDate = formatter.parse(messageModel.getDate());
                Date currentDate = Calendar.getInstance().getTime();

                // Elapsed milliseconds, broken down by integer division into whole minutes, hours
                // and days.
                long diff = currentDate.getTime() - oldDate.getTime();

                long minutes = diff / (1000 * 60);
                long hours = minutes / 60;
                long days = hours / 24;
                long weeks = days / 7;
                // Months are taken as 30 days and years as 365 days. Units are tested from largest
                // to smallest, so the first non-zero one wins: 45 days gives weeks 6 and months 1,
                // and shows "1 month ago", while 10 days shows "1 week ago".
                long months = days / 30;
                long years = days / 365;
                if (years > 0) {
                    if (years == 1) {
                        daysText.setText(years + " year ago");
                    } else {
                        daysText.setText(years + " years ago");
                    }
                } else if (months > 0) {
                    if (months == 1) {
                        daysText.setText(months + " month ago");
                    } else {
                        daysText.setText(months + " months ago");
                    }
                } else if (weeks > 0) {
                    if (weeks == 1) {
                        daysText.setText(weeks + " week ago");
                    } else {
                        daysText.setText(weeks + " weeks ago");
                    }
                } else if (days > 0) {
                    if (days == 1) {
                        daysText.setText(days + " day ago");
                    } else {
                        daysText.setText(days + " days ago");
                    }
                } else {
                    if (hours > 0) {
                        if (hours == 1) {
                            daysText.setText(hours + " hour ago");
                        } else {
                            daysText.setText(hours + " hours ago");
                        }
                    } else {
                        if (minutes > 0) {
                            if (minutes == 1) {
                                daysText.setText(minutes + " minute ago");
                            } else {
                                daysText.setText(minutes + " minutes ago");
                            }
                        } else {
                            // Under one minute, or a date in the future where every count is zero
                            // or negative, leaves the text empty.
                            daysText.setText("");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Offer buttons show only for offer messages. When the message already carries a
            // recorded "accept" or "ignore", the buttons are hidden again and the coloured status
            // line is shown instead.
            if(messageModel.getMessageType().trim().equalsIgnoreCase("Offer")){
                offerLayout.setVisibility(View.VISIBLE);
                if(messageModel.getResponse()!=null && messageModel.getResponse().equalsIgnoreCase("accept")){
                    acceptStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                    acceptStatus.setText("You have accepted this offer");
                    acceptStatus.setVisibility(View.VISIBLE);
                    offerLayout.setVisibility(View.GONE);
                }
                else if(messageModel.getResponse()!=null && messageModel.getResponse().equalsIgnoreCase("ignore")) {
                    acceptStatus.setTextColor(getResources().getColor(R.color.colorRed));
                    acceptStatus.setText("You have ignored this offer");
                    acceptStatus.setVisibility(View.VISIBLE);
                    offerLayout.setVisibility(View.GONE);
                }
            }
        }
        // Turned off here and again in onResume, so the drawer stays disabled while details are
        // open.
        homeActivity.setDrawerEnabled(false);

        return view;
    }

    @Override
    public void onDetach() {
        // Refetches messages so the inbox reflects any response sent here, then reopens the
        // messages drawer view.
        homeActivity.fetchMessages();
        homeActivity.drawer.openDrawer(homeActivity.messagesView);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            // Popping the back stack returns to the previous screen.
            homeActivity.getSupportFragmentManager().popBackStack();
        }
        else if(v == acceptOffer){
            String respose = "accept";
            // Saved before the request so the callback can tell which status text to show.
            responseText = "accept";
            String messageId = messageModel.getId();
            // Without internet access nothing is sent and the buttons stay visible for another
            // try.
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                JsonObject json = new JsonObject();
                json.addProperty("messageId", messageId);
                json.addProperty("response", respose);
                sendFeedbackAsyncTask(json);
            }
        }
        else if(v == ignoreOffer){
            String respose = "ignore";
            responseText = "ignore";
            String messageId = messageModel.getId();
            if (NetworkUtil.hasInternetAccess(getActivity())) {
                JsonObject json = new JsonObject();
                json.addProperty("messageId", messageId);
                json.addProperty("response", respose);
                sendFeedbackAsyncTask(json);
            }
        }

    }

    /**
     * Posts the prepared JSON body with a loader shown. The success branch updates the offer views
     * only while the fragment is still added, and the returned flag is not set by the callback.
     */
    private boolean sendFeedbackAsyncTask(JsonObject json) {

        boolean sendFeedbackSuccessfull = false;
        Utils.showLoader(getActivity(), "");
        // A local copy freezes the choice at send time, so tapping the other button before the
        // reply cannot change which status this reply displays.
        final String responseText = this.responseText;
        String URL = UrlConstants.BASE_URL + "saveMessageFeedback";
        System.out.println(URL);
        Ion.with(getActivity())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        Utils.hideLoader();
                        // The loader is dismissed first; after detachment the callback stops,
                        // since getResources, getString and getActivity need an attached fragment.
                        if (!isAdded()) return;
                        if (result != null) {

                            System.out.println("Result: " + result.toString());

                            try {
                                JSONObject response = new JSONObject(result.toString());

                                // A case-insensitive "Error" status shows the server's message.
                                // Any other status counts as success, and a missing "status" key
                                // is only printed by the catch.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    String message = response.getString("message");
                                    Utils.showDialogOk("", message, getActivity());
                                } else {
                                    // Anything other than "accept" is shown as ignored.
                                    if(responseText.equalsIgnoreCase("accept")) {
                                        acceptStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                                        acceptStatus.setText("You have accepted this offer");
                                    }
                                    else{
                                        acceptStatus.setTextColor(getResources().getColor(R.color.colorRed));
                                        acceptStatus.setText("You have ignored this offer");
                                    }
                                    acceptStatus.setVisibility(View.VISIBLE);
                                    offerLayout.setVisibility(View.GONE);
                                    // The activity reference serves as the Toast context.
                                    Toast.makeText(homeActivity,"Thanks, your response has been submitted",Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception jsonException) {
                                jsonException.printStackTrace();
                            }
                        } else {
                            // A null result means the request or JSON parsing failed, and the
                            // generic API error text is shown.
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, getActivity());
                        }
                    }
                });
        return sendFeedbackSuccessfull;
    }

    @Override
    public void onResume() {
        // Repeats the drawer lock from onCreateView so it is off again each time the screen
        // returns to the foreground.
        homeActivity.setDrawerEnabled(false);
        super.onResume();
    }
}
