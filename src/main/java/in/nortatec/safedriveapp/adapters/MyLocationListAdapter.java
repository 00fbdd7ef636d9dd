/*
 * Feeds a list of MyLocationModel entries to a list view, each row showing a label and an address.
 * The context passed in must be a MyLocationsScreen, because the constructor casts it and every
 * row tap calls that screen's showLocation with the tapped item and its position. Rows are
 * recycled through a ViewHolder kept as the view's tag.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.MyLocationsScreen;
import in.nortatec.safedriveapp.models.MyLocationModel;

import java.util.ArrayList;
import java.util.List;

public class MyLocationListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this default with the caller's own list, so getCount and getItem
     * follow any later changes the caller makes to it.
     */
    private List<MyLocationModel> locations = new ArrayList<>();
    private LayoutInflater inflater;
    private MyLocationsScreen myLocationsScreen;

    public MyLocationListAdapter(Activity context, List<MyLocationModel> locations) {
        this.locations = locations;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Throws ClassCastException if the adapter is built from any other activity.
        myLocationsScreen = (MyLocationsScreen) context;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public MyLocationModel getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyLocationModel location = getItem(position);
        ViewHolder holder;
        // The two text views are looked up only when a row is first inflated; recycled rows get
        // them back from the tag set below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.my_location_list_item, parent, false);
            holder.mLabelTextView = (TextView) convertView.findViewById(R.id.location_label);
            holder.mAddressTextView = (TextView) convertView.findViewById(R.id.location_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mLabelTextView.setText(location.getLabel());
        holder.mAddressTextView.setText(location.getAddress());

        // Tapping a row shows that location (and its marker) on the map
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh listener is set on every bind, so a recycled row reports its current
                // location and position, not those it was first built for.
                myLocationsScreen.showLocation(location, position);
            }
        });
        return convertView;
    }

    /**
     * Caches a row's two text views so reused rows skip findViewById.
     */
    public class ViewHolder {
        TextView mLabelTextView, mAddressTextView;
    }
}
