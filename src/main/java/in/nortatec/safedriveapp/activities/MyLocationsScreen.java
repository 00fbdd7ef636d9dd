/*
 * Shows the user's saved places as pins on a Google map and lets them add up to three more by
 * picking a point, naming it and saving it. onCreate binds the views and asks for the map;
 * onMapReady then centers the camera and calls loadMyLocations, which reads the local table, fills
 * the list and drops one marker per row. When the table is empty and the device is online, the
 * places are fetched from the server, written to the table and drawn by setLocationList. Camera
 * stops, long taps and center-marker taps set currentLocation and request its address, while
 * search submits look up coordinates for a typed address. A save goes to the server first, and
 * only on success is it inserted locally and the screen reloaded.
 */
package in.nortatec.safedriveapp.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.adapters.MyLocationListAdapter;
import in.nortatec.safedriveapp.apis.GetAdressFromLatLngApi;
import in.nortatec.safedriveapp.apis.GetLatLongApi;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.interfaces.GetAdressFromLatLngApiListener;
import in.nortatec.safedriveapp.interfaces.GetLatLongApiListener;
import in.nortatec.safedriveapp.listeners.OnSwipeTouchListener;
import in.nortatec.safedriveapp.models.MyLocationModel;
import in.nortatec.safedriveapp.utils.GPSTracker;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.views.RelativeLayoutThatDetectsSoftKeyboard;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map, search, geocoding, keyboard and click callbacks all arrive on this one instance, so the
 * fields below are the state they share.
 */
public class MyLocationsScreen extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback, LocationSource.OnLocationChangedListener, GoogleMap.OnMapLongClickListener, GetAdressFromLatLngApiListener, SearchView.OnQueryTextListener, GetLatLongApiListener, RelativeLayoutThatDetectsSoftKeyboard.Listener {

	/**
	 * Assigned in onMapReady and null until the map fragment's asynchronous callback arrives;
	 * methods that move the camera or add markers rely on that callback having run.
	 */
	private GoogleMap mMap;

	private SearchView locationSearch;

	ListView locationsListView;

	private LinearLayout markerLayout;

	private RelativeLayout labelLayout;

	private RelativeLayout errorLayout;

	private EditText labelEditText;

	private ImageView saveBtn;

	private TextView locationselectText;

	private TextView addressText;

	private ImageView editBtn;

	private RelativeLayout listLayout;

	private ImageView moveLayout;

	private DatabaseHelper dbHelper;

	private TextView noDataText;

	private RelativeLayout hiddenLayout;

	private ImageView backBtn;

	private ImageView helpBtn;

	/**
	 * Upper bound on saved locations; onClick compares it with currentSize before opening the add
	 * panel and before saving.
	 */
	private final int MAX_SIZE = 3;

	/**
	 * Rows behind the list view, replaced as a whole by loadMyLocations or setLocationList; both
	 * build markers in the same loop order, so position i here matches markers position i.
	 */
	ArrayList<MyLocationModel> myLocations = new ArrayList<>();

	private FrameLayout mapLayout;

	boolean mMapIsTouched = false;

	/**
	 * The point the next save will store; overwritten by camera stops, long taps, center-marker
	 * taps and search results, and it stays 0,0 until one of those happens.
	 */
	private LatLng currentLocation = new LatLng(0.0,0.0);

	/**
	 * Last address returned by the reverse lookup; set only in successfullyGetAddress and read
	 * when a save builds its model.
	 */
	private String currentAddress;

	/**
	 * Number of saved locations as of the last load, refreshed in loadMyLocations and
	 * setLocationList; it gates adding against MAX_SIZE.
	 */
	private int currentSize = 0;

	/**
	 * A single Toast instance is reused so repeated taps on the add button do not queue several
	 * copies of the same message.
	 */
	private Toast maxLimitToast;

	/**
	 * Camera target used before any device location is known.
	 */
	private LatLng indiaCenter = new LatLng(23.553123221205027, 79.52815644999998);

	/**
	 * Markers in the same order as myLocations, so showLocation can open a pin's info window using
	 * a list position.
	 */
	private ArrayList<Marker> markers;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the map callback because loadMyLocations, reached from onMapReady, reads
		// through it.
		dbHelper = new DatabaseHelper(this);

		setContentView(R.layout.activity_my_location_screen);

