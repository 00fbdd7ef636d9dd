/*
 * Drives sign-in and the OTP password reset through MainActivity under Robolectric, against the
 * test server that ServerTest supplies. Each test seeds an account and saved preferences, launches
 * the activity so it opens on Sign In, then types, taps and waits for the fragment in ll_main to
 * change. Results are checked in three places: the started HomeActivity intent, the app's
 * preferences and local database, and the server's request log. Two tests stop and restart the
 * server around a turn of the phone to check that the reset screens get past a failed request.
 */
package in.nortatec.safedriveapp.activities;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.concurrent.Callable;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.ServerTest;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.ForgotPasswordFragment;
import in.nortatec.safedriveapp.fragments.PasswordResetFragment;
import in.nortatec.safedriveapp.fragments.ResetPasswordOtpFragment;
import in.nortatec.safedriveapp.fragments.SignInFragment;
import in.nortatec.safedriveapp.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* J9 sign in and J10 password reset, from the Sign In screen a launch with a saved e-mail opens. */
public class SignInFlowTest extends ServerTest {

    private static final String EMAIL = "meera@example.com", PHONE = "9876543210";

    /**
     * Builds MainActivity through its full setup lifecycle; with only Email saved, the tests
     * expect it to open on Sign In.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns right after the tap, before any answer, so callers check the outcome themselves.
     */
    private static void signIn(MainActivity app, String email, String password) {
        type(app, R.id.email, email);
        type(app, R.id.password, password);
        tap(app, R.id.btn_login);
    }

    /**
     * Polls until MainActivity has started another activity and asserts it is HomeActivity; the
     * intent is returned so the test can build HomeActivity from it.
     */
    private static Intent waitForHome(final MainActivity app) throws Exception {
        // A one-element array lets the anonymous Callable hand back the intent, since it can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor("HomeActivity", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent off the shadow's queue, so once seen
                // here it is not returned again.
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void signInFillsTheLocalTablesAndOpensHome() throws Exception {
        account(EMAIL, PHONE, "Rain&Sun+9");
        // Profile, emergency contact and secondary user are stored on the server before launch so
        // that sign-in has them to copy into the local tables checked at the end.
        api("saveProfileDataV3?username=" + EMAIL + "&fullName=Meera%20Iyer&emergency_contact_name=Asha"
                + "&emergency_contact_phone=9123456780&emergency_contact_relation=Sister"
                + "&secondary_user_name=Ravi&secondary_user_phone=9811122233&secondary_user_email=ravi@example.com");
        saved("Email", EMAIL);
        MainActivity app = launch();
        waitForScreen(app, R.id.ll_main, SignInFragment.class);

        signIn(app, EMAIL, "Rain&Sun+9");                   // '&' and '+' reach the server as typed
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, waitForHome(app)).setup().get();

        // Sign In is finished once Home is started.
        assertTrue(app.isFinishing());
        assertEquals("Meera Iyer", home.userNameTV.getText().toString());
        assertEquals("true", Utils.getDefaults("UserLoggedIn", app));
        // The password is not kept in preferences after signing in.
        assertNull(Utils.getDefaults("Password", app));
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(PHONE, db.getUserData(EMAIL).getPhone());
        assertEquals("Asha", db.getEmergencyContacts().get(0).getName());
        assertEquals("Sister", db.getEmergencyContacts().get(0).getRelationship());
        assertEquals("ravi@example.com", db.getSecondaryUsers().get(0).getEmailId());
    }

    @Test
    public void passwordResetByOtpThenOnlyTheNewPasswordSignsIn() throws Exception {
        account(EMAIL, PHONE, "secret1");
        saved("Email", EMAIL);
        MainActivity app = launch();
        waitForScreen(app, R.id.ll_main, SignInFragment.class);

        tap(app, R.id.forgot_password);
        waitForScreen(app, R.id.ll_main, ForgotPasswordFragment.class);
        type(app, R.id.emailId, EMAIL);
        tap(app, R.id.btn_submit);
        waitForScreen(app, R.id.ll_main, ResetPasswordOtpFragment.class);
        // The PasswordReset preference marks a reset in progress; it is cleared once the new
        // password is accepted, as checked below.
        assertEquals("PasswordReset", Utils.getDefaults("PasswordReset", app));

        type(app, R.id.otp_code, otp(PHONE));
        tap(app, R.id.btn_verify);
        waitForScreen(app, R.id.ll_main, PasswordResetFragment.class);
        type(app, R.id.password, "newpass9");
        type(app, R.id.confirm_password, "newpass9");
        tap(app, R.id.btn_submit);
        waitForScreen(app, R.id.ll_main, SignInFragment.class);
        assertNull(Utils.getDefaults("PasswordReset", app));

        signIn(app, EMAIL, "secret1");
        // The old password is now refused with a dialog, and Sign In stays for the second attempt.
        assertEquals("Wrong password", answer(DialogInterface.BUTTON_POSITIVE));
        signIn(app, EMAIL, "newpass9");
        waitForHome(app);
        assertFalse(log.toString().contains("newpass9"));         // reset and sign-in sent it in the body, not the URL
    }

