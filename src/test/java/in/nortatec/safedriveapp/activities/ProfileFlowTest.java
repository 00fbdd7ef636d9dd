/*
 * Robolectric tests that drive MainActivity through the later sign-up steps: personal details,
 * basic profile, emergency contact, secondary user, service activation and the FAQ. Each test
 * checks the screen that follows, and most also check the saved LastScreen value, the rows in
 * DatabaseHelper and the profile the test server returns. Most tests enter through resumeAt, which
 * seeds a saved step, launches, clears the completion prompt and waits for that step's fragment
 * before typing and tapping begin. ContactsApp is registered as the contacts authority only where
 * the contact picker is used, and it returns data only for contact id 7.
 */
package in.nortatec.safedriveapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.ServerTest;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.fragments.ActivateServiceFragment;
import in.nortatec.safedriveapp.fragments.AddSecondaryUserFragment;
import in.nortatec.safedriveapp.fragments.EmergencyContactFragment;
import in.nortatec.safedriveapp.fragments.FAQFragment;
import in.nortatec.safedriveapp.fragments.PersonalDetailsFragment;
import in.nortatec.safedriveapp.fragments.ProfileBasicInfoFragment;
import in.nortatec.safedriveapp.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* J6-J8 and J11: the sign-up steps after the device, each reached as a relaunch reaches it. */
public class ProfileFlowTest extends ServerTest {

    /**
     * These values serve as the account, as the saved defaults and as the server lookup key. PHONE
     * is later typed as a secondary number so that the app refuses it as the user's own number.
     */
    private static final String EMAIL = "meera@example.com", PHONE = "9876543210";

