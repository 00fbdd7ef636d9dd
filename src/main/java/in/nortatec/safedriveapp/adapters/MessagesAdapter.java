/*
 * Binds a list of messages to rows showing the title, the trimmed body, a relative age such as "3
 * days ago" and a sender icon, reusing rows through a ViewHolder kept in each view's tag. Tapping
 * a row closes the home screen's end-side drawer if it is open. It then hands the message to
 * MessageDetailsFragment through its static field and asks HomeActivity to show that fragment, so
 * the adapter works only inside a HomeActivity.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.fragments.MessageDetailsFragment;
import in.nortatec.safedriveapp.models.MessageModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {

    private List<MessageModel> messages = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity context;
    private HomeActivity homeActivity;

    public MessagesAdapter(Activity context, List<MessageModel> messages) {
        this.context = context;
        this.messages = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast throws ClassCastException unless the adapter is created from a HomeActivity,
        // whose drawer and showFragment the row clicks use.
        homeActivity = (HomeActivity) context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public MessageModel getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       final MessageModel message = getItem(position);
        ViewHolder holder;
        // A new row inflates the layout once and caches its child views in a holder; a recycled
        // row reuses the holder from its tag, so every field below must be set again for this
        // message.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.message_list_item, null);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
            holder.mMessageTextView = (TextView) convertView.findViewById(R.id.message);
            holder.mDays = (TextView) convertView.findViewById(R.id.date);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Concatenating with an empty string shows a null title as the text null instead of
        // throwing.
        holder.mTitleTextView.setText(""+message.getTitle());
        holder.mMessageTextView.setText(message.getMessage().trim());

        try {
            // The stored date must match this pattern; a parse failure is caught below and
            // printed, and the age text is not set.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = formatter.parse(message.getDate());
            Date current = Calendar.getInstance().getTime();

            // Each unit is truncated from the millisecond difference and the largest non-zero one
            // is shown, with months taken as 30 days and years as 365; for 45 days: weeks 6,
            // months 1, years 0, giving "1 month ago".
            long difference = current.getTime() - date.getTime();
            long minutes = difference / 60000;
            long hours = minutes / 60;
            long days = hours / 24;
            long weeks = days / 7;
            long months = days / 30;
            long years = days / 365;

            // When the age is under one minute, or the date lies in the future so every unit is
            // zero or negative, no branch matches and the age is blank.
            String dateString = "";
            if (years > 0) {
                if (years==1)
                dateString = years + " year ago";
                else
                    dateString = years + " years ago";
            } else if (months > 0) {
                if (months==1)
                dateString = months + " month ago";
                else
                dateString = months + " months ago";
            } else if (weeks > 0) {
                if (weeks==1)
                dateString = weeks + " week ago";
                else
                dateString = weeks + " weeks ago";
            } else if (days > 0) {
                if (days==1)
                dateString = days + " day ago";
                else
                dateString = days + " days ago";

            } else if (hours > 0) {
                if (hours==1)
                dateString = hours + " hour ago";
                else
                dateString = hours + " hours ago";
            } else if (minutes > 0) {
                if (minutes==1)
                dateString = minutes + " minute ago";
                else
                    dateString = minutes + " minutes ago";
            }
            holder.mDays.setText(dateString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Compares the sender after trimming and ignoring case; any other, empty or null sender
        // gets the app logo.
        if (message.getFrom() != null && message.getFrom().trim().length() >0 && message.getFrom().trim().equalsIgnoreCase("CEAT")) {
            holder.icon.setImageResource(R.drawable.ceat_icon);
        } else {
            holder.icon.setImageResource(R.drawable.logo);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end-side drawer is closed before switching, so it is not left open over the
                // details screen.
                if (homeActivity.drawer.isDrawerOpen(GravityCompat.END)) {
                    homeActivity.drawer.closeDrawer(GravityCompat.END);
                }
                // The static field must be assigned before showFragment, since this line is how
                // the tapped message reaches the details fragment.
                MessageDetailsFragment.messageModel=message;

                homeActivity.showFragment(FragmentEnum.MESSAGE_DETAILS);
            }
        });
        return convertView;

    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById lookups on recycled rows.
     */
    public class ViewHolder {
        TextView mTitleTextView;
        TextView mMessageTextView;
        TextView mDays;
        ImageView icon;
    }
}
