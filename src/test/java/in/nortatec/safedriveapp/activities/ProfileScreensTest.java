/*
 * Robolectric tests for the signed-in profile screens opened from HomeActivity's drawer. They
 * cover viewing and editing the profile (speed-dial contact, photo, alerts, whitelist numbers),
 * changing the passcode, deleting the account, and listing, adding, editing and deleting emergency
 * contacts and secondary users. Each test first seeds an account with meera(), then opens a drawer
 * entry and checks the screen, DatabaseHelper and the server's profile. Phonebook answers contact
 * queries, and pickedAndCropped plays the gallery and crop apps. Several tests stop the server or
 * leave a screen mid-request to check that late or failed answers change no stored data.
 */
package in.nortatec.safedriveapp.activities;

import android.app.Activity;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.*;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.*;
import in.nortatec.safedriveapp.utils.Utils;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/* J20 profile, J21 emergency contacts, J22 secondary users, and their refusals: from the signed-in Home's drawer. */
public class ProfileScreensTest extends HomeDrawer {

    /* The phone's contacts app: Raghav Iyer (id 7) and his number. */
    public static class Phonebook extends ContentProvider {
        /**
         * Contact queries only ever read from this provider, so it needs no setup.
         */
        public boolean onCreate() { return true; }
        /**
         * Phone URIs get only contact id and number columns, with no type column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones ? new String[] {Phone.CONTACT_ID, Phone.NUMBER}
                    : new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            // The selection must be exactly "contact_id=7" with no spaces. Any other selection
            // returns an empty cursor.
            if (phones && "contact_id=7".equals(selection)) c.addRow(new Object[] {"7", "+91 90000 12345"});
            // Any non-Phone URI is a contact lookup and matches only when its last segment is "7".
            if (!phones && "7".equals(uri.getLastPathSegment())) c.addRow(new Object[] {"7", "Raghav Iyer", "1"});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Covers the speed-dial picker, an abandoned photo pick, a full edit, removing the photo, and
     * a delete that fails while the activity is recreated.
     */
    @Test
    public void profileShowsTheUserSetsASpeedDialContactAndSavesEditedDetails() throws Exception {
        meera();
        Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
        final HomeActivity home = open("Profile", MyProfileFragment.class);
        assertEquals("Meera Iyer", text(home, R.id.username));
        assertEquals("Vizag, Andhra Pradesh", text(home, R.id.address));

        tap(home, R.id.speeddial_name);
        // Tapping the speed-dial name first asks for READ_CONTACTS, and the picker is started only
        // after permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_CONTACTS}, asked.requestedPermissions);
        shadowOf(home.getApplication()).grantPermissions(READ_CONTACTS);  // "Allow"
        // The permission callback is invoked by hand with GRANTED, and that is what starts the
        // picker read on the next line.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        idle();
        assertEquals("Raghav Iyer", text(home, R.id.speeddial_name));
        assertEquals("+91 90000 12345", text(home, R.id.speeddial_number));
        final DatabaseHelper db = new DatabaseHelper(home);
        // The save is asynchronous, so the test polls the local row until the picked name appears.
        waitFor("saveProfileData", () -> "Raghav Iyer".equals(db.getUserData(EMAIL).getSpeedDialName()));
        assertTrue(profile().contains("\"speedDialNumber\":\"+91 90000 12345\""));

        go(home, R.id.btn_edit_basicinfo, EditProfileBasicInfo.class);
        pickedAndCropped(home);                                                 // a photo picked, then left unsaved
        go(home, R.id.btn_back, MyProfileFragment.class);
        go(home, R.id.btn_edit_basicinfo, EditProfileBasicInfo.class);
        type(home, R.id.username, "Meera R Iyer");
        type(home, R.id.city, "Bengaluru");
        ((Spinner) home.findViewById(R.id.state)).setSelection(
                Arrays.asList(home.getResources().getStringArray(R.array.indian_states)).indexOf("Karnataka"));
        type(home, R.id.whitelist_number1, "9876500099");
        tap(home, R.id.alert_status);
        ((SeekBar) home.findViewById(R.id.seekBar_alert_radius)).setProgress(290);  // snaps to 500 m
        tap(home, R.id.speed_alert_status);
        ((SeekBar) home.findViewById(R.id.seekBar_alert_speed)).setProgress(102);  // 100 km/h
        go(home, R.id.btn_proceed, MyProfileFragment.class);
        // userNameTV is read straight from the activity because the header name must update too,
        // not just the form.
        assertEquals("Meera R Iyer", home.userNameTV.getText().toString());
        assertEquals("Bengaluru, Karnataka", text(home, R.id.address));
        // The typed ten-digit number 9876500099 is stored and shown with the 91 prefix, as
        // 919876500099.
        assertEquals("919876500099", text(home, R.id.whitelist_number1));
        assertTrue(((CheckBox) home.findViewById(R.id.alert_status)).isChecked());
        // The speed seek bar set to 102 shows as 100 out of a 200 km/h range.
        assertEquals("100/200kmph", text(home, R.id.alert_speed));
        String saved = profile();
        for (String field : new String[] {"userName\":\"Meera R Iyer", "state\":\"Karnataka", "distance\":\"500",
                "alert_location\":\"1", "speed_alert\":\"1", "speed_alert_values\":\"100", "whitelistingnumber1\":\"919876500099"}) {
            assertTrue(field + " in " + saved, saved.contains("\"" + field + "\""));
        }
        // The earlier pick was left with back, so this save sends an empty profileImage.
        assertEquals("", new JSONObject(saved).getString("profileImage"));

        go(home, R.id.btn_edit_basicinfo, EditProfileBasicInfo.class);
        pickedAndCropped(home);                                                 // picked, then removed: the default picture
        tap(home, R.id.profile_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_image).performClick();
        go(home, R.id.btn_proceed, MyProfileFragment.class);
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        // The expected value is the default_profile drawable, compressed as JPEG at quality 100
        // and Base64-encoded with NO_WRAP, which is what removing the picture saves.
        BitmapFactory.decodeResource(home.getResources(), R.drawable.default_profile).compress(Bitmap.CompressFormat.JPEG, 100, none);
        assertEquals(Base64.encodeToString(none.toByteArray(), Base64.NO_WRAP), new JSONObject(profile()).getString("profileImage"));

        server.stop();                                                          // no line, and the phone turned meanwhile
        tap(home, R.id.delete_account);
        // The negative button of the confirmation is the DELETE choice.
        alert().getButton(BUTTON_NEGATIVE).performClick();                      // DELETE
        // Only one main-thread task runs, so the delete is under way but unanswered when the
        // activity is recreated.
        shadowOf(Looper.getMainLooper()).runOneTask();
        home.recreate();
        // The test passes once Ion has no pending request for this activity, meaning the failed
        // delete finished after recreation without hanging.
        waitFor("the failed delete", () -> Ion.getDefault(home).getPendingRequestCount(home) == 0);
    }

