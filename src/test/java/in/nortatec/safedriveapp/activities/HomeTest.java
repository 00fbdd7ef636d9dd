/*
 * Robolectric tests that drive HomeActivity as the app reaches it: through the Sign In screen, or
 * through the signed-in state that HomeScreens writes, against the server and request log
 * inherited from ServerTest. The two private helpers work the left drawer. entry scrolls the
 * drawer's list to a label and clicks it, and settle moves the looper's clock and forces a drawer
 * scroll step so that opening and closing finish. The tests check the shell's bars and drawers,
 * the dashboard cards' values and where each card's tap leads. They also check that push
 * registration stores an id with the app's version code and keeps that id on the next launch.
 */
package in.nortatec.safedriveapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.fragments.DrivingScoreFragment;
import in.nortatec.safedriveapp.fragments.MyVehiclesFragment;
import in.nortatec.safedriveapp.fragments.NewDashboardFragment;
import in.nortatec.safedriveapp.utils.ImageCacheHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* J12 the Home shell, J13 the dashboard, J27 push registration. */
public class HomeTest extends HomeScreens {

    /* Scrolls the left drawer's list to the entry with this text, wherever it is, and taps it. */
    private static void entry(HomeActivity home, String label) {
        // The entry is matched by its text, not by a fixed position, so it is found whatever the
        // list's order; the first item whose toString equals the label wins.
        ListView list = (ListView) home.findViewById(R.id.nav_list);
        for (int p = 0; p < list.getCount(); p++) {
            if (label.equals(list.getItemAtPosition(p).toString())) {
                // setSelection scrolls the entry into view; only laid-out rows exist as children,
                // so the row is then child p minus the first visible position, e.g. entry 9 with
                // row 6 first on screen is child 3.
                list.setSelection(p);
                settle(home);
                TextView row = (TextView) list.getChildAt(p - list.getFirstVisiblePosition());
                // Guards against clicking a neighbouring row if the list had not yet settled on
                // the entry.
                assertEquals(label, row.getText().toString());
                // The click passes the adapter's item id, so the drawer's item listener gets the
                // same arguments as from a real tap.
                list.performItemClick(row, p, list.getItemIdAtPosition(p));
                idle();
                return;
            }
        }
        // Reached only when no item's text equals the label.
        throw new AssertionError("no drawer entry " + label);
    }

    /* Lets the drawer slide: time passes and a frame is drawn (Robolectric draws none itself). */
    private static void settle(HomeActivity home) {
        // 400 ms of looper time lets the delayed drawer work run; computeScroll then steps the
        // drawer's scroller, and idle runs what that step posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        home.drawer.computeScroll();
        idle();
    }

    @Test
    public void signInOpensTheDashboardInTheHomeShell() throws Exception {
        // The full path: launch, Sign In screen, login, then HomeActivity built from the intent
        // MainActivity started.
        HomeActivity home = signIn();
        assertTrue(screen(home, R.id.home_container) instanceof NewDashboardFragment);
        assertEquals("Meera Iyer", home.userNameTV.getText().toString());
        assertNotNull(home.getSupportActionBar());
        assertFalse(home.getSupportActionBar().isShowing());                      // the dashboard has its own bar

        // The messages button opens the messages drawer, and back closes that drawer instead of
        // leaving the activity.
        tap(home, R.id.messages);
        settle(home);
        assertTrue(home.drawer.isDrawerOpen(home.messagesView));
        home.onBackPressed();
        settle(home);
        assertFalse(home.drawer.isDrawerOpen(home.messagesView));

        // The menu button opens the navigation drawer; picking My Trips both starts TripsActivity
        // and sends the checkPrimaryUser request, and afterwards the drawer is closed again.
        tap(home, R.id.menu_btn);
        settle(home);
        assertTrue(home.drawer.isDrawerOpen(home.navigationView));
        entry(home, "My Trips");
        assertEquals(TripsActivity.class.getName(), started(home).getComponent().getClassName());
        assertTrue(log.toString().contains("GET /checkPrimaryUser"));
        settle(home);
        assertFalse(home.drawer.isDrawerOpen(home.navigationView));
    }

