/*
 * Robolectric tests for the live map, trips, trip details, today's routes and saved locations
 * screens, each activity built directly from an Intent against the server inherited from
 * ServerTest. owner signs a user up, adds trackers on the server and copies the fetched vehicles
 * into the local database the way the dashboard stores them, before any screen opens. Map state is
 * read by reflection: the activity's mMap field, and that map's markers and polylines lists. Other
 * helpers run the looper's clock a second at a time, take started intents, build list rows through
 * the adapter and pick dates in a DatePickerDialog. The tests check texts, markers, routes, toasts
 * and dialogs, including late answers and network failure.
 */
package in.nortatec.safedriveapp.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.ServerTest;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.MyTripsFragment;
import in.nortatec.safedriveapp.models.LiveMapModel;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.models.VehicleModel;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/* J15 live map, J16 trips, J17 today's routes, J18 my locations: each screen opened by Intent as the dashboard opens it. */
public class MapScreensTest extends ServerTest {

    private static final String EMAIL = "meera@example.com", PHONE = "9876543210";
    /**
     * IMEIs of three trackers; SILENT is the one used for the no-data case.
     */
    private static final String BLR = "866104020000011", MUMBAI = "866104020000029", SILENT = "866104020000037";
    private static final String MG_ROAD = "MG Road, Bengaluru, Karnataka 560001, India";