    /* A photo picked in the gallery, then cropped by the phone's crop app, which answers with no "data" bitmap. */
    private static void pickedAndCropped(HomeActivity home) throws Exception {
        // A 40x40 PNG is written with ImageIO into the app's cache so the gallery result points at
        // a real file.
        File photo = new File(home.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(home.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery3d";
        crop.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
        tap(home, R.id.profile_image);
        // The Gallery option in the photo dialog starts the gallery picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.Gallery).performClick();
        // The first result answers the gallery picker. The next started-for-result intent can then
        // only be the crop request, so the order of these two results matters.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The crop answer carries only EXTRA_OUTPUT, with no "data" bitmap.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
        idle();
    }

    @Test
    public void changedPasscodeSignsInThenTheDeletedAccountLeavesForSignUp() throws Exception {
        meera();
        final HomeActivity home = open("Profile", MyProfileFragment.class);
        go(home, R.id.change_password, PasswordResetFragment.class);
        type(home, R.id.password, "newpass9");
        type(home, R.id.confirm_password, "newpass9");
        go(home, R.id.btn_submit, MyProfileFragment.class);
        // The server must accept the new passcode and reject the old one.
        assertTrue(api("signin?email=" + EMAIL + "&password=newpass9").contains("\"Success\""));
        assertTrue(api("signin?email=" + EMAIL + "&password=secret1").contains("Wrong password"));

        tap(home, R.id.delete_account);
        // The dialog's message is checked, and its negative button confirms the deletion.
        assertEquals("Action cannot be undone", answer(BUTTON_NEGATIVE));  // DELETE
        Intent next = started(home);
        assertTrue(home.isFinishing());
        // The saved email is cleared, so a later launch no longer sees a signed-in user.
        assertNull(Utils.getDefaults("Email", home));
        assertTrue(profile().contains("No account is registered"));
        // The intent Home started must open MainActivity at the sign-up screen.
        waitForScreen(Robolectric.buildActivity(MainActivity.class, next).setup().get(), R.id.ll_main, SignUpFragment.class);
    }

    @Test
    public void emergencyContactsAddedEditedAndDeleted() throws Exception {
        meera();
        final HomeActivity home = open("Emergency Contacts", MyEmergencyContactsFragment.class);
        assertEquals("Asha Rao", text(home, R.id.contactname1));
        go(home, R.id.add_contact, EmergencyContactFragment.class);
        type(home, R.id.contact_name, "Raghav Iyer");
        type(home, R.id.contact_phone, "9000012345");
        type(home, R.id.relationship, "Father");
        // The new contact is appended, so it appears in the second row.
        go(home, R.id.btn_save, MyEmergencyContactsFragment.class);
        assertEquals("Raghav Iyer", text(home, R.id.contactname2));

        tap(home, R.id.menu_image2);
        // The edit form opens filled with row 2's contact.
        go(home, R.id.edit2, EmergencyContactFragment.class);
        assertEquals("Raghav Iyer", text(home, R.id.contact_name));
        type(home, R.id.relationship, "Dad");
        go(home, R.id.btn_save, MyEmergencyContactsFragment.class);
        assertEquals("Dad", text(home, R.id.relationship2));

        tap(home, R.id.menu_image1);
        // Deleting row 1 moves the remaining contact up into row 1 and hides the second row.
        tap(home, R.id.delete1);
        confirm();
        waitFor("one contact", () -> !shown(home, R.id.contacts_layout2));
        assertEquals("Raghav Iyer", text(home, R.id.contactname1));
        // The server keeps only the edited contact, with its new relationship.
        JSONArray left = profile("emergencyContacts");
        assertEquals(1, left.length());
        assertEquals("Dad", left.getJSONObject(0).getString("relationship"));
    }

    @Test
    public void secondaryUsersAddedEditedAndDeleted() throws Exception {
        meera();
        final HomeActivity home = open("Secondary Users", MySecondaryUsers.class);
        // The seeded account starts with one secondary user, so the new one lands in row 2.
        assertEquals("ravi@example.com", text(home, R.id.email1));
        go(home, R.id.add_contact, AddSecondaryUserFragment.class);
        type(home, R.id.secondary_name, "Kiran Rao");
        type(home, R.id.secondary_mobile, "9822233344");
        go(home, R.id.btn_save, MySecondaryUsers.class);
        assertEquals("Kiran Rao", text(home, R.id.contactname2));

        tap(home, R.id.menu_image2);
        go(home, R.id.edit2, AddSecondaryUserFragment.class);
        type(home, R.id.secondary_email, "kiran@example.com");
        go(home, R.id.btn_save, MySecondaryUsers.class);
        assertEquals("kiran@example.com", text(home, R.id.email2));

        tap(home, R.id.menu_image1);
        tap(home, R.id.delete1);
        confirm();
        waitFor("one secondary user", () -> !shown(home, R.id.contacts_layout2));
        // After row 1 is deleted, the remaining user moves up and keeps the email added by the
        // edit.
        assertEquals("Kiran Rao", text(home, R.id.contactname1));
        JSONArray left = profile("secondaryUsers");
        assertEquals(1, left.length());
        assertEquals("kiran@example.com", left.getJSONObject(0).getString("emailId"));
    }

    @Test
    public void contactsLeftWhileTheirDeleteIsOnItsWay() throws Exception {
        meera();
        // Two more contacts are added on the server before the screen opens, so the list shows
        // three.
        api("saveEmergencyContact?userId=" + EMAIL + "&name=Raghav%20Iyer&phone=9000012345&relationship=Father");
        api("saveEmergencyContact?userId=" + EMAIL + "&name=Leela%20Rao&phone=9833344455&relationship=Aunt");
        final HomeActivity home = open("Emergency Contacts", MyEmergencyContactsFragment.class);
        tap(home, R.id.menu_image3);
        tap(home, R.id.delete3);
        yes();                                                      // Leela's delete goes out
        // The user leaves the screen before the delete answers. The answer must still be applied
        // when it arrives.
        leave(home);                                                // and she leaves before its answer
        waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The server went from three contacts to two, and the local list matches it.
        assertEquals(2, profile("emergencyContacts").length());
        assertEquals(2, new DatabaseHelper(home).getEmergencyContacts().size());  // the phone's list follows the server

        // From here every delete fails. Leaving early must not remove any local row.
        server.stop();                                              // from now on no answer gets through
        menu(home, "Emergency Contacts", MyEmergencyContactsFragment.class);
        tap(home, R.id.menu_image2);
        tap(home, R.id.delete2);
        yes();
        leave(home);
        waitFor("the failed answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        menu(home, "Secondary Users", MySecondaryUsers.class);
        tap(home, R.id.menu_image1);
        tap(home, R.id.delete1);
        yes();                                                      // Ravi's delete, the same way
        leave(home);
        waitFor("the failed answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        // After leaving twice, the user ends on the dashboard.
        assertTrue(screen(home, R.id.home_container) instanceof NewDashboardFragment);
        assertEquals(2, new DatabaseHelper(home).getEmergencyContacts().size());  // nothing more deleted
        assertEquals(1, new DatabaseHelper(home).getSecondaryUsers().size());
    }

    @Test
    public void theLastContactStaysAFourthSecondaryUserAndInvalidProfileFieldsAreRefused() throws Exception {
        meera();
        // With the seeded secondary user, these two make three, which is the limit.
        api("saveSecondaryUser?userId=" + EMAIL + "&name=Kiran&mobile=9822233344");
        api("saveSecondaryUser?userId=" + EMAIL + "&name=Leela&mobile=9833344455");
        HomeActivity home = open("Emergency Contacts", MyEmergencyContactsFragment.class);
        tap(home, R.id.menu_image1);
        tap(home, R.id.delete1);
        // The account has one emergency contact, and deleting the last contact is refused.
        assertEquals("You can't delete the last emergency contact", answer(BUTTON_POSITIVE));
        assertEquals("Asha Rao", text(home, R.id.contactname1));

        menu(home, "Secondary Users", MySecondaryUsers.class);
        assertTrue(shown(home, R.id.contacts_layout3));
        tap(home, R.id.add_contact);
        // A fourth secondary user is refused before the add screen opens.
        assertEquals("You can add only 3 Secondary Users", answer(BUTTON_POSITIVE));
        assertTrue(screen(home, R.id.home_container) instanceof MySecondaryUsers);

        menu(home, "Profile", MyProfileFragment.class);
        go(home, R.id.btn_edit_basicinfo, EditProfileBasicInfo.class);
        // The username and city are cleared, and short numbers go into the contact phone and the
        // second whitelist number.
        type(home, R.id.username, "");
        type(home, R.id.city, "");
        type(home, R.id.contactphone, "90000");
        type(home, R.id.whitelist_number2, "98765");
        tap(home, R.id.btn_proceed);
        for (int error : new int[] {R.id.error_username, R.id.error_city, R.id.error_contact_name, R.id.error_contact_phone,
                R.id.error_whitelist2}) {
            assertTrue(shown(home, error));
        }
        // Fields left untouched, the gender and the first whitelist number, show no error.
        assertFalse(shown(home, R.id.error_gender) || shown(home, R.id.error_whitelist1));
        assertTrue(screen(home, R.id.home_container) instanceof EditProfileBasicInfo);
        // Neither a delete nor a profile save reached the server, so every refusal here stays on
        // the phone.
        assertFalse(log.toString().contains("/deleteEmergencyContact") || log.toString().contains("POST /saveProfileDataV2"));
    }
}
