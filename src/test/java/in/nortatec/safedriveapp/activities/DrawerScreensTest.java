/*
 * Drives the signed-in Home drawer screens against the stub server. Most expected values come from
 * a direct api call to the same server, not from fixed numbers. Several tests stop the server or
 * leave a screen while a request is pending, then wait for the loader, the pending-request count
 * or the updating label to settle. This shows that late or failed answers leave the app on a
 * resumed screen. The location test runs UpdateService under a faked GPS and a stepped main-looper
 * clock.
 */
package in.nortatec.safedriveapp.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.*;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.koushikdutta.ion.Ion;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Iterator;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.*;
import in.nortatec.safedriveapp.models.SettingsModel;
import in.nortatec.safedriveapp.utils.UpdateService;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/* J19 driving score, J23 messages, J24 settings, J25 about us, J26 offers nearby: from the signed-in Home. */
public class DrawerScreensTest extends HomeDrawer {

    @Test
    public void drivingScoreShowsTheMonthsScoresAndTheGraphOfEachDay() throws Exception {
        meera();
        final HomeActivity home = open("Driving Score", DrivingScoreFragment.class);  // checkPrimaryUser/: she owns a tracker
        // Reads the same one_month block the screen shows, so the assertions follow the seed data.
        final JSONObject month = new JSONObject(api("driverPerformanceNew/?userId=" + EMAIL)).getJSONObject("one_month");
        waitFor("the scores", () -> text(home, R.id.driving_score_count).equals(month.getInt("driver_performance") + ""));
        assertEquals(month.getInt("os_performance ") + "", text(home, R.id.over_speed_count));

        GraphView graph = (GraphView) home.findViewById(R.id.graph);
        // Only the last series added to the graph is checked, taking the points whose x lies
        // between 0 and 99.
        Iterator<? extends DataPointInterface> drawn = graph.getSeries().get(graph.getSeries().size() - 1).getValues(0, 99);
        JSONArray days = month.getJSONArray("eachDay");
        int points = 0;
        for (int i = 0; i < days.length(); i++) {
            // Days with a null value get no point; every other day is drawn at value / 20, so a
            // score of 80 plots at 4.0.
            if (days.getJSONObject(i).isNull("value")) continue;
            assertEquals(days.getJSONObject(i).getInt("value") / 20.0, drawn.next().getY(), 1e-6);
            points++;
        }
        // No extra point may follow the last non-null day.
        assertFalse(drawn.hasNext());
        assertTrue(points > 1);  // the seed's trips fall on several days

        menu(home, "Settings", SettingsFragment.class);  // from a screen other than the dashboard the entries still lead on
        menu(home, "Driving Score", DrivingScoreFragment.class);
        // "My Trips" starts TripsActivity instead of swapping fragments, so the container still
        // holds the driving score screen.
        menu(home, "My Trips", DrivingScoreFragment.class);
        assertEquals(TripsActivity.class.getName(), started(home).getComponent().getClassName());
    }