		((RelativeLayoutThatDetectsSoftKeyboard) findViewById(R.id.my_locations_root)).setListener(this);

		locationSearch = (SearchView) findViewById(R.id.location_search);

		markerLayout = (LinearLayout) findViewById(R.id.locationMarker);

		locationsListView = (ListView) findViewById(R.id.locations_list);

		labelLayout = (RelativeLayout) findViewById(R.id.label_layout);

		errorLayout = (RelativeLayout) findViewById(R.id.error_layout);

		labelEditText = (EditText) findViewById(R.id.label_name);

		saveBtn = (ImageView) findViewById(R.id.save_btn);

		editBtn = (ImageView) findViewById(R.id.add_btn);

		listLayout = (RelativeLayout) findViewById(R.id.list_layout);

		mapLayout = (FrameLayout) findViewById(R.id.map_layout);

		moveLayout = (ImageView) findViewById(R.id.move_layout);

		backBtn = (ImageView) findViewById(R.id.backButton);

		locationselectText = (TextView) findViewById(R.id.locationMarkertext);

		addressText = (TextView) findViewById(R.id.addressText);

		hiddenLayout = (RelativeLayout) findViewById(R.id.hidden_content);

		noDataText = (TextView) findViewById(R.id.no_data);

		helpBtn = (ImageView) findViewById(R.id.help_button);

		// Built once; see maxLimitToast for why it is reused.
		maxLimitToast = Toast.makeText(this, "Maximum limit reached! Please delete a location to add a new one!", Toast.LENGTH_LONG);

		markerLayout.setOnClickListener(this);

		saveBtn.setOnClickListener(this);

		editBtn.setOnClickListener(this);

		moveLayout.setOnClickListener(this);

		backBtn.setOnClickListener(this);

		helpBtn.setOnClickListener(this);

		setupSearchView();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, and all marker drawing waits for that
		// callback.
		mapFragment.getMapAsync(this);

		// Starts with the label panel and the error banner hidden and the label field empty.
		resetViews();
		
