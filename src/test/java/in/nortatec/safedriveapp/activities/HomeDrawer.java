package in.nortatec.safedriveapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.fragments.SignInFragment;

import static org.robolectric.Shadows.shadowOf;

/* HomeActivity reached by signing in (as in SignInFlowTest); its screens opened from the left drawer. */
public abstract class HomeDrawer extends HomeScreens {

    /* Meera: the first seed tracker, contact Asha and secondary user Ravi from sign-up, a filled profile. */
    void meera() throws Exception {
        // The account comes first: both profile calls below name it by this e-mail.
        account(EMAIL, PHONE, "secret1");
        api("saveProfileDataV3?username=" + EMAIL + "&fullName=Meera%20Iyer&emergency_contact_name=Asha%20Rao"
                + "&emergency_contact_phone=9123456780&emergency_contact_relation=Sister"
                + "&secondary_user_name=Ravi%20Kumar&secondary_user_phone=9811122233&secondary_user_email=ravi@example.com");
        // "%2B" is the URL-encoded "+", so the blood group arrives as "B+".
        api("saveProfileDataV2?userId=" + EMAIL + "&gender=Female&city=Vizag&state=Andhra%20Pradesh&bloodGroup=B%2B");
    }

    HomeActivity signIn(String email, String password) throws Exception {
        // With an e-mail saved, the launch shows the Sign In screen.
        saved("Email", email);
        final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScreen(app, R.id.ll_main, SignInFragment.class);
        type(app, R.id.email, email);
        type(app, R.id.password, password);
        tap(app, R.id.btn_login);
        return home(app);
    }

    /* Taps that entry of the left drawer and waits for the screen it leads to. */
    @SuppressWarnings("unchecked")
    static void menu(HomeActivity home, String entry, Class<?> screen) throws Exception {
        home.drawer.openDrawer(GravityCompat.START);
        ListView nav = (ListView) home.findViewById(R.id.nav_list);
        // getPosition gives -1 for a label that is not in the adapter.
        int i = ((ArrayAdapter<String>) nav.getAdapter()).getPosition(entry);
        // A fresh row view is built for the tap, and the position also serves as the id.
        nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, i);
        waitForScreen(home, R.id.home_container, screen);
    }

    HomeActivity open(String entry, Class<?> screen) throws Exception {
        HomeActivity home = signIn(EMAIL, "secret1");
        menu(home, entry, screen);
        return home;
    }

    static void go(HomeActivity home, int id, Class<?> screen) throws Exception {
        tap(home, id);
        waitForScreen(home, R.id.home_container, screen);
    }

    /* "Yes" to the platform AlertDialog the contact lists ask with. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's handler run, along with everything it posts.
        idle();
    }

    /* "Yes" to that alert, and only its handler runs: the request goes out, no answer is handled yet. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs just the next queued task, unlike idle(), which would also handle the answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /* The screen's back button, at once: the screen is gone before an answer on its way is handled. */
    static void leave(HomeActivity home) {
        home.findViewById(R.id.backButton).performClick();
        // Makes the back navigation's fragment pop happen now rather than on a later looper pass.
        home.getSupportFragmentManager().executePendingTransactions();
    }

    static String profile() throws Exception {
        return api("fetchUserProfileData?userId=" + EMAIL);
    }

    static JSONArray profile(String list) throws Exception {
        // Throws JSONException if the profile has no list under this key.
        return new JSONObject(profile()).getJSONArray(list);
    }
}