    @Test
    public void theDashboardCardsShowTheDefaultVehicleAndOpenTheirScreens() throws Exception {
        // The map image must end up different from this bitmap, which shows that the dashboard
        // loads a fresh map rather than keeping the cached one under the same key.
        Bitmap stale = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);       // a map kept from an earlier run
        new ImageCacheHelper().addBitmapToMemoryCache("dashboardLiveMap", stale);
        // The two saved places exist on the server before the launch, so the locations card has
        // Home and Office to show.
        HomeActivity home = signedIn(
                "saveUserLocations?userId=" + EMAIL + "&label=Home&lat=12.9352&lng=77.6245&address=Koramangala",
                "saveUserLocations?userId=" + EMAIL + "&label=Office&lat=12.9698&lng=77.75&address=Whitefield");
        waitForText(home, R.id.carname, "My Vehicle");
        waitForText(home, R.id.movingStatus, "Moving");                          // the open trip, at 24 km/h
        assertEquals("Connected", text(home, R.id.car_connection_status));       // its newest record is current
        assertEquals("moderate", text(home, R.id.signal_strength));
        waitForText(home, R.id.address, "(100 Feet Road, Indiranagar, Bengalu)"); // 35 characters of the address
        waitFor("the new map image", () -> {
            Drawable map = ((ImageView) home.findViewById(R.id.map_image)).getDrawable();
            return map instanceof BitmapDrawable && ((BitmapDrawable) map).getBitmap() != stale;
        });
        assertTrue(log.toString().contains("GET /maps/api/staticmap"));
        waitForText(home, R.id.trips_count, "4");                                // the last month's trips
        // The three views are joined with spaces so that one assertion covers distance, hours and
        // minutes.
        assertEquals("30.2 1 38", text(home, R.id.trips_distance) + " " + text(home, R.id.trips_time_hr)
                + " " + text(home, R.id.trips_time_mins));
        waitForText(home, R.id.driving_score_count, "3.9/5");
        assertEquals("4.7/5 4.8/5", text(home, R.id.sudden_break_count) + " " + text(home, R.id.over_speed_count));
        waitForText(home, R.id.location1, "Home");
        assertEquals("Office", text(home, R.id.location2));

        // Each touch sends a down and an up, which the cards' touch listener turns into a click;
        // started takes the queued intents one by one, so every check sees only the activity that
        // its own card started.
        touch(home, R.id.map_layout);
        assertEquals(LiveMapScreen.class.getName(), started(home).getComponent().getClassName());
        touch(home, R.id.my_trips);
        assertEquals(TripsActivity.class.getName(), started(home).getComponent().getClassName());
        touch(home, R.id.my_location_layout);
        assertEquals(MyLocationsScreen.class.getName(), started(home).getComponent().getClassName());
        // The performance and status cards replace the fragment in home_container instead of
        // starting an activity; back returns to the dashboard between the two.
        touch(home, R.id.driver_performance_layout);
        waitForScreen(home, R.id.home_container, DrivingScoreFragment.class);
        home.onBackPressed();
        waitForScreen(home, R.id.home_container, NewDashboardFragment.class);
        touch(home, R.id.status_layout);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
    }

    @Test
    public void theDashboardRegistersForPushOnceAndKeepsTheId() throws Exception {
        HomeActivity home = signedIn();
        // Registration runs in the background, so the test polls the preferences until an id
        // appears; the stored appVersion must equal the installed versionCode.
        SharedPreferences prefs = home.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        waitFor("a registration id", () -> !prefs.getString("registration_id", "").isEmpty());
        String id = prefs.getString("registration_id", "");
        int version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionCode;
        assertEquals(version, prefs.getInt("appVersion", -1));

        // A second launch whose dashboard may queue its own registration task.
        home(Robolectric.buildActivity(MainActivity.class).setup().get());            // the next launch's dashboard
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch opens only after
        // every task queued before it has run; waiting on it means any later registration is
        // finished before the id is compared, and the 10 s limit fails the test instead of
        // hanging.
        CountDownLatch queued = new CountDownLatch(1);                              // after any RegisterApp it queued
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        assertEquals(id, prefs.getString("registration_id", ""));
    }
}