		// Keeps the keyboard closed on entry even though the non-iconified search field can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Swipes on the list panel slide it vertically; the arrow's rotation records the state,
		// 180 for pushed out by its full height and 0 for collapsed to a strip, and the arrow's
		// click handler reads it.
		listLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
                // A positive translationY moves the panel down, so translating by its whole layout
                // height pushes it below its own position.
                int height = listLayout.getLayoutParams().height;
                listLayout.animate().translationY(height);
                moveLayout.setRotation(180);
            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeBottom() {
            	// Posting defers the measurement until after layout, so getHeight returns the
            	// drawn size rather than zero.
            	listLayout.post(new Runnable() {
					public void run() {
						int height = listLayout.getHeight();
						// 40 dp converted to pixels; at density 2.0 that is 80 px, so a 600 px
						// panel is moved down 520 px and an 80 px strip stays on screen.
						int visibleHgt = (int) (40 * getResources().getDisplayMetrics().density);
						listLayout.animate().translationY(height - visibleHgt);
					}
				});	
				moveLayout.setRotation(0);
            }
        });
		
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {

		this.mMap = googleMap;
		// A long press picks a point to save; see onMapLongClick.
		mMap.setOnMapLongClickListener(this);

		// Starts over the fixed center at zoom 4 so the map is not left at 0,0 while the device
		// location is read.
		CameraUpdate center = CameraUpdateFactory.newLatLng(indiaCenter);
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(4);
		mMap.moveCamera(center);
		mMap.animateCamera(zoom);

		//Enable getting current location from user
		try{
			// Throws SecurityException when location permission is missing; catching it lets the
			// map load without the my-location layer.
			mMap.setMyLocationEnabled(true);
		}
		catch (SecurityException e){
			e.printStackTrace();
		}

		//Get current location of user if available and show user location at the center of the map
		GPSTracker gpsTracker = new GPSTracker(this);
		// One-shot read that may return null when no fix exists, in which case the camera stays on
		// the country view.
		Location userLocation = gpsTracker.getLocation();
		gpsTracker.stopUsingGPS();  // read once: no location request left behind

		if(userLocation != null){
			LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
			center = CameraUpdateFactory.newLatLng(userLatLng);
			zoom = CameraUpdateFactory.zoomTo(16);
			mMap.moveCamera(center);
			mMap.animateCamera(zoom);
		}

		// Runs after the move to the user's location, so when saved places exist their bounds
		// replace that camera position.
		loadMyLocations();

		//Set custom marker view on tapping on the marker
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(final Marker marker) {

				// A fresh view is inflated on each call and filled with the title and snippet
				// given to the marker when it was added.
				View v = MyLocationsScreen.this.getLayoutInflater()
						.inflate(R.layout.marker_layout, null);

				TextView tvTitle = ((TextView) v.findViewById(R.id.title));
				TextView tvAddress = ((TextView) v.findViewById(R.id.address));
				ImageView close = (ImageView) v.findViewById(R.id.close);

				tvTitle.setText(marker.getTitle());
				tvAddress.setText(marker.getSnippet());

				close.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						marker.hideInfoWindow();
						
					}
					
				});

				return v;
			}

			@Override
			public View getInfoContents(Marker marker) {

				return null;
			}
		});

		// Every camera stop, including the moves this class starts itself, makes the screen center
		// the save target and requests its address, so the saved point is whatever lies under the
		// center marker.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				CameraPosition camera = mMap.getCameraPosition();
				LatLng point = camera.target;
				currentLocation = point;
				getAddress(point);
			}
		});
	}


        /**
     *	Load the saved locations from local database and mark them in the google maps view
     *	*/
    public void loadMyLocations() {
        try{

            // Clearing removes the old pins so a reload after a save does not draw them twice; the
            // null check covers a call made before onMapReady.
            if(mMap != null)
                mMap.clear();

            // The table is created before each read or write in this class, so every access can
            // assume it exists.
            dbHelper.createMyPlacesTable();

            myLocations = dbHelper.geMyLocationData();
            locationsListView.setAdapter(new MyLocationListAdapter(MyLocationsScreen.this,myLocations));

            // The one-second delay lets the panel finish layout so getHeight is non-zero, then
            // collapses it to its 40 dp strip and sets the arrow to the collapsed state.
            listLayout.postDelayed(new Runnable() {
                public void run() {
                    int height = listLayout.getHeight();
                    int visibleHgt = (int) (40 * getResources().getDisplayMetrics().density);
                    listLayout.animate().translationY(height - visibleHgt);
                    moveLayout.setRotation(0);
                }
            }, 1000);

            currentSize = myLocations.size();
            if (currentSize>0) {
                noDataText.setVisibility(View.GONE);

                markers = new ArrayList<>();

                for (int i = 0; i < myLocations.size(); i++) {

                    MyLocationModel location = myLocations.get(i);

                    // Coordinates are stored as strings and parsed here; a non-numeric value
                    // throws, the outer catch prints it, and the rows after it get no marker.
                    LatLng currentLocation = new LatLng(new Double(location.getLattitude()), new Double(location.getLongitude()));

                    String locationLabel = location.getLabel();
                    String locationAddress = location.getAddress();
                    CameraUpdate center = CameraUpdateFactory.newLatLng(currentLocation);
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);

                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_map_pin);

                    // The icon is chosen by substring in the order office, home, school, matching
                    // only the capitalised and all-lowercase spellings; "Home Office" gets the
                    // office pin and "HOME" gets the default pin.
                    if (locationLabel.contains("Office") || locationLabel.contains("office")){
                        bitmapDescriptor = BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_pin_office);
                    }
                    else if(locationLabel.contains("Home") ||  locationLabel.contains("home"))  {
                        bitmapDescriptor = BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_pin_home);
                    }
                    else if(locationLabel.contains("School")||  locationLabel.contains("school"))   {
                        bitmapDescriptor = BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_pin_school);
                    }

                    Marker marker = mMap.addMarker(new MarkerOptions().position(currentLocation).title(locationLabel)
                            .snippet(locationAddress).icon(bitmapDescriptor));

                    markers.add(marker);
                }

                // The builder needs at least one point, which holds because this branch runs only
                // when currentSize is above zero.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                int padding = 80; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.moveCamera(cu);
                mMap.animateCamera(cu);


            }else {
                // An empty local table shows the no-data text and, when online, pulls the list
                // from the server; setLocationList writes those rows to the table, so the next
                // load reads them locally.
                noDataText.setVisibility(View.VISIBLE);
                if(NetworkUtil.hasInternetAccess(MyLocationsScreen.this))
                    fetchMyLocationsAsyncTask();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


	@Override
	public void onLocationChanged(Location loc) {
		// Recenters on the reported location at street zoom 16.
		LatLng userLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		CameraUpdate center = CameraUpdateFactory.newLatLng(userLatLng);
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
		mMap.moveCamera(center);
		mMap.animateCamera(zoom);	
	}

	@Override
	public void onMapLongClick(LatLng point) {
		//get address of the location selected by long tap and show it in the screen
		currentLocation = point;
		// The tapped point becomes the save target; its address arrives later through
		// successfullyGetAddress.
		getAddress(point);
	}


	/**
	 *	Get the address of the location by making a call to GetAddressFromLatLngApi class
	 *
	 *	@param		latLng		LatLong of the location for which address needs to be retrieved
	 *	*/
	private void getAddress(LatLng latLng) {
		// A new API object is made for each request, and the coordinates are passed as decimal
		// strings, for example 12.97 and 77.59 become "12.97" and "77.59".
		GetAdressFromLatLngApi addressApi = new GetAdressFromLatLngApi(this);
		String[] coords = new String[2];
		coords[0] = new Double(latLng.latitude).toString();
		coords[1] = new Double(latLng.longitude).toString();
		// When offline no request is made, and the address on screen stays whatever was shown
		// last.
		if(NetworkUtil.hasInternetAccess(this))
			addressApi.execute(coords);
	}

	@Override
	public void successfullyGetAddress(String address) {
		// Besides showing the address, setting the label to "SELECTED LOCATION" is the flag the
		// save handler checks, so a save can go through only after an address has come back.
		currentAddress = address;
		locationselectText.setVisibility(View.VISIBLE);
		locationselectText.setText("SELECTED LOCATION");
		addressText.setText(address);
	}


	private void setupSearchView() {
		// Not iconified, so the search field is shown expanded rather than as an icon.
		locationSearch.setIconifiedByDefault(false);
		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);

		if (searchManager != null) {
			// Prefers a global-search provider whose suggest authority starts with "locations",
			// the last such entry winning; otherwise it keeps this activity's own searchable info.
			List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();
			if (searchables == null) searchables = new ArrayList<>();

			// Try to use the "locations" global search provider
			SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
			for (SearchableInfo inf : searchables) {
				if (inf.getSuggestAuthority() != null
						&& inf.getSuggestAuthority().startsWith("locations")) {
					info = inf;
				}
			}
			locationSearch.setSearchableInfo(info);
			locationSearch.setQueryHint("Search Location");
		}

		// Set outside the SearchManager check, so submits reach onQueryTextSubmit even when no
		// search service is available.
		locationSearch.setOnQueryTextListener(this);
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling.
		return false;
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		// Focus is dropped first so the keyboard can be hidden when the result arrives.
		locationSearch.clearFocus();
		getLocation(query);
		// Returning true marks the submit as handled, so the SearchView does not start its own
		// search.
		return true;
	}

	/** Look up the coordinates of an address */
	private void getLocation(String address) {
		GetLatLongApi latlongApi = new GetLatLongApi(this);
		// Offline, the query is dropped and no result callback follows.
		if(NetworkUtil.hasInternetAccess(this))
			latlongApi.execute(address);
	}

	@Override
	public void successfullyGetLatLong(String lat, String lng) {
		// Both values arrive as strings; parsing throws on text that is not a number.
		double latitude = new Double(lat);
		double longtitude = new Double(lng);

		// The lookup signals "not found" with both values at zero, so that case shows a dialog
		// instead of moving the camera.
		if(latitude == 0 && longtitude == 0)
		{
			Utils.showDialogOk("Address not found", "The searched address is not found", this);
		}
		else
		{
			// Move the camera to the found place
			LatLng pos = new LatLng(latitude, longtitude);

			// The camera move below also fires the camera-change listener, which sets
			// currentLocation to the new center and fetches its address.
			currentLocation = pos;

			CameraUpdate center = CameraUpdateFactory.newLatLng(currentLocation);
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);
			mMap.moveCamera(center);
			mMap.animateCamera(zoom);

            // Hide the soft keyboard (the search view has just dropped the focus: no view may hold it)
            Utils.hideKeyboard(this);

            currentLocation = pos;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the center marker selects whatever lies under it, the same as a camera stop.
        if (v == markerLayout) {
            CameraPosition camera = mMap.getCameraPosition();
            LatLng point = camera.target;
            currentLocation = point;
            getAddress(point);
        }

        else if (v == saveBtn) {
            //get address from current location and save it as my location
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can return null when no view holds focus; the catch keeps the
                // save going in that case.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The save is gated in order on capacity, a unique label, a non-empty label, a fetched
            // address, network access and an address longer than two characters after trimming;
            // each failure shows its own message except offline, which shows none.
            if (currentSize < MAX_SIZE) {

                String locationLabel = labelEditText.getText().toString();

                // The label doubles as the row id, so the lookup below must find no row with it
                // before saving.
                dbHelper.createMyPlacesTable();

                //Save as my location only if a location with same name is not added
                if (dbHelper.getLocationData(locationLabel) == null) {

                    //A name should be specified to save as my location
                    if (locationLabel.length() > 0) {
                        // Recentering on the save target also fires the camera-change listener,
                        // which requests the address again.
                        CameraUpdate center = CameraUpdateFactory.newLatLng(currentLocation);
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);
                        mMap.moveCamera(center);
                        mMap.animateCamera(zoom);

                        //Save the location after getting all parameters
                        if (locationselectText.getText().toString().equalsIgnoreCase("SELECTED LOCATION")) {

                            MyLocationModel locationModel = new MyLocationModel();
                            locationModel.setId(locationLabel);
                            locationModel.setLabel(locationLabel);
                            locationModel.setAddress(currentAddress);
                            // Coordinates become strings by concatenation, for example 12.9716
                            // becomes "12.9716".
                            locationModel.setLattitude("" + currentLocation.latitude);
                            locationModel.setLongitude("" + currentLocation.longitude);

                            if (NetworkUtil.hasInternetAccess(MyLocationsScreen.this)) {
                                if (locationModel.getAddress().trim().length() > 2) {
                                    // Only the network request starts here; the local insert waits
                                    // for the server's reply.
                                    addLocationAsyncTask(locationModel);
                                } else {
                                    Toast.makeText(this, "Sorry, address for your location could not be obtained", Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            Toast.makeText(this, "Please select your location", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Please enter a label", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Utils.showDialogOk("Duplicate Name", "Location name already exists", this);
                }

            } else {
                // At capacity only the error banner is shown; the panel cleanup below still runs.
                errorLayout.setVisibility(View.VISIBLE);
            }

            // Runs after every save attempt, whatever its outcome: leaves add mode, resets the
            // prompt to "SELECT LOCATION" so a new address must be fetched before the next save,
            // and brings back the list and add button; the label text is cleared only by
            // resetViews after a successful save.
            locationSearch.setVisibility(View.GONE);
            markerLayout.setVisibility(View.GONE);
            labelLayout.setVisibility(View.GONE);
            locationselectText.setText("SELECT LOCATION");
            addressText.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.VISIBLE);

        }
        // A plain if rather than else-if, but saveBtn and editBtn are different views, so at most
        // one of these branches runs per click.
        if (v == editBtn) {
            if (currentSize < MAX_SIZE) {
                // The search bar's visibility decides the toggle: GONE enters add mode, showing
                // search, center marker, label field and address while hiding the list and add
                // button; otherwise those add-mode views are hidden again.
                if (locationSearch.getVisibility() == View.GONE) {
                    locationSearch.setVisibility(View.VISIBLE);
                    markerLayout.setVisibility(View.VISIBLE);
                    labelLayout.setVisibility(View.VISIBLE);
                    addressText.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                    editBtn.setVisibility(View.GONE);


                } else {
                    locationSearch.setVisibility(View.GONE);
                    markerLayout.setVisibility(View.GONE);
                    labelLayout.setVisibility(View.GONE);
                    locationselectText.setText("SELECT LOCATION");
                    addressText.setVisibility(View.GONE);
                }
            } else {
                // When getView is null the toast's visibility cannot be checked, so it is shown;
                // otherwise it is shown only if not already on screen.
                if (maxLimitToast.getView() == null || !maxLimitToast.getView().isShown()) {
                    maxLimitToast.show();
                }
            }
        } else if (v == moveLayout) {
            // Rotation 0 means the panel sits collapsed to its strip, so the tap pushes it down by
            // its full layout height; any other rotation brings it back to the strip.
            if (moveLayout.getRotation() == 0) {
                int height = listLayout.getLayoutParams().height;
                listLayout.animate().translationY(height);
                listLayout.animate().translationY(height);
                moveLayout.setRotation(180);

            } else {
                listLayout.post(new Runnable() {
                    public void run() {
                        int height = listLayout.getHeight();
                        int visibleHgt = (int) (40 * getResources().getDisplayMetrics().density);
                        listLayout.animate().translationY(height - visibleHgt);
                    }
                });
                moveLayout.setRotation(0);
            }
        } else if (v == backBtn) {
            finish();
        }else if(v == helpBtn){
            showInfo();
        }

    }

    /**
     * Sends the selected location to the server to be saved, and stores it locally on success
     *
     * @param locationModel     Object of my location model to be saved
     *
     * *@return   false; the request completes asynchronously
     * **/
    private boolean addLocationAsyncTask(MyLocationModel locationModel) {

        // The request is asynchronous, so this returns before the server replies; the outcome is
        // handled in the callback.
        boolean addLocationSuccessfull = false;

        // The user id is the value stored under "Email" through Utils.getDefaults.
        String userId = Utils.getDefaults("Email", this);

        // User id, label and address are URI-encoded; latitude and longitude are plain decimal
        // strings.
        String URL = UrlConstants.BASE_URL + "saveUserLocations?userId=" + Uri.encode(userId) + "&lat=" + locationModel.getLattitude() + "&lng=" + locationModel.getLongitude() + "&label=" + Uri.encode(locationModel.getLabel()) + "&address=" + Uri.encode(locationModel.getAddress());

        System.out.println(URL);

        // Any spaces left in the unencoded parts of the URL are percent-encoded.
        URL = URL.replaceAll(" ", "%20");

        // The loader stays up until the callback hides it, which happens on both success and
        // failure.
        Utils.showLoader(this, "Saving Location...");
        System.out.println(URL);
        Ion.with(this).load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        Utils.hideLoader();
                        // A null result means the request or its JSON parsing failed, and the
                        // generic API error message is shown.
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // An "Error" status in any letter case shows the server's message;
                                // any other status counts as success, and a reply without "status"
                                // throws into the catch, so nothing is stored locally.
                                if (response.getString("status").equalsIgnoreCase("Error")) {
                                    Utils.showDialogOk("Error", response.getString("message"), MyLocationsScreen.this);
                                } else {
                                    dbHelper.createMyPlacesTable();
                                    // The local table gains a row only after the server has
                                    // accepted it.
                                    dbHelper.insertMyLocationData(locationModel);

                                    Toast.makeText(MyLocationsScreen.this, "Location is saved successfully", Toast.LENGTH_LONG).show();

                                    // resetViews clears the label and hides the panel;
                                    // loadMyLocations then redraws markers and list with the new
                                    // row and updates currentSize.
                                    resetViews();

                                    loadMyLocations();

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            String message = MyLocationsScreen.this.getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message, MyLocationsScreen.this);
                        }

                    }
                });


        return addLocationSuccessfull;
    }

    /**
     * Returns the add panel to its closed state: empty label, label and error panels hidden, and
     * the keyboard closed if some view has focus.
     */
    private void resetViews() {
        labelEditText.setText("");
        labelLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showLocation(MyLocationModel locationModel, int index) {

        // Stored string coordinates are parsed, then the camera centers on them at zoom 15.
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(locationModel.getLattitude()),Double.parseDouble(locationModel.getLongitude())));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
        mMap.moveCamera(center);
        mMap.animateCamera(zoom);

        // index must be a valid position in markers, whose order follows myLocations.
        markers.get(index).showInfoWindow();

        hideLocationList();

    }

    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        // Hiding the list keeps it from covering the input while typing; the save and back paths
        // set it visible again.
        if (isShowing) {
            listLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // In add mode, back leaves add mode and restores the list and add button instead of
        // closing the screen.
        if (labelLayout.getVisibility() == View.VISIBLE) {
            labelLayout.setVisibility(View.GONE);
            markerLayout.setVisibility(View.GONE);
            locationSearch.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }


    /**
     * Fetches the user's saved locations from the server
     *
     * *@return   false; the request completes asynchronously
     * */
    private boolean fetchMyLocationsAsyncTask() {

        // The request is asynchronous, so this returns before any reply; results are handled in
        // the callback.
        final boolean fetchLocationsSuccessfull = false;

        String userId = Utils.getDefaults("Email", this);

        // Only the user id is sent, URI-encoded.
        String URL = UrlConstants.BASE_URL + "fetchUserLocations?userId=" + Uri.encode(userId);

        System.out.println(URL);

        Ion.with(this).load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed request is ignored, so the screen keeps showing the no-data
                        // text.
                        if (result != null) {
                            System.out.println("Result: " + result);
                            setLocationList(result);
                        }

                    }
                });


        return fetchLocationsSuccessfull;
    }

    private void setLocationList(JsonObject result) {

        // Rows are collected here and written to the local table one by one; when parsing fails
        // partway, rows already read are kept and the rest are dropped.
        ArrayList<MyLocationModel> locationArray = new ArrayList<>();
        try {
            JSONObject resultObject = new JSONObject(result.toString());

            // A reply without a "locations" array throws, leaving the list empty, which falls
            // through to showUserLocation.
            JSONArray locations = resultObject.getJSONArray("locations");

            dbHelper.createMyPlacesTable();

            for (int i = 0; i < locations.length(); i++) {

                JSONObject locationJson = locations.getJSONObject(i);

                MyLocationModel location = new MyLocationModel();
                location.setLattitude(locationJson.getString("lat"));
                location.setLongitude(locationJson.getString("lng"));
                // As in a local save, the label doubles as the id.
                location.setId(locationJson.getString("label"));
                location.setLabel(locationJson.getString("label"));
                location.setAddress(locationJson.getString("address"));

                dbHelper.insertMyLocationData(location);

                locationArray.add(location);

            }

        }
        catch(Exception e){
            e.printStackTrace();
        }

        // No map clear is needed here: this runs only after loadMyLocations has cleared the map
        // and found the table empty.
        myLocations = locationArray;

        locationsListView.setAdapter(new MyLocationListAdapter(MyLocationsScreen.this,myLocations));

	    // Posted so the panel is measured before it collapses to its 40 dp strip.
	    listLayout.post(new Runnable() {
            public void run() {
                int height = listLayout.getHeight();
                int visibleHgt = (int) (40 * getResources().getDisplayMetrics().density);
                listLayout.animate().translationY(height - visibleHgt);
            }
        });

        currentSize = myLocations.size();
        if (currentSize>0) {
            noDataText.setVisibility(View.GONE);


            markers = new ArrayList<>();

            for (int i = 0; i < myLocations.size(); i++) {

                MyLocationModel location = myLocations.get(i);

                LatLng currentLocation = new LatLng(new Double(location.getLattitude()), new Double(location.getLongitude()));

                String locationLabel = location.getLabel();
                String locationAddress = location.getAddress();
                CameraUpdate center = CameraUpdateFactory.newLatLng(currentLocation);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);

                // Server rows all get the default pin, without the label-based icons
                // loadMyLocations picks.
                Marker marker = mMap.addMarker(new MarkerOptions().title(locationLabel)
                        .snippet(locationAddress).position(currentLocation).icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_map_pin)));

                markers.add(marker);
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // 80 dp scaled by density, for example 160 px at density 2.0.
            int padding = (int)(80*getResources().getDisplayMetrics().density); // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.moveCamera(cu);
            mMap.animateCamera(cu);


        } else {
            // An empty server list centers the camera on the device location instead.
            showUserLocation();
        }

    }

    /**
     * Same one-shot read as in onMapReady; when no fix exists the camera is left where it is.
     */
    private void showUserLocation(){
        //Get current location of user if available and show user location at the center of the map
        GPSTracker gpsTracker = new GPSTracker(MyLocationsScreen.this);
        Location userLocation = gpsTracker.getLocation();
        gpsTracker.stopUsingGPS();

        if (userLocation != null) {
            LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            CameraUpdate center = CameraUpdateFactory.newLatLng(userLatLng);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
        }
    }


    private void showInfo(){
        // The positive button's handler does nothing; the dialog closes on the press.
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage("You can add locations of your interest as your locations. You will be alerted when the your vehicle approaches or leaves that location.")
                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dlg.show();
    }

    public void hideLocationList() {
        // Collapses the panel to its 40 dp strip, the same as a downward swipe, rather than moving
        // it fully off.
        listLayout.post(new Runnable() {
            public void run() {
                int height = listLayout.getHeight();
                int visibleHgt = (int) (40 * getResources().getDisplayMetrics().density);
                listLayout.animate().translationY(height - visibleHgt);
            }
        });
        moveLayout.setRotation(0);
    }


}
