package in.nortatec.safedriveapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.nortatec.safedriveapp.utils.Utils;
import safedrive.server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/* The app against the replacement server of stubs/, driven as a person would: type, tap, wait, read. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected StubServer server;
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Every test starts from the seed data. The server writes its log into log, which otp()
        // searches.
        server = new StubServer(new FileReader("stubs/seed.json"), new PrintStream(log, true));
        // The port is taken from the same safedrive.baseUrl property that api() calls.
        server.start(URI.create(System.getProperty("safedrive.baseUrl")).getPort());
    }

    @After
    public void stopServer() {
        // Closes a loader still open when a test ends, so it cannot carry over into the next test.
        Utils.hideLoader();
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The wait gives up after 15 s. It checks every 20 ms and runs the main looper each round,
        // because answers are delivered on the main thread.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static Fragment screen(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected static void waitForScreen(final FragmentActivity activity, final int containerId, final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // Requires the fragment to be resumed too, since it can be found in the container
                // before its transaction has finished.
                return type.isInstance(screen(activity, containerId)) && screen(activity, containerId).isResumed();
            }
        });
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /* The alert on top (not the loader, a ProgressDialog), once one shows. */
    protected static AlertDialog alert() throws Exception {
        // The check is for the support AlertDialog class, so the loader never matches it.
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /* Taps a button of the alert on top and returns its message. */
    protected static String answer(int button) throws Exception {
        AlertDialog dialog = alert();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    /* Taps the button, the phone turns (the activity is made anew) before the answer comes, then waits for that answer. */
    protected static void turnBeforeTheAnswer(ActivityController<?> phone, int button) throws Exception {
        phone.get().findViewById(button).performClick();
        // The loader is captured before recreate(), so the wait watches the dialog of the request
        // already sent.
        final Dialog loader = ShadowDialog.getLatestDialog();
        phone.recreate();
        waitFor("the answer", () -> !loader.isShowing());
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /* The last OTP the server "sent by SMS" to that phone. */
    protected String otp(String phone) {
        // The last match wins, so this returns the newest OTP, or null if none was logged. The
        // phone number goes into the regex as written, which works for digits.
        Matcher m = Pattern.compile("OTP (\\d+) for " + phone).matcher(log.toString());
        String otp = null;
        while (m.find()) otp = m.group(1);
        return otp;
    }

    /* A call to the replacement server from outside the app (another phone, a browser); its JSON answer. */
    protected static String api(String pathAndQuery) throws Exception {
        java.io.InputStream in = new java.net.URL(System.getProperty("safedrive.baseUrl") + pathAndQuery).openStream();
        try {
            // The "\\A" delimiter makes the whole body a single token.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /* An account that signed up, verified its phone and added the first seed tracker. */
    protected void account(String email, String phone, String password) throws Exception {
        // Only the password is encoded; the email and phone are placed in the query as given.
        api("signup?emailId=" + email + "&password=" + android.net.Uri.encode(password) + "&phoneno=" + phone);
        // Uses the OTP that the server logged when signup ran above.
        api("verifyOTP?userId=" + email + "&smsOtp=" + otp(phone));
        api("addVehicleV2?userId=" + email + "&IMEINumber=866104020000011");
    }

    /* The preferences the app would have saved by then: key, value, key, value, ... */
    protected static void saved(String... keyValues) {
        // Expects an even count; an odd one throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            Utils.setDefaults(keyValues[i], keyValues[i + 1], org.robolectric.RuntimeEnvironment.getApplication());
        }
    }
}
