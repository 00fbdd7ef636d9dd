/*
 * Shows each VehicleModel as a list row for a HomeActivity screen: name, make and model, a P or S
 * device tag with a matching background, a default-vehicle star, an image stored in DatabaseHelper
 * under the vehicle's IMEI, and an online dot fetched over HTTP. getView fills the row through a
 * ViewHolder cached in the view's tag. It sets the shared vehicle and holder fields before calling
 * fetchDeviceStatus, which reads both, so that order must hold. Tapping a row stores the vehicle
 * in HomeActivity.currentVehicle and opens the details fragment.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListAdapter extends BaseAdapter
{
	/**
	 * The constructor replaces this with the caller's own list, not a copy, so count and items
	 * follow any later change to that list.
	 */
	private List<VehicleModel> vehicles = new ArrayList<VehicleModel>();
	private Activity context;
	/**
	 * Scratch field rewritten by every getView call and read by fetchDeviceStatus right after.
	 */
	private ViewHolder holder;
	private LayoutInflater inflater;
	/**
	 * Holds the vehicle of the row bound most recently; fetchDeviceStatus builds its URL from it.
	 */
	private VehicleModel vehicle=null ;
	private HomeActivity homeActivity;

	public VehicleListAdapter(Activity context, List<VehicleModel> vehicles)
	{
		super();
		this.context = context;
		this.vehicles = vehicles;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter only works inside a HomeActivity; any other Activity makes this cast throw
		// ClassCastException.
		homeActivity = (HomeActivity) context;

	}

	@Override
	public int getCount()
	{
		return vehicles.size();
	}

	@Override
	public VehicleModel getItem(int position)
	{
		return vehicles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Views are inflated and looked up once, then reused with their cached holder when the
		// list recycles them.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.vehicle_list_item, null);

			holder.mNameTextView = ( TextView) convertView.findViewById(R.id.vehiclename);
			holder.mMakeTextView = ( TextView) convertView.findViewById(R.id.vehicleMake);
			holder.mVehicleImageView= ( ImageView) convertView.findViewById(R.id.vehicleImage);
			holder.mDeviceType= ( TextView) convertView.findViewById(R.id.device_type);
			holder.defaultIcon=(ImageView) convertView.findViewById(R.id.default_star);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.online_status);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		vehicle = getItem(position);
		
		if (vehicle.getVehicleName() != null)
		{
			holder.mNameTextView.setText(vehicle.getVehicleName().trim());
		}
		
		if (vehicle.getVehicleMake() != null && vehicle.getVehicleModel() != null)
		{
			
			// For example, make "Ford" and model "Focus" show as "Ford Focus".
			holder.mMakeTextView.setText(vehicle.getVehicleMake()+ " "+ vehicle.getVehicleModel()) ;
		}
		
		// Every type except "secondary" in any case, including null, is shown as primary.
		if (vehicle.getDeviceType()!= null && vehicle.getDeviceType().equalsIgnoreCase("secondary"))
		{
			
			holder.mDeviceType.setText("S") ;
			convertView.setBackgroundResource(R.drawable.orange_background_gradient);
		}
		else
		{
			holder.mDeviceType.setText("P") ;
			convertView.setBackgroundResource(R.drawable.green_all_round_gradient_reverted);
		}
		
		// With no user loaded, the star's visibility is not changed.
		if(homeActivity.user != null){
			if (homeActivity.user.getDefaultCarId() != null && homeActivity.user.getDefaultCarId().equalsIgnoreCase(vehicle.getIMEINumber())) {
				holder.defaultIcon.setVisibility(View.VISIBLE);
			}else{
				holder.defaultIcon.setVisibility(View.GONE);
			}
		}
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// The stored record is fetched by IMEI and dereferenced at once, so getVehicleData must
		// return an object for every listed IMEI.
		VehicleModel vehicleModel = dbHelper.getVehicleData(getItem(position).getIMEINumber());
		
		if(vehicleModel.getVehicleImage() != null)
		{
			byte[] imageBytes = vehicleModel.getVehicleImage();
			// decodeByteArray returns null for bytes it cannot decode, in which case the image
			// view is left as it was.
			Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			
			if(bm != null)
			{
				holder.mVehicleImageView.setImageBitmap(bm);
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the final position captured for this binding, so the click opens the item
				// at that position when tapped.
				HomeActivity.currentVehicle=getItem(position);
				homeActivity.showFragment(FragmentEnum.VEHICLES_DETAILS);
			}
		});

		// Sends one status request each time a row is bound, including on recycling.
		fetchDeviceStatus();
		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder
	{
		private RelativeLayout mainLayout;
		TextView mNameTextView;
		TextView mMakeTextView;
		TextView mDeviceType;
		ImageView mVehicleImageView;
		ImageView defaultIcon;
		ImageView statusIcon;

	}
	
	private void fetchDeviceStatus() {

		String URL = UrlConstants.BASE_URL+ "fetchDeviceStatus?IMEINumber=" + vehicle.getIMEINumber();
		System.out.println(URL);
		// the shared holder field changes as other rows are bound, so keep this row's holder
		final ViewHolder rowHolder = holder;
		Ion.with(context).load(URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// When the request fails, result is null and the exception is ignored,
						// leaving the status icon unchanged.
						if (result != null) {
							System.out.println("Result: " + result);
							setUpView(result, rowHolder);
						}
					}
				});
	}
	
	/**
	 * Converts the Gson object to org.json by a string round trip. A connectStatus of "Available"
	 * in any case shows the green dot; any other value shows the transparent drawable. If
	 * connectStatus or signalStrength is missing, getString throws, and the icon is left as it
	 * was.
	 */
	private void setUpView(JsonObject result, ViewHolder rowHolder) {
		JSONObject resultobj;
		try {
			resultobj = new JSONObject(result.toString());
			String connectionStatusStr = resultobj.getString("connectStatus");
			resultobj.getString("signalStrength");
			
			if(connectionStatusStr.equalsIgnoreCase("Available")){
				rowHolder.statusIcon.setImageResource(R.drawable.green_dot);
			}else{
				rowHolder.statusIcon.setImageResource(R.drawable.transparent);
			}
		} catch (JSONException e) {
		}
	}
}
