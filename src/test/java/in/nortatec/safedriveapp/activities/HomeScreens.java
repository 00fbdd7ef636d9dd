package in.nortatec.safedriveapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.ServerTest;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.NewDashboardFragment;
import in.nortatec.safedriveapp.fragments.SignInFragment;
import in.nortatec.safedriveapp.models.UserModal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* HomeActivity reached as the app reaches it, and the gestures its screens read. */
public abstract class HomeScreens extends ServerTest {

    protected static final String EMAIL = "meera@example.com", PHONE = "9876543210", TRACKER = "866104020000011";

    /* J9's way in: the Sign In screen of a launch with a saved e-mail. */
    protected HomeActivity signIn() throws Exception {
        account(EMAIL, PHONE, "secret1");
        // Only the name and an emergency contact are saved here: no secondary user and no
        // saveProfileDataV2 fields, unlike meera().
        api("saveProfileDataV3?username=" + EMAIL + "&fullName=Meera%20Iyer&emergency_contact_name=Asha"
                + "&emergency_contact_phone=9123456780");
        saved("Email", EMAIL);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScreen(app, R.id.ll_main, SignInFragment.class);
        type(app, R.id.email, EMAIL);
        type(app, R.id.password, "secret1");
        tap(app, R.id.btn_login);
        return home(app);
    }

    /* Quicker: the preferences and the user row that sign-in leaves, then a launch, which goes straight Home. */
    protected HomeActivity signedIn(String... calls) throws Exception {
        account(EMAIL, PHONE, "secret1");
        // These run on the server before launch, so the app finds them already there.
        for (String call : calls) {
            api(call);                                              // what was done meanwhile from elsewhere
        }
        UserModal user = new UserModal();
        user.setUserId(EMAIL);
        user.setEmail(EMAIL);
        user.setPhone(PHONE);
        user.setName("Meera Iyer");
        user.setDefaultCarId(TRACKER);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The user table is created before the insert because a fresh test database has none.
        db.createUserTable();
        db.insertUserBasicData(user);
        // These preferences, together with the user row, are what make the launch skip sign-in.
        saved("Email", EMAIL, "Password", "secret1", "UserLoggedIn", "true");
        return home(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    protected static HomeActivity home(Activity from) throws Exception {
        Intent intent = started(from);
        // Fails here if the launch went anywhere but Home.
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitForScreen(home, R.id.home_container, NewDashboardFragment.class);
        return home;
    }

    /* The next activity the app started (from any screen). */
    protected static Intent started(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        // A one-slot array, because the lambda cannot assign a local. Each started intent is taken
        // once.
        waitFor("an activity started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /* A finger's tap (down, up): what the dashboard cards' OnSwipeTouchListener turns into onClick. */
    protected static void touch(Activity activity, int id) {
        View card = activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The up comes 60 ms later at the same point, with no movement, so it reads as a tap and
        // not a swipe.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 20, 0));
        // Runs the click that the listener posts.
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void waitForText(Activity activity, int id, String expected) throws Exception {
        waitFor(expected, () -> expected.equals(text(activity, id)));
    }

    /* The row of My Vehicles that shows this name, or null. */
    protected static View vehicle(Activity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.lv_vehicles);
        // With no grid shown, this gives null instead of throwing. Only laid-out children are
        // searched.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.vehiclename)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }
}