    /* The phone's contacts app: one contact, Asha Rao (id 7), with one number. */
    public static class ContactsApp extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The number row is added only if the selection equals Phone.CONTACT_ID + " = 7" character
         * for character, so a selection with different spacing gets an empty but valid cursor. Any
         * URI outside Phone.CONTENT_URI is treated as a contact lookup by id.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
                if ((Phone.CONTACT_ID + " = 7").equals(selection)) phones.addRow(new Object[] {"7", "9123456780", "2"});
                return phones;
            }
            // A contact lookup for an id other than 7 returns the columns with no rows.
            MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            if ("7".equals(uri.getLastPathSegment())) contact.addRow(new Object[] {"7", "Asha Rao", "1"});
            return contact;
        }
        /**
         * The provider is read-only: every write method is a no-op that returns null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /* A relaunch with the saved step: the "Sign Up Completion" dialog (OK only closes it), then that step's screen. */
    private static MainActivity resumeAt(String lastScreen, Class<?> screen) throws Exception {
        // The values must be saved before buildActivity, because setup() runs the start-up code
        // that reads them to decide where to resume.
        saved("Email", EMAIL, "Phone", PHONE, "LastScreen", lastScreen);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pressing OK dismisses the prompt, and its returned text proves it was the unfinished
        // sign-up prompt and not some other dialog.
        String asked = answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(asked, asked.startsWith("Your sign up is not complete"));
        // The step's fragment is only checked after the prompt closes; until then ll_main may not
        // hold it yet.
        waitForScreen(app, R.id.ll_main, screen);
        return app;
    }

    /**
     * After setSelection the looper is idled so the spinner's selection callback has run before
     * the next field is typed.
     */
    private static void pick(MainActivity app, int spinner, int position) {
        ((Spinner) app.findViewById(spinner)).setSelection(position);
        idle();
    }

    /**
     * Covers picking the first emergency contact with the contact picker, then typing a second
     * contact and a secondary email in the same form.
     */
    @Test
    public void personalDetailsWithAPickedContactLeadToActivateService() throws Exception {
        account(EMAIL, PHONE, "secret1");
        // The provider is registered before launch so the picker result's content URI resolves to
        // ContactsApp.
        Robolectric.setupContentProvider(ContactsApp.class, "com.android.contacts");
        MainActivity app = resumeAt("signupPersonalDetails", PersonalDetailsFragment.class);
        // READ_CONTACTS is granted before the button is tapped, so the tap goes straight to the
        // picker.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        type(app, R.id.fullname, "Meera Iyer");
        tap(app, R.id.emergency_contacts_btn);
        // The picker intent has no real receiver, so the test returns the result by hand.
        // Contacts/7 is the only id ContactsApp can resolve.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        idle();
        // The name comes from the contact row. The number stored later comes from the separate
        // Phone query.
        assertEquals("Asha Rao", ((TextView) app.findViewById(R.id.contactname1)).getText().toString());
        type(app, R.id.relationship, "Sister");
        type(app, R.id.contactname2, "Ravi Kumar");
        type(app, R.id.contactphone2, "9811122233");
        type(app, R.id.email, "ravi@example.com");
        tap(app, R.id.btn_proceed);
        waitForScreen(app, R.id.ll_main, ActivateServiceFragment.class);

        // LastScreen moving to activateService means a relaunch would resume at the final step.
        assertEquals("activateService", Utils.getDefaults("LastScreen", app));
        DatabaseHelper db = new DatabaseHelper(app);
        // This number exists only in the Phone cursor, so its presence proves the Phone query used
        // the exact selection.
        assertEquals("9123456780", db.getEmergencyContacts().get(0).getMobileNo());
        assertEquals("Ravi Kumar", db.getSecondaryUsers().get(0).getName());
        String profile = api("fetchUserProfileData?userId=" + EMAIL);
        assertTrue(profile, profile.contains("\"userName\":\"Meera Iyer\"") && profile.contains("\"name\":\"Asha Rao\"")
                && profile.contains("\"emailId\":\"ravi@example.com\""));
    }

    /**
     * Walks basic info, emergency contact and secondary user in order, relaunching once midway to
     * prove the saved step resumes.
     */
    @Test
    public void profileChainGoesThroughEmergencyContactAndSecondaryUserSteps() throws Exception {
        account(EMAIL, PHONE, "secret1");
        saved("Email", EMAIL, "Phone", PHONE);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.showFragment(FragmentEnum.PROFILE_BASIC);        // nothing in the app requests this screen
        waitForScreen(app, R.id.ll_main, ProfileBasicInfoFragment.class);

        type(app, R.id.fullname, "Meera Iyer");
        tap(app, R.id.dob);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month in updateDate is zero-based, so 4 gives May, which is shown as "17 May 1990".
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("17 May 1990", ((TextView) app.findViewById(R.id.dob)).getText().toString());
        // The server check after Proceed is what ties these spinner positions to the stored
        // gender, state and language values.
        pick(app, R.id.gender, 2);
        pick(app, R.id.blood_gp, 1);
        pick(app, R.id.state, 1);
        pick(app, R.id.primary_language, 1);
        pick(app, R.id.secondary_language, 3);
        type(app, R.id.city, "Vizag");
        tap(app, R.id.btn_proceed);
        waitForScreen(app, R.id.ll_main, EmergencyContactFragment.class);
        assertEquals("emergencyContacts", Utils.getDefaults("LastScreen", app));
        String profile = api("fetchUserProfileData?userId=" + EMAIL);
        assertTrue(profile, profile.contains("\"dateOfBirth\":\"17 May 1990\"") && profile.contains("\"gender\":\"Female\"")
                && profile.contains("\"state\":\"Andhra Pradesh\"") && profile.contains("\"secondaryLanguage\":\"Hindi\""));

        type(app, R.id.contact_name, "Asha Rao");
        type(app, R.id.contact_phone, "9123456780");
        type(app, R.id.relationship, "Sister");
        tap(app, R.id.btn_save);
        waitForScreen(app, R.id.ll_main, AddSecondaryUserFragment.class);

        // The relaunch takes whatever LastScreen the emergency-contact save left. Landing on
        // AddSecondaryUserFragment shows that the value was "secondaryUser".
        app = resumeAt(Utils.getDefaults("LastScreen", app), AddSecondaryUserFragment.class);
        type(app, R.id.secondary_name, "Ravi Kumar");
        type(app, R.id.secondary_mobile, "9811122233");
        tap(app, R.id.btn_save);
        waitForScreen(app, R.id.ll_main, ActivateServiceFragment.class);
        assertEquals("activateService", Utils.getDefaults("LastScreen", app));
        profile = api("fetchUserProfileData?userId=" + EMAIL);
        // Both the emergency contact's relationship and the secondary user's mobile must have
        // reached the server.
        assertTrue(profile, profile.contains("\"relationship\":\"Sister\"") && profile.contains("\"mobile\":\"9811122233\""));
    }

    /**
     * With the server stopped, each Proceed fails after the activity is recreated. The test checks
     * that the form still leads back to a working screen.
     */
    @Test
    public void stepsOutliveATurnOfThePhoneBeforeAFailedAnswer() throws Exception {
        server.stop();                                            // no network: the requests fail
        saved("Email", EMAIL, "Phone", PHONE, "LastScreen", "signupPersonalDetails");
        // The controller is kept because after recreation phone.get() returns the new activity
        // instance. For the same reason, app is re-read before it is used again.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE);
        MainActivity app = phone.get();
        waitForScreen(app, R.id.ll_main, PersonalDetailsFragment.class);
        type(app, R.id.fullname, "Meera Iyer");
        type(app, R.id.contactname1, "Asha Rao");
        type(app, R.id.contactphone1, "9123456780");
        type(app, R.id.relationship, "Sister");
        // Proceed is tapped, and the activity is turned before the failing request answers.
        turnBeforeTheAnswer(phone, R.id.btn_proceed);
        answer(DialogInterface.BUTTON_POSITIVE);                  // the turned phone asks again: OK goes on
        // After the failure the user is still on the personal details step.
        waitForScreen(phone.get(), R.id.ll_main, PersonalDetailsFragment.class);

        app = phone.get();
        app.showFragment(FragmentEnum.PROFILE_BASIC);             // nothing in the app requests this screen
        waitForScreen(app, R.id.ll_main, ProfileBasicInfoFragment.class);
        type(app, R.id.fullname, "Meera Iyer");
        tap(app, R.id.dob);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Every spinner gets position 1; valid choices are all this path needs.
        for (int spinner : new int[] {R.id.gender, R.id.blood_gp, R.id.state, R.id.primary_language, R.id.secondary_language}) {
            pick(app, spinner, 1);
        }
        type(app, R.id.city, "Vizag");
        turnBeforeTheAnswer(phone, R.id.btn_proceed);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(phone.get(), R.id.ll_main, PersonalDetailsFragment.class);
    }

    /**
     * Activation starts HomeActivity and finishes MainActivity, and the finished state must
     * survive into the next launch.
     */
    @Test
    public void activateServiceOpensHomeAndTheNextLaunchGoesStraightThere() throws Exception {
        MainActivity app = resumeAt("activateService", ActivateServiceFragment.class);
        tap(app, R.id.btn_activate);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(app.isFinishing());
        // HomeActivity built from the exact started intent must not finish itself at once.
        assertFalse(Robolectric.buildActivity(HomeActivity.class, home).setup().get().isFinishing());

        // No step is seeded here, yet this fresh launch goes straight to Home, so activation was
        // stored.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void helpOpensTheFaqAndBackReturnsToTheStep() throws Exception {
        MainActivity app = resumeAt("emergencyContacts", EmergencyContactFragment.class);
        tap(app, R.id.help_button);
        waitForScreen(app, R.id.ll_main, FAQFragment.class);
        // The help button is hidden while the FAQ shows and comes back once back returns to the
        // step.
        assertFalse(shown(app, R.id.help_button));
        app.onBackPressed();
        waitForScreen(app, R.id.ll_main, EmergencyContactFragment.class);
        assertTrue(shown(app, R.id.help_button));
    }

    /**
     * Refusals must happen on the phone: none of these cases may send a save request.
     */
    @Test
    public void invalidDetailsAndContactsAreRefused() throws Exception {
        account(EMAIL, PHONE, "secret1");
        MainActivity app = resumeAt("signupPersonalDetails", PersonalDetailsFragment.class);
        // Only a malformed email is typed. Every required field is still empty, so all five error
        // views must show together.
        type(app, R.id.email, "ravi@");
        tap(app, R.id.btn_proceed);
        for (int error : new int[] {R.id.error_name, R.id.error_emergency_name, R.id.error_emergency_number,
                R.id.error_relationship, R.id.error_email}) {
            assertTrue(shown(app, error));
        }
        type(app, R.id.fullname, "Meera Iyer");
        type(app, R.id.contactname1, "Asha Rao");
        type(app, R.id.contactphone1, "9123456780");
        type(app, R.id.relationship, "Sister");
        // Using the account's own phone as a secondary number is refused with a dialog. The email
        // is cleared so its check cannot show an error first.
        type(app, R.id.contactname2, "Me Again");
        type(app, R.id.contactphone2, PHONE);
        type(app, R.id.email, "");
        tap(app, R.id.btn_proceed);
        assertEquals("You cannot add yourself as a secondary user", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen(app, R.id.ll_main) instanceof PersonalDetailsFragment);

        app = resumeAt("emergencyContacts", EmergencyContactFragment.class);
        type(app, R.id.contact_name, "Asha Rao");
        // A five-digit phone shows only the phone error; the name, which is filled, shows none.
        type(app, R.id.contact_phone, "91234");
        type(app, R.id.relationship, "Sister");
        tap(app, R.id.btn_save);
        assertTrue(shown(app, R.id.error_phone) && !shown(app, R.id.error_name));

        app = resumeAt("secondaryUser", AddSecondaryUserFragment.class);
        type(app, R.id.secondary_name, "Ravi Kumar");
        // A hyphenated mobile and an email with no @ are each refused.
        type(app, R.id.secondary_mobile, "98111-22233");
        type(app, R.id.secondary_email, "ravi.example.com");
        tap(app, R.id.btn_save);
        assertTrue(shown(app, R.id.error_mobile) && shown(app, R.id.error_email));
        // The request log holds neither save endpoint, so every refusal happened before any
        // network call.
        assertFalse(log.toString().contains("/saveEmergencyContact") || log.toString().contains("/saveSecondaryUser"));
    }
}