    /* A signed-in owner of these trackers, with the vehicle rows the dashboard stores from fetchVehicles. */
    private void owner(String... imeis) throws Exception {
        // The account is created and confirmed with the OTP the test server sent to the phone,
        // then the trackers are added in argument order, which is also the order the spinners
        // start in.
        api("signup?emailId=" + EMAIL + "&password=secret1&phoneno=" + PHONE);
        api("verifyOTP?userId=" + EMAIL + "&smsOtp=" + otp(PHONE));
        for (String imei : imeis) api("addVehicleV2?userId=" + EMAIL + "&IMEINumber=" + imei);
        // With these preferences the screens act as for a signed-in user without going through
        // sign-in.
        saved("Email", EMAIL, "UserLoggedIn", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, CALL_PHONE);   // allowed earlier
        // The vehicles come back from the server in the vehicleDetails array with its own keys,
        // such as "IMEI Number" with a space, and the table is created before the first insert.
        JSONArray list = new JSONObject(api("fetchVehicles?userId=" + EMAIL)).getJSONArray("vehicleDetails");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createVehiclesTable();
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            VehicleModel v = new VehicleModel();
            v.setVehicleId(j.getString("vehicleName"));          // NewDashboardFragment.setVehiclesList keys rows by name
            v.setVehicleName(j.getString("vehicleName"));
            v.setIMEINumber(j.getString("IMEI Number"));
            v.setSimNumber(j.getString("simNumber"));
            v.setSerialNumber(j.getString("serialNumber"));
            v.setDeviceType(j.getString("deviceType"));
            db.insertVehicleData(v);
        }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, as a launch from the
        // dashboard would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Reading from the decor view lets one lookup serve both activities and row views.
        return text(a.getWindow().getDecorView(), id);
    }

    /* Lets the screen's clock run a second (the live map polls every second). */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static GoogleMap map(Activity a) {
        // Read by reflection from the private field; it stays null until the map is ready, which
        // the trip details test waits on.
        return getField(a, "mMap");
    }

    private static List<Marker> markers(Activity a) {
        return getField(map(a), "markers");
    }

    private static List<List<LatLng>> routes(Activity a) {
        // Each polyline's points are copied into a list of their own, one per line in the map's
        // order, so tests can count routes and their points.
        List<Object> lines = getField(map(a), "polylines");
        List<List<LatLng>> routes = new ArrayList<>();
        for (Object line : lines) routes.add(getField(line, "points"));
        return routes;
    }

    private static Intent started(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        // Robolectric removes each intent from the queue as it is returned, so repeated calls give
        // successive activities.
        waitFor("a started activity", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    // ---- J15 live map ----

    @Test
    public void liveMapShowsThePickedVehicleItsDistanceAndSharesAndCallsIt() throws Exception {
        owner(BLR, MUMBAI);
        // The phone's GPS fix is placed where the car's distance is measured from, and the
        // provider must be enabled for the screen to use it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(12.9756);                                  // the phone is on MG Road
        phone.setLongitude(77.6066);
        phone.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);

        final LiveMapScreen live = open(LiveMapScreen.class, new Intent());
        // Each poll moves the clock by a second so the screen's periodic refresh runs until the
        // distance shows.
        waitFor("the distance to the car", () -> { tick(); return text(live, R.id.car_distance).equals("3.8 km"); });
        assertEquals("100 Feet Road, Indiranagar, Bengaluru", text(live, R.id.address));
        assertEquals("0 minute ago", text(live, R.id.time_past));
        assertEquals("24 kmph", text(live, R.id.speed));            // its open trip is still being driven
        // One marker object stands for the car; the later check on the same object after switching
        // vehicles shows that it is moved, not replaced by a second marker.
        Marker car = getField(live, "carMarker");
        assertEquals(1, markers(live).size());
        assertEquals(12.9719, car.getPosition().latitude, 1e-6);
        assertEquals(77.6412, car.getPosition().longitude, 1e-6);
        LiveMapModel point = getField(live, "currentPoint");
        assertEquals("Harsh Break", point.getAlerts().get(0).getAlertName());
        assertFalse(shown(live, R.id.no_data_layout));

        ((Spinner) live.findViewById(R.id.car_names)).setSelection(1, false);
        // Picking the second spinner entry switches to the MUMBAI tracker; the marker count stays
        // at one.
        waitFor("the other car", () -> { tick(); return text(live, R.id.car_distance).equals("847.6 km"); });
        assertEquals("Hiranandani Gardens, Powai, Mumbai", text(live, R.id.address));
        assertEquals(19.1176, car.getPosition().latitude, 1e-6);
        assertEquals(1, markers(live).size());

        tap(live, R.id.share_location);
        // Sharing starts a chooser, and the intent actually shared is inside it as EXTRA_INTENT.
        Intent share = started(live).getParcelableExtra(Intent.EXTRA_INTENT);
        // The link's id is "IMEINumber=" plus the IMEI, as UTF-8, Base64 URL-safe without padding
        // or line breaks, appended to the server URL taken from the safedrive.serverUrl1 system
        // property.
        String token = Base64.encodeToString(("IMEINumber=" + MUMBAI).getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(System.getProperty("safedrive.serverUrl1") + "trips/drawLiveMap/?id=" + token, share.getStringExtra(Intent.EXTRA_TEXT));

        // CALL_PHONE was granted in owner, so the button starts ACTION_CALL directly with a tel:
        // URI.
        tap(live, R.id.call_btn);
        Intent call = started(live);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876500029", call.getDataString());
    }

    @Test
    public void liveMapOnAPhoneWithoutVehicleRowsOffersTheFetchedVehicles() throws Exception {
        owner(BLR, MUMBAI);
        // Without local vehicle rows the screen must fill its spinner from the server; the test
        // waits for both entries before switching.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).dropAllTables();   // a first launch: no local rows
        final LiveMapScreen live = open(LiveMapScreen.class, new Intent());
        final Spinner cars = (Spinner) live.findViewById(R.id.car_names);
        waitFor("the fetched vehicles", () -> cars.getCount() == 2);
        cars.setSelection(1, false);
        waitFor("the other car", () -> { tick(); return text(live, R.id.address).equals("Hiranandani Gardens, Powai, Mumbai"); });
    }

    @Test
    public void liveMapOfATrackerWithoutRecordsShowsNoData() throws Exception {
        owner(SILENT);
        final LiveMapScreen live = open(LiveMapScreen.class, new Intent());
        // A tracker with no records gives the no-data view, an empty address and no car marker.
        waitFor("the no-data view", () -> shown(live, R.id.no_data_layout));
        assertEquals("No live data for this vehicle", text(live, R.id.no_data));
        assertEquals("", text(live, R.id.address));
        assertNull(getField(live, "carMarker"));

        // With no position, sharing only shows a toast and starts nothing.
        tap(live, R.id.share_location);
        assertEquals("Current location of the vehicle not found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(live).getNextStartedActivity());
    }

    // ---- J16 trips ----

    private static View page(TripsActivity trips, int tab) {
        // Tabs are told apart by each MyTripsFragment's selectedTab: 0 is the overview, 1 the list
        // and 2 the filter, as used below.
        for (android.support.v4.app.Fragment f : trips.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyTripsFragment && ((MyTripsFragment) f).selectedTab == tab) return f.getView();
        }
        throw new AssertionError("no page " + tab);
    }

    /* The list once it holds count trips. */
    private static ListView tripRows(final TripsActivity trips, final int count) throws Exception {
        // Waits until the list holds exactly count trips, then looks it up again so the caller
        // gets the current view.
        waitFor(count + " trips", () -> ((ListView) page(trips, 1).findViewById(R.id.trips_list)).getCount() == count);
        return (ListView) page(trips, 1).findViewById(R.id.trips_list);
    }

    /* A row as the list makes it when scrolled to (the lists show only the first one or two). */
    private static View row(ListView list, int i) {
        // Passing no convertView makes the adapter build a fresh row for any position, even one
        // not laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static void pickDate(View filter, int id, String day) {
        filter.findViewById(id).performClick();
        idle();
        // Clicking the date field opens the picker, and the newest dialog is that picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = day.split("-");
        // DatePicker months start at zero, so a month field "03" is passed as 2.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tripsOverviewListAndFilterThenAClosedTripOpensItsRouteAndAlerts() throws Exception {
        owner(BLR);
        final TripsActivity trips = open(TripsActivity.class, new Intent());
        waitFor("the overview", () -> text(page(trips, 0), R.id.overview_trips_count).equals("4"));
        assertEquals("30.2 Km", text(page(trips, 0), R.id.overview_distance));
        assertEquals("1 hrs 38 mins", text(page(trips, 0), R.id.overview_time));

        ListView rows = tripRows(trips, 4);                          // the last month, newest first
        assertEquals("80 Feet Road, Koramangala, Bengaluru", text(row(rows, 0), R.id.from_address));
        assertEquals("4th Block, Jayanagar, Bengaluru", text(row(rows, 1), R.id.from_address));
        assertEquals("16.1 Km", text(row(rows, 2), R.id.trip_distance));
        final ListAdapter adapter = rows.getAdapter();
        // The second trip's map image is loaded asynchronously into its TripModel.
        waitFor("the second map", () -> ((TripModel) adapter.getItem(1)).getMapImage() != null);
        // Row 3's view, built before its own map arrived, is reused for position 1, as a list does
        // when scrolling back.
        View recycled = row(rows, 3);                                // scrolled back before its map came
        ImageView map = (ImageView) adapter.getView(1, recycled, rows).findViewById(R.id.map_image);
        Bitmap shown = ((BitmapDrawable) map.getDrawable()).getBitmap();
        waitFor("the fourth map", () -> ((TripModel) adapter.getItem(3)).getMapImage() != null);
        // When the fourth trip's map arrives later, it must not overwrite the view that now shows
        // the second trip.
        assertSame(shown, ((BitmapDrawable) map.getDrawable()).getBitmap());    // still the second trip's map
        // The trips are also stored in the database; the day of trip 1009 is read from its start
        // time so the filter does not depend on today's date.
        List<TripModel> stored = new DatabaseHelper(trips).getTripsList();
        assertEquals(4, stored.size());
        String day = null;
        for (TripModel t : stored) if (t.getTripId().equals("1009")) day = t.getTripStartDateTime().substring(0, 10);

        tap(trips, R.id.filter_button);
        // From and to are the same day, which leaves one trip in the list.
        pickDate(page(trips, 2), R.id.filter_from_date, day);
        pickDate(page(trips, 2), R.id.filter_to_date, day);
        page(trips, 2).findViewById(R.id.filter_apply).performClick();
        rows = tripRows(trips, 1);
        assertEquals("MG Road, Bengaluru", text(row(rows, 0), R.id.from_address));
        assertEquals("ITPL, Whitefield, Bengaluru", text(row(rows, 0), R.id.to_address));

        // Tapping a finished trip's map starts TripDetailsScreen with the TripModel serialized
        // under "Trip", which the next step opens the screen with.
        row(rows, 0).findViewById(R.id.map_image).performClick();
        Intent intent = started(trips);
        assertEquals(TripDetailsScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("1009", ((TripModel) intent.getSerializableExtra("Trip")).getTripId());

        final TripDetailsScreen details = open(TripDetailsScreen.class, intent);
        // The details screen draws three polylines once its map is ready.
        waitFor("the route", () -> map(details) != null && routes(details).size() == 3);
        assertEquals(9, routes(details).get(2).size());             // the trip, over the two over-speed stretches
        assertEquals("2", text(details, R.id.over_speed_count));
        assertEquals("1", text(details, R.id.fast_turn_count));
        assertEquals("1", text(details, R.id.gutter_shock_count));
        assertEquals("0", text(details, R.id.harsh_break_count));
        assertEquals("0", text(details, R.id.high_accel_count));
        assertEquals("60", text(details, R.id.driving_score));
    }

    @Test
    public void aTripStillBeingDrivenDoesNotOpenItsDetails() throws Exception {
        owner(BLR);
        TripsActivity trips = open(TripsActivity.class, new Intent());
        // Its map tap only shows a toast and starts no activity.
        View open = row(tripRows(trips, 4), 0);                      // the newest trip is still open
        open.findViewById(R.id.map_image).performClick();
        idle();
        assertEquals("Your trip details is being processed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trips).getNextStartedActivity());
    }

    // ---- J17 today's trip routes ----

    @Test
    public void todaysRoutesOfTheVehiclePickedInTheSpinner() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Minutes since midnight UTC; the offset rounds (720 minus that) to whole hours, e.g. at
        // minute 910 it is -3, giving "GMT-03:00" and local time near noon, because %+03d always
        // writes the sign and two digits.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // the phone's clock reads about noon: today holds the last two trips of BLR (begun 3 h 52 min and 32 min ago)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.round((720 - utcMinute) / 60f))));
        // The finally block puts the old zone back so later tests are not affected.
        try {
            owner(MUMBAI, BLR);                                      // the spinner starts on MUMBAI, which drove on other days
            final TodaysTripRoutes today = open(TodaysTripRoutes.class, new Intent());
            // The spinner has to be filled before its selection can be changed.
            waitFor("the vehicles", () -> ((Spinner) today.findViewById(R.id.car_names)).getCount() == 2);
            ((Spinner) today.findViewById(R.id.car_names)).setSelection(1, false);   // before MUMBAI's routes come
            // The wait also requires that Ion holds no pending request for this activity, so an
            // answer for the first vehicle arriving late cannot replace BLR's routes after the
            // check.
            waitFor("BLR's routes, and no late answer", () -> { tick();
                return Ion.getDefault(today).getPendingRequestCount(today) == 0 && routes(today).size() == 2; });
            List<List<LatLng>> routes = routes(today);
            assertEquals(6, routes.get(0).size());
            assertEquals(12.925, routes.get(0).get(0).latitude, 1e-6);   // from Jayanagar
            assertEquals(7, routes.get(1).size());
            assertEquals(12.9719, routes.get(1).get(6).latitude, 1e-6);  // to Indiranagar
            assertEquals(4, markers(today).size());                  // start and finish of each
            assertNull(ShadowDialog.getLatestDialog());              // MUMBAI's request, cancelled, is no failure

            // Stopping the inherited server makes the next request fail; the screen must show the
            // API error message and clear the old routes.
            server.stop();                                           // the network fails: a message, no stale routes
            ((Spinner) today.findViewById(R.id.car_names)).setSelection(0, false);
            assertEquals(today.getString(R.string.api_error_msg), answer(DialogInterface.BUTTON_POSITIVE));
            assertEquals(0, routes(today).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- J18 my locations ----

    private static String place(String label, double lat, double lng, String address) {
        // Only the address has its spaces escaped, so labels passed here must be single words.
        return "saveUserLocations?userId=" + EMAIL + "&label=" + label + "&lat=" + lat + "&lng=" + lng + "&address=" + address.replace(" ", "%20");
    }

    private MyLocationsScreen myLocations() throws Exception {
        owner(BLR);
        // Saved on the server before the screen opens, so the screen must fetch them; it waits
        // until both are listed.
        api(place("Home", 12.925, 77.5838, "4th Block, Jayanagar, Bengaluru"));     // saved on another phone
        api(place("Office", 12.9698, 77.75, "ITPL Main Road, Whitefield, Bengaluru"));
        final MyLocationsScreen screen = open(MyLocationsScreen.class, new Intent());
        waitFor("the saved places", () -> ((ListView) screen.findViewById(R.id.locations_list)).getCount() == 2);
        return screen;
    }

    private static void select(final MyLocationsScreen screen, LatLng point, final String address) throws Exception {
        // Calls the map's long-press callback directly, then waits for the address the screen
        // finds for that point.
        screen.onMapLongClick(point);
        waitFor(address, () -> text(screen, R.id.addressText).equals(address));
    }

    @Test
    public void myLocationsListSearchAndALongPressedPlaceSavedWithALabel() throws Exception {
        final MyLocationsScreen screen = myLocations();
        ListView list = (ListView) screen.findViewById(R.id.locations_list);
        assertEquals("Home", text(row(list, 0), R.id.location_label));
        assertEquals("ITPL Main Road, Whitefield, Bengaluru", text(row(list, 1), R.id.location_address));
        // One marker per saved place.
        assertEquals(2, markers(screen).size());

        tap(screen, R.id.add_btn);
        ((SearchView) screen.findViewById(R.id.location_search)).setQuery("Powai", true);
        waitFor("the map on Powai", () -> text(screen, R.id.addressText).startsWith("Hiranandani Gardens, Powai"));
        assertEquals(19.1176, map(screen).getCameraPosition().target.latitude, 1e-6);
        assertEquals(72.906, map(screen).getCameraPosition().target.longitude, 1e-6);

        select(screen, new LatLng(12.9756, 77.6066), MG_ROAD);
        // After a long press the marker label reads SELECTED LOCATION, and saving with a label
        // adds a third row and stores it on the server.
        assertEquals("SELECTED LOCATION", text(screen, R.id.locationMarkertext));
        type(screen, R.id.label_name, "Gym");
        tap(screen, R.id.save_btn);
        waitFor("three places", () -> ((ListView) screen.findViewById(R.id.locations_list)).getCount() == 3);
        assertEquals("Gym", text(row(list, 2), R.id.location_label));
        assertEquals(MG_ROAD, text(row(list, 2), R.id.location_address));
        assertTrue(api("fetchUserLocations?userId=" + EMAIL).contains("\"label\":\"Gym\""));

        tap(screen, R.id.add_btn);                                   // a fourth place is refused on the phone
        assertEquals("Maximum limit reached! Please delete a location to add a new one!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(screen, R.id.location_search));
        assertTrue(shown(screen, R.id.locations_list));
    }

    @Test
    public void myLocationsRefusesAnUnknownAddressADuplicateLabelAndAFourthPlace() throws Exception {
        final MyLocationsScreen screen = myLocations();
        // Added on the server after the screen listed two places, so the phone still counts two
        // while the server holds three.
        api(place("School", 12.9352, 77.6245, "80 Feet Road, Koramangala, Bengaluru"));   // a third, from the other phone

        tap(screen, R.id.add_btn);
        ((SearchView) screen.findViewById(R.id.location_search)).setQuery("Atlantis", true);
        assertEquals("The searched address is not found", answer(DialogInterface.BUTTON_POSITIVE));

        select(screen, new LatLng(12.9756, 77.6066), MG_ROAD);
        // A lower-case "school" is refused as a duplicate, and the message quotes the stored label
        // "School".
        type(screen, R.id.label_name, "school");
        tap(screen, R.id.save_btn);
        assertEquals("You already have a location labelled \"School\"", answer(DialogInterface.BUTTON_POSITIVE));

        tap(screen, R.id.add_btn);
        select(screen, new LatLng(12.9719, 77.6412), "100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038, India");
        type(screen, R.id.label_name, "Gym");
        // The phone allows this save because it counts two, but the server holds three and refuses
        // it; the list stays at two and nothing named Gym is stored.
        tap(screen, R.id.save_btn);
        assertEquals("At most 3 locations are allowed", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, ((ListView) screen.findViewById(R.id.locations_list)).getCount());
        assertFalse(api("fetchUserLocations?userId=" + EMAIL).contains("Gym"));
    }
}
