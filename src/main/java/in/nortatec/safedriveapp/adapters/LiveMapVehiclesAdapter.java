/*
 * Adapts a list of VehicleModel objects for a spinner, showing each vehicle's name in the selected
 * view and the drop-down rows alike. Both go through getCustomView, which inflates the given
 * layout only when no recycled row is supplied.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.models.VehicleModel;

import java.util.ArrayList;

/* Vehicle picker of the map screens: one row per vehicle, showing its name. */
public class LiveMapVehiclesAdapter extends ArrayAdapter<VehicleModel> {

    /**
     * The same list passed to the ArrayAdapter super constructor, indexed directly by position in
     * getCustomView.
     */
    private ArrayList<VehicleModel> vehicles;
    private LayoutInflater inflater;
    private int resource;

    public LiveMapVehiclesAdapter(Activity context, int resource, ArrayList<VehicleModel> vehicles, Resources res) {
        super(context, resource, vehicles);
        this.vehicles = vehicles;
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.spinner_text);
        VehicleModel vehicle = vehicles.get(position);
        // A null name shows as an empty string instead of failing, and trim drops surrounding
        // spaces, so "  Car  " shows as "Car".
        name.setText(vehicle.getVehicleName() != null ? vehicle.getVehicleName().trim() : "");
        return convertView;
    }
}
