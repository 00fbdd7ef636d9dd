package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.res.Resources;

import in.nortatec.safedriveapp.models.VehicleModel;

import java.util.ArrayList;

/* The same vehicle picker as the live map's, under the name TodaysTripRoutes uses. */
public class TodayTripsVehicleListAdapter extends LiveMapVehiclesAdapter {

    public TodayTripsVehicleListAdapter(Activity context, int resource, ArrayList<VehicleModel> vehicles, Resources res) {
        super(context, resource, vehicles, res);
    }
}
