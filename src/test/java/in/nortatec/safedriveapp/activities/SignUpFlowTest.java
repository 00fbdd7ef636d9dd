/*
 * Checks how MainActivity routes a launch from saved preferences and drives the sign-up steps,
 * phone OTP, e-mail verification and Add Device, up to Personal Details, against the test server
 * from ServerTest. Most tests register the user on the server and seed the preferences the app
 * would have saved, then relaunch at the saved step through resumeAt, which also accepts the
 * resume dialog. Assertions read the fragment in ll_main, view texts, the Application's
 * preferences and the server log. Two tests stop the server and turn the phone with a request
 * pending, and check that the screens get past the failure.
 */
package in.nortatec.safedriveapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.ServerTest;
import in.nortatec.safedriveapp.fragments.AddDeviceFragment;
import in.nortatec.safedriveapp.fragments.ConfirmNumberFragment;
import in.nortatec.safedriveapp.fragments.FAQFragment;
import in.nortatec.safedriveapp.fragments.PersonalDetailsFragment;
import in.nortatec.safedriveapp.fragments.ResetPasswordOtpFragment;
import in.nortatec.safedriveapp.fragments.SignInFragment;
import in.nortatec.safedriveapp.fragments.SignUpFragment;
import in.nortatec.safedriveapp.fragments.VerificationStatusFragment;
import in.nortatec.safedriveapp.fragments.VerifyOTPFragment;
import in.nortatec.safedriveapp.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* J1-J5: launch routing and the sign-up steps up to Personal Details, driven through MainActivity. */
public class SignUpFlowTest extends ServerTest {

    static final String EMAIL = "ravi@example.com", PHONE = "9876543210";
    /**
     * Preferences are read through the Application, so checks still work after an activity has
     * finished or been replaced.
     */
    final Application app = RuntimeEnvironment.getApplication();

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /* A user registered with the server, with the preferences the app saved, relaunched at lastScreen (dialog: OK). */
    MainActivity resumeAt(String lastScreen, Class<?> screen) throws Exception {
        api("signup?emailId=" + EMAIL + "&password=secret1&phoneno=" + PHONE);
        // The saved LastScreen picks the step the relaunch offers to resume; OK on its dialog is
        // pressed before waiting for that screen.
        saved("Email", EMAIL, "Phone", PHONE, "LastScreen", lastScreen);
        MainActivity a = launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(a, R.id.ll_main, screen);
        return a;
    }

    /**
     * Reads a TextView inside a dialog, such as the alert title below; any other view type fails
     * the cast.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the view shows exactly this text; the text doubles as the wait's description.
     */
    void waitForText(final Activity a, final int id, final String text) throws Exception {
        waitFor(text, () -> text.equals(textOf(a, id)));
    }

    /**
     * Waits on the IMEI alone, then expects SIM and serial to be filled by that time.
     */
    void assertDevice(Activity a, String imei, String sim, String serial) throws Exception {
        waitForText(a, R.id.imei, imei);
        assertEquals(sim, textOf(a, R.id.sim_number));
        assertEquals(serial, textOf(a, R.id.serial_number));
    }

    /* The manual serial dialog of Add Device. */
    static void enterSerial(Activity a, String serial) {
        tap(a, R.id.btn_manual_entry);
        // The latest dialog is the one the manual-entry tap just opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.serial_number_edt)).setText(serial);
        d.findViewById(R.id.btn_submit).performClick();
        // Runs the work the submit posted, so the lookup is under way before the caller checks.
        idle();
    }