    /**
     * Builds a fresh row view through the adapter, so the title can be read even when the row is
     * not on screen.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void messagesListTheDrawerAndAnOfferAcceptedFromIt() throws Exception {
        meera();
        final HomeActivity home = open("Messages", MyMessagesFragment.class);
        final ListView list = (ListView) home.findViewById(R.id.messagelist);
        // The page list and the drawer list must both have loaded all five messages.
        waitFor("the messages", () -> list.getCount() == 5 && home.messagesView.getCount() == 5);  // 4 to all, 1 on her car
        assertEquals("Over speed alert", title(list, 3));  // newest first

        home.drawer.openDrawer(GravityCompat.END);
        assertEquals("20% off CEAT tyres", title(home.messagesView, 2));
        home.messagesView.getAdapter().getView(2, null, home.messagesView).performClick();
        waitForScreen(home, R.id.home_container, MessageDetailsFragment.class);
        assertEquals("CEAT", text(home, R.id.from));
        assertTrue(shown(home, R.id.offer_layout));
        tap(home, R.id.accept_offer);
        waitFor("the answer", () -> shown(home, R.id.accept_status));
        assertEquals("You have accepted this offer", text(home, R.id.accept_status));
        assertFalse(shown(home, R.id.offer_layout));
        // Index 2 on the server is the same offer as drawer row 2, now marked as accepted.
        JSONObject offer = new JSONObject(api("getNotification?userId=" + EMAIL)).getJSONArray("message").getJSONObject(2);
        assertEquals("20% off CEAT tyres", offer.getString("title"));
        assertEquals("accept", offer.getString("response"));

        // The old adapter is kept so the wait below can tell that the drawer was filled from a new
        // fetch.
        final Object shown = home.messagesView.getAdapter();
        tap(home, R.id.backButton);                                // leaving opens the drawer, fetched anew
        waitFor("the drawer's messages", () -> home.messagesView.getAdapter() != shown && home.messagesView.getCount() == 5);
        home.messagesView.getAdapter().getView(2, null, home.messagesView).performClick();
        waitForScreen(home, R.id.home_container, MessageDetailsFragment.class);
        assertEquals("You have accepted this offer", text(home, R.id.accept_status));
        assertFalse(shown(home, R.id.offer_layout));

        menu(home, "Messages", MyMessagesFragment.class);           // reopened: answered, no buttons
        final ListView again = (ListView) home.findViewById(R.id.messagelist);
        waitFor("the messages", () -> again.getCount() == 5);
        again.getAdapter().getView(2, null, again).performClick();
        waitForScreen(home, R.id.home_container, MessageDetailsFragment.class);
        assertEquals("You have accepted this offer", text(home, R.id.accept_status));
        assertFalse(shown(home, R.id.offer_layout));
    }

    @Test
    public void messagesLeftBeforeTheirFailedAnswers() throws Exception {
        meera();
        final HomeActivity home = open("Messages", MyMessagesFragment.class);
        final ListView list = (ListView) home.findViewById(R.id.messagelist);
        waitFor("the messages", () -> list.getCount() == 5);
        // Row 1 of the list, newest first.
        list.getAdapter().getView(1, null, list).performClick();  // the wheel alignment offer
        waitForScreen(home, R.id.home_container, MessageDetailsFragment.class);
        server.stop();                                              // from now on no answer gets through
        home.findViewById(R.id.accept_offer).performClick();
        leave(home);                                                // back to Messages, which asks again
        final View updating = home.findViewById(R.id.updating_text);
        leave(home);                                                // and back to the dashboard
        // Both failed requests have returned once the last dialog is closed and the updating label
        // is gone; after that the dashboard must still be on screen.
        waitFor("the failed answers", () -> !ShadowDialog.getLatestDialog().isShowing() && updating.getVisibility() == View.GONE);
        assertTrue(screen(home, R.id.home_container) instanceof NewDashboardFragment);
    }

    @Test
    public void settingsTurnOnLocationAlertsWithTheirRadius() throws Exception {
        meera();
        final HomeActivity home = open("Settings", SettingsFragment.class);
        assertFalse(((CheckBox) home.findViewById(R.id.alert_status)).isChecked());  // as signed in: off, 250 m
        assertEquals("250m/500m", text(home, R.id.alert_radius));
        tap(home, R.id.alert_status);
        ((SeekBar) home.findViewById(R.id.seekBar_alert_radius)).setProgress(400);
        tap(home, R.id.save_btn);
        alert().getButton(BUTTON_POSITIVE).performClick();  // "Save Settings?"
        // Waits until the request reached the server and the screen's loader layout is hidden
        // again.
        waitFor("setSettings", () -> log.toString().contains("/setSettings") && !shown(home, R.id.loaderlayout));
        String saved = profile();
        assertTrue(saved, saved.contains("\"alert_location\":\"1\"") && saved.contains("\"distance\":\"400\""));
        // The local database must match what was sent to the server.
        SettingsModel local = new DatabaseHelper(home).getSettingsData(EMAIL);
        assertEquals(1, local.isAlertLocation());
        assertEquals("400", local.getAlertRadius());
        assertEquals("80", local.getAlertSpeedValue());  // the other settings stay

        menu(home, "Settings", SettingsFragment.class);
        assertTrue(((CheckBox) home.findViewById(R.id.alert_status)).isChecked());
        assertEquals("400m/500m", text(home, R.id.alert_radius));

        tap(home, R.id.alert_status);                       // off again, and back before the answer
        saveAndLeave(home);
        // The answer still updates the local database although the user has already left Settings.
        waitFor("the settings stored here", () -> new DatabaseHelper(home).getSettingsData(EMAIL).isAlertLocation() == 0);
        menu(home, "Settings", SettingsFragment.class);
        server.stop();                                      // then a save that fails once the user has left
        saveAndLeave(home);
        // A pending count of zero means the failed save has finished, and the screen shown must
        // still be resumed.
        waitFor("the failed save", () -> Ion.getDefault(home).getPendingRequestCount(home) == 0);
        assertTrue(screen(home, R.id.home_container).isResumed());
    }

    /* Saves the settings, then the phone's back before the answer comes. */
    private static void saveAndLeave(HomeActivity home) throws Exception {
        Object left = screen(home, R.id.home_container);
        tap(home, R.id.save_btn);
        alert().getButton(BUTTON_POSITIVE).performClick();
        // Exactly one task runs, so the request is sent but its answer cannot be handled before
        // onBackPressed.
        shadowOf(Looper.getMainLooper()).runOneTask();         // "YES": the save starts
        home.onBackPressed();
        // Shows that back really left the Settings screen before the answer came.
        assertNotSame(left, screen(home, R.id.home_container));
    }

