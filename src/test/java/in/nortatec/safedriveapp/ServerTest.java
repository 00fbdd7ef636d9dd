package in.nortatec.safedriveapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        server = new StubServer(new FileReader("stubs/seed.json"), new PrintStream(log, true));
        server.start(URI.create(System.getProperty("safedrive.baseUrl")).getPort());
    }

    @After
    public void stopServer() {
        Utils.hideLoader();
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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

    /* The message of the dialog on top, once one shows. */
    protected static String waitForDialog() throws Exception {
        final Dialog[] shown = new Dialog[1];
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                shown[0] = dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null ? dialog : null;
                return shown[0] != null;
            }
        });
        String message = ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
        shown[0].dismiss();
        return message;
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /* The last OTP the server "sent by SMS" to that phone. */
    protected String otp(String phone) {
        Matcher m = Pattern.compile("OTP (\\d+) for " + phone).matcher(log.toString());
        String otp = null;
        while (m.find()) otp = m.group(1);
        return otp;
    }
}