    @Test
    public void j1LaunchRouting() throws Exception {
        // With no preferences saved, a launch opens Sign Up.
        waitForScreen(launch(), R.id.ll_main, SignUpFragment.class);

        saved("Email", EMAIL);
        // A saved e-mail alone routes to Sign In.
        waitForScreen(launch(), R.id.ll_main, SignInFragment.class);

        // A pending reset wins over the saved e-mail and asks before opening the OTP screen.
        saved("PasswordReset", "PasswordReset");
        MainActivity a = launch();
        assertEquals("Reset Password", text(alert(), android.support.v7.appcompat.R.id.alertTitle));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(a, R.id.ll_main, ResetPasswordOtpFragment.class);
        // Help opens the FAQ over the reset screen, and back returns to it.
        tap(a, R.id.help_button);
        waitForScreen(a, R.id.ll_main, FAQFragment.class);
        a.onBackPressed();
        waitForScreen(a, R.id.ll_main, ResetPasswordOtpFragment.class);
        // Clearing the flag keeps the reset dialog out of the launches that follow.
        saved("PasswordReset", null);

        api("signup?emailId=" + EMAIL + "&password=secret1&phoneno=" + PHONE);
        saved("LastScreen", "addVehicle");                      // saved once a checked device was added
        // LastScreen addVehicle resumes at Add Device with no dialog answered.
        waitForScreen(launch(), R.id.ll_main, AddDeviceFragment.class);
        saved("LastScreen", "addDevice");
        a = launch();
        // addDevice asks first instead, with the form already behind the dialog.
        assertEquals("Sign Up Completion", text(alert(), android.support.v7.appcompat.R.id.alertTitle));
        waitForScreen(a, R.id.ll_main, AddDeviceFragment.class);
        // Cancel abandons the sign-up: the saved step, e-mail and phone are dropped and the
        // account is gone from the server.
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(a, R.id.ll_main, SignUpFragment.class);
        assertNull(Utils.getDefaults("Email", app));
        assertNull(Utils.getDefaults("LastScreen", app));
        assertNull(Utils.getDefaults("Phone", app));
        assertTrue(api("verifyEmailId?userId=" + EMAIL).contains("No account is registered"));

        // A logged-in flag sends the launch straight to HomeActivity and finishes MainActivity.
        saved("UserLoggedIn", "true");
        a = launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void j2SignUp() throws Exception {
        MainActivity a = launch();
        waitForScreen(a, R.id.ll_main, SignUpFragment.class);
        type(a, R.id.email, EMAIL);
        type(a, R.id.phone_no, PHONE);
        type(a, R.id.password, "secret1");
        type(a, R.id.confirm_password, "secret1");
        tap(a, R.id.btn_signup);
        // A valid sign-up sends an OTP to the phone and saves verifyOtp as the step to resume.
        waitForScreen(a, R.id.ll_main, VerifyOTPFragment.class);
        assertTrue(otp(PHONE) != null);
        assertEquals("verifyOtp", Utils.getDefaults("LastScreen", app));
        assertEquals(EMAIL, Utils.getDefaults("Email", app));
        // The password is not stored in preferences.
        assertNull(Utils.getDefaults("Password", app));
        assertFalse(log.toString().contains("secret1"));          // the password went in the body, not the URL
    }

    @Test
    public void signUpAndVerifyOtpOutliveATurnOfThePhoneBeforeAFailedAnswer() throws Exception {
        server.stop();                                            // no network: the requests fail
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(phone.get(), R.id.ll_main, SignUpFragment.class);
        type(phone.get(), R.id.email, EMAIL);
        type(phone.get(), R.id.phone_no, PHONE);
        type(phone.get(), R.id.password, "secret1");
        type(phone.get(), R.id.confirm_password, "secret1");
        // The sign-up goes to the stopped server and the phone is turned before the failure; the
        // new instance stays on Sign Up.
        turnBeforeTheAnswer(phone, R.id.btn_signup);
        waitForScreen(phone.get(), R.id.ll_main, SignUpFragment.class);

        // Preferences set as if sign-up had succeeded, so a fresh launch resumes at the OTP screen
        // with the server still down.
        saved("Email", EMAIL, "Phone", PHONE, "LastScreen", "verifyOtp");
        phone = Robolectric.buildActivity(MainActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(phone.get(), R.id.ll_main, VerifyOTPFragment.class);
        // Any six digits will do here, as the request cannot reach the server.
        type(phone.get(), R.id.otp_code, "123456");
        turnBeforeTheAnswer(phone, R.id.btn_verify);
        answer(DialogInterface.BUTTON_POSITIVE);                  // the turned phone asks again: OK goes on
        waitForScreen(phone.get(), R.id.ll_main, VerifyOTPFragment.class);
    }

    @Test
    public void j3VerifyPhoneAfterResendToChangedNumber() throws Exception {
        MainActivity a = resumeAt("verifyOtp", VerifyOTPFragment.class);
        // Kept to show that the resend issues a different code.
        String first = otp(PHONE);
        tap(a, R.id.resend_otp);
        waitForScreen(a, R.id.ll_main, ConfirmNumberFragment.class);
        assertEquals(PHONE, textOf(a, R.id.phone_number_text));
        // Change number lets a new phone be typed before resending.
        tap(a, R.id.change_number);
        type(a, R.id.phone, "9876501234");
        tap(a, R.id.btn_resend);
        assertEquals("OTP Resend successfully", answer(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(a, R.id.ll_main, VerifyOTPFragment.class);
        // The new code goes to the changed number, and that number replaces the saved phone.
        String second = otp("9876501234");
        assertTrue(second != null && !second.equals(first));
        assertEquals("9876501234", Utils.getDefaults("Phone", app));

        // Verifying with the second code moves on to Add Device and saves addDevice as the step.
        type(a, R.id.otp_code, second);
        tap(a, R.id.btn_verify);
        waitForScreen(a, R.id.ll_main, AddDeviceFragment.class);
        assertEquals("addDevice", Utils.getDefaults("LastScreen", app));
    }

    @Test
    public void j4EmailVerificationStatus() throws Exception {
        final MainActivity a = resumeAt("otpConfirmation", VerificationStatusFragment.class);
        // The first /verifyEmailId poll happens while the e-mail is unverified, so the proceed
        // button is still hidden.
        waitFor("first poll", () -> log.toString().contains("/verifyEmailId"));
        idle();
        assertFalse(shown(a, R.id.btn_proceed));
        // The server logs the mailed link; group 1 is its path with the token, which api then
        // calls as if the user opened it.
        Matcher link = Pattern.compile("E-mail verification link for " + EMAIL + ": http\\S+/(verifyEmail\\?token=\\w+)").matcher(log.toString());
        assertTrue(link.find());
        assertTrue(api(link.group(1)).contains("Success"));   // the user opens the mailed link
        // Each attempt advances the main looper by one second, so the poll timer fires within a
        // few attempts and picks up the verification.
        waitFor("verified", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the 5 s poll
            return shown(a, R.id.btn_proceed);
        });
        assertTrue(shown(a, R.id.verification_done_icon));
        tap(a, R.id.btn_proceed);
        waitForScreen(a, R.id.ll_main, AddDeviceFragment.class);
        assertEquals("addDevice", Utils.getDefaults("LastScreen", app));
    }

    @Test
    public void j5AddDeviceByScanSaveExitAndProceed() throws Exception {
        MainActivity a = resumeAt("addDevice", AddDeviceFragment.class);
        // the scanner app on the phone; camera access asked for on the first scan
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers an app that answers the SCAN intent, so the scan has something to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        tap(a, R.id.btn_scan);
        // The first scan asks for camera access before scanning.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(a).getNextStartedActivityForResult();                      // the system's permission prompt: Allow
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Feeding the grant back to the activity starts the scan.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanner's result comes back as SCAN_RESULT, and the device it names fills the form.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SAFEDRIVE-QR-200011"));
        assertDevice(a, "866104020000011", "9876500011", "SDR200011");

        // Save finishes the activity; the next launch asks, then shows the saved device again.
        tap(a, R.id.btn_save);
        assertTrue(a.isFinishing());
        a = launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(a, R.id.ll_main, AddDeviceFragment.class);
        assertDevice(a, "866104020000011", "9876500011", "SDR200011");

        server.stop();                                                      // no line, and the phone turned meanwhile
        // Proceed is sent with the server down, and the activity is recreated while it is pending.
        a.findViewById(R.id.btn_proceed).performClick();
        a.recreate();
        MainActivity turned = a;
        // Waits until Ion has no request left for the activity, so the failure has landed before
        // the server comes back.
        waitFor("the failed proceed", () -> Ion.getDefault(turned).getPendingRequestCount(turned) == 0);
        server.start(URI.create(System.getProperty("safedrive.baseUrl")).getPort());
        a = launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(a, R.id.ll_main, AddDeviceFragment.class);

        // Now proceed reaches the server, posts to /addVehicleV2 and moves on to Personal Details.
        tap(a, R.id.btn_proceed);
        waitForScreen(a, R.id.ll_main, PersonalDetailsFragment.class);
        assertTrue(log.toString().contains("POST /addVehicleV2"));
        assertEquals("signupPersonalDetails", Utils.getDefaults("LastScreen", app));
        // A primary user sees the secondary contacts section.
        assertTrue(shown(a, R.id.secondary_contacts_layout));
    }

    @Test
    public void j5ManualSerialThenSkipAsSecondaryUser() throws Exception {
        // A second account that, once saved below, lists the test's phone as its secondary user.
        api("signup?emailId=asha@example.com&password=secret2&phoneno=9123456789");
        MainActivity a = resumeAt("addDevice", AddDeviceFragment.class);
        api("saveSecondaryUser?userId=asha@example.com&name=Ravi&mobile=" + PHONE);
        enterSerial(a, "SDR200029");
        assertDevice(a, "866104020000029", "9876500029", "SDR200029");

        // Skip marks this user as a secondary user and goes to Personal Details without the
        // secondary contacts section.
        tap(a, R.id.btn_skip);
        waitForScreen(a, R.id.ll_main, PersonalDetailsFragment.class);
        assertEquals("true", Utils.getDefaults("SecondaryUser", app));
        assertEquals("signupPersonalDetails", Utils.getDefaults("LastScreen", app));
        assertFalse(shown(a, R.id.secondary_contacts_layout));
    }

    @Test
    public void signUpRejectsBadFieldsAndRegisteredEmail() throws Exception {
        MainActivity a = launch();
        waitForScreen(a, R.id.ll_main, SignUpFragment.class);
        type(a, R.id.email, "ravi@");
        type(a, R.id.phone_no, "98765");
        type(a, R.id.password, "abc");
        type(a, R.id.confirm_password, "abd");
        tap(a, R.id.btn_signup);
        // Each of the four field errors shows, and no sign-up is sent.
        for (int id : new int[]{R.id.error_email, R.id.error_phone, R.id.error_password, R.id.error_password_confirm}) {
            assertTrue(shown(a, id));
        }
        assertFalse(log.toString().contains("/signup"));

        api("signup?emailId=" + EMAIL + "&password=secret1&phoneno=" + PHONE);
        type(a, R.id.email, EMAIL);
        type(a, R.id.phone_no, "9123456789");
        type(a, R.id.password, "secret1");
        type(a, R.id.confirm_password, "secret1");
        tap(a, R.id.btn_signup);
        // A registered e-mail is refused by the server in a dialog, not by the e-mail field's
        // error, and the screen stays.
        assertEquals("The e-mail " + EMAIL + " is already registered", answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(shown(a, R.id.error_email));
        waitForScreen(a, R.id.ll_main, SignUpFragment.class);
    }

    @Test
    public void verifyOtpShowsWrongOtp() throws Exception {
        MainActivity a = resumeAt("verifyOtp", VerifyOTPFragment.class);
        type(a, R.id.otp_code, "000000");
        tap(a, R.id.btn_verify);
        // A wrong code shows the OTP field's error, and the screen stays.
        waitFor("the OTP error", () -> shown(a, R.id.error_otp));
        waitForScreen(a, R.id.ll_main, VerifyOTPFragment.class);
    }

    @Test
    public void addDeviceRejectsUnknownDevice() throws Exception {
        MainActivity a = resumeAt("addDevice", AddDeviceFragment.class);
        enterSerial(a, "XYZ999999");
        // The refusal names 999999, the digits of the serial typed, and the IMEI field stays
        // empty.
        assertEquals("No SafeDrive device found for 999999", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", textOf(a, R.id.imei));
    }
}