    @Test
    public void resetScreensOutliveATurnOfThePhoneBeforeAFailedAnswer() throws Exception {
        account(EMAIL, PHONE, "secret1");
        api("forgotPassword?userId=" + EMAIL);
        // Seeded as if a reset had been started: the server was asked for it and the flag saved,
        // so the launch asks to resume.
        saved("Email", EMAIL, "PasswordReset", "PasswordReset");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(phone.get(), R.id.ll_main, ResetPasswordOtpFragment.class);
        server.stop();                                            // the network goes: the requests fail
        type(phone.get(), R.id.otp_code, otp(PHONE));
        // The verify request goes to the stopped server, and the phone is turned before its
        // failure comes back.
        turnBeforeTheAnswer(phone, R.id.btn_verify);
        answer(DialogInterface.BUTTON_POSITIVE);                  // the turned phone asks again: go on with the reset
        waitForScreen(phone.get(), R.id.ll_main, ResetPasswordOtpFragment.class);
        // Restarts the server on the port of the base URL the app was given, so its requests reach
        // it again.
        server.start(URI.create(System.getProperty("safedrive.baseUrl")).getPort());   // and comes back
        type(phone.get(), R.id.otp_code, otp(PHONE));
        tap(phone.get(), R.id.btn_verify);
        waitForScreen(phone.get(), R.id.ll_main, PasswordResetFragment.class);

        server.stop();
        type(phone.get(), R.id.password, "newpass9");
        type(phone.get(), R.id.confirm_password, "newpass9");
        // The same failure on the new-password screen; this time Cancel on the repeated dialog
        // abandons the reset.
        turnBeforeTheAnswer(phone, R.id.btn_submit);
        answer(DialogInterface.BUTTON_NEGATIVE);                  // the turned phone asks again: Cancel, to Sign In
        waitForScreen(phone.get(), R.id.ll_main, SignInFragment.class);
        tap(phone.get(), R.id.forgot_password);
        waitForScreen(phone.get(), R.id.ll_main, ForgotPasswordFragment.class);
        type(phone.get(), R.id.emailId, EMAIL);
        // Asking for a reset with no server also ends back on Sign In, with no dialog answered in
        // between.
        turnBeforeTheAnswer(phone, R.id.btn_submit);
        waitForScreen(phone.get(), R.id.ll_main, SignInFragment.class);
    }

    @Test
    public void signInChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        account(EMAIL, PHONE, "secret1");
        saved("Email", EMAIL);
        MainActivity app = launch();
        waitForScreen(app, R.id.ll_main, SignInFragment.class);

        // Empty fields are caught on the device: both errors show and no /signin request reaches
        // the log.
        signIn(app, "", "");
        assertTrue(shown(app, R.id.error_email) && shown(app, R.id.error_password));
        assertFalse(log.toString().contains("/signin"));

        signIn(app, EMAIL, "secret2");
        assertEquals("Wrong password", answer(DialogInterface.BUTTON_POSITIVE));
        // A refused sign-in leaves Sign In showing, starts nothing and sets no logged-in flag.
        assertTrue(screen(app, R.id.ll_main) instanceof SignInFragment);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(Utils.getDefaults("UserLoggedIn", app));
    }

    @Test
    public void resetRefusesAWrongOtpAndBadNewPasswords() throws Exception {
        account(EMAIL, PHONE, "secret1");
        // Seeds a pending reset as in the previous test, so the launch dialog leads straight to
        // the OTP screen.
        api("forgotPassword?userId=" + EMAIL);
        saved("Email", EMAIL, "PasswordReset", "PasswordReset");
        MainActivity app = launch();
        answer(DialogInterface.BUTTON_POSITIVE);                                     // "Reset Password": OK goes on
        waitForScreen(app, R.id.ll_main, ResetPasswordOtpFragment.class);

        type(app, R.id.otp_code, "000000");              // OTPs are 100000-999999
        tap(app, R.id.btn_verify);
        assertEquals("Wrong OTP", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen(app, R.id.ll_main) instanceof ResetPasswordOtpFragment);

        type(app, R.id.otp_code, otp(PHONE));
        tap(app, R.id.btn_verify);
        waitForScreen(app, R.id.ll_main, PasswordResetFragment.class);
        type(app, R.id.password, "abc");
        type(app, R.id.confirm_password, "abc");
        tap(app, R.id.btn_submit);
        // A three-letter password is refused on its own field, while the matching confirmation
        // raises no error.
        assertTrue(shown(app, R.id.error_password) && !shown(app, R.id.error_password_confirm));
        type(app, R.id.password, "abcdef");
        type(app, R.id.confirm_password, "abcdeg");
        tap(app, R.id.btn_submit);
        // A six-letter password passes, and only the mismatched confirmation is flagged.
        assertTrue(!shown(app, R.id.error_password) && shown(app, R.id.error_password_confirm));

        // Neither bad form sent a reset, so the original password still signs in on the server.
        assertFalse(log.toString().contains("/resetPassword"));
        assertTrue(api("signin?email=" + EMAIL + "&password=secret1").contains("Success"));
    }
}