    @Test
    public void aboutUsShowsTheContentVersionsAndSubscriptionEnd() throws Exception {
        meera();
        final HomeActivity home = open("About Us", AboutUsFragment.class);
        waitFor("the about content", () -> text(home, R.id.firmware_version).equals("3.4.2"));
        assertTrue(text(home, R.id.about_us_text).startsWith("SafeDrive by Nortatec keeps you connected to your car"));
        assertEquals("1.0", text(home, R.id.app_version));
        assertEquals("2.1", text(home, R.id.server_version));
        Calendar end = Calendar.getInstance();
        // The expected date is today plus 12 months, in the same format as the screen.
        end.add(Calendar.MONTH, 12);  // the seed's 12 months from sign-up
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(end.getTime()), text(home, R.id.subscription_end_date));
    }

    @Test
    public void updateServiceStartedByHomeNotifiesOffersWithin200m() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only fine location is granted, which is enough for GPSTracker's permission check.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location phone = new Location(GPS_PROVIDER);
        phone.setLatitude(12.9756);  // on MG Road
        phone.setLongitude(77.6066);
        shadowOf(gps).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(gps).setLastKnownLocation(GPS_PROVIDER, phone);
        // Of the two places, only the first is within 200 m, so exactly one notification is
        // expected.
        try (OutputStream places = app.openFileOutput("Places51", Context.MODE_PRIVATE)) {  // as Utilities.getPlaces reads it
            places.write(("{\"places\":[{\"title\":\"CEAT Shoppe MG Road\",\"latitude\":\"12.9766\",\"longitude\":\"77.6066\"},"
                    + "{\"title\":\"CEAT Shoppe Indiranagar\",\"latitude\":\"12.9719\",\"longitude\":\"77.6412\"}]}").getBytes("UTF-8"));
        }  // 110 m and 3.8 km away
        meera();
        signIn(EMAIL, "secret1");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());

        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> {
            // Each pass moves the fake clock 5 s, so a 30 s check is reached within six passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));  // it checks every 30 s
            return shadowOf(notifications).size() > 0;
        });
        assertEquals("Offers from CEAT Shoppe MG Road near you",
                shadowOf(shadowOf(notifications).getNotification(11)).getContentText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));   // two more checks, still no fix
        // A count of one means the requests of earlier checks did not stay pending once a newer
        // check ran.
        assertEquals(1, shadowOf(gps).getLocationRequests(GPS_PROVIDER).size());   // the last check's request only

        service.destroy();                                  // stopped: no more checks, no location request left behind
        notifications.cancelAll();
        // 0.0004 degrees of latitude is about 44 m, still within 200 m, so a running service would
        // notify again; 90 s with no notification shows it stopped.
        phone.setLatitude(12.9762);                         // moved on, still near the shop
        shadowOf(gps).setLastKnownLocation(GPS_PROVIDER, phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(gps).getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void drivingScoreIsRefusedToASecondaryUser() throws Exception {
        meera();  // Ravi is her secondary user
        // The second account is created from outside the app and linked as a secondary user
        // through the same api calls the app would make.
        api("signup?emailId=ravi@example.com&password=secret2&phoneno=9811122233");
        api("verifyOTP?userId=ravi@example.com&smsOtp=" + otp("9811122233"));
        api("checkSecondaryUser/?userId=ravi@example.com&mobile=9811122233");
        HomeActivity home = signIn("ravi@example.com", "secret2");
        menu(home, "Driving Score", NewDashboardFragment.class);
        // The refusal comes as a toast, and the dashboard stays in the container.
        waitFor("the refusal", () -> "You don't have access to Driving Score".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(home, R.id.home_container) instanceof NewDashboardFragment);  // still
    }
}
