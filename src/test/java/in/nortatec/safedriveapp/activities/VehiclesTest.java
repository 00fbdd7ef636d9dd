/*
 * Drives the My Vehicles screens of HomeActivity against the test server, starting from a
 * signed-in home that HomeScreens builds. The first test walks the good path: open a vehicle's
 * details, add one, make it the default, rename one with a photo change, and delete it, checking
 * the list and the server's vehicle and profile data after each step. The second checks refusals:
 * deleting the default, an empty form, a tracker owned by another user, and deleting a vehicle
 * that became the default on the server meanwhile. Screens are told apart by the fragment in
 * home_container.
 */
package in.nortatec.safedriveapp.activities;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.fragments.EditVehicleFragment;
import in.nortatec.safedriveapp.fragments.MyVehiclesFragment;
import in.nortatec.safedriveapp.fragments.VehicleDetailsFragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* J14 My Vehicles: the list, details, make default, edit, delete and adding a vehicle; then what they refuse. */
public class VehiclesTest extends HomeScreens {

    /**
     * Signs in with the given server calls applied, then opens My Vehicles from the dashboard
     * card.
     */
    private HomeActivity myVehicles(String... calls) throws Exception {
        HomeActivity home = signedIn(calls);
        touch(home, R.id.status_layout);                                           // the dashboard's vehicle card
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        return home;
    }

    /* Taps the vehicle's row once the list shows it; its details open. */
    private static void open(HomeActivity home, String name) throws Exception {
        // The list may fill after the screen opens, so the row is polled for before the tap.
        waitFor(name, () -> vehicle(home, name) != null);
        vehicle(home, name).performClick();
        waitForScreen(home, R.id.home_container, VehicleDetailsFragment.class);
    }

    /**
     * Opens the details' edit menu and taps one of its items.
     */
    private static void menu(HomeActivity home, int item) {
        tap(home, R.id.btn_edit_vehicle);
        tap(home, item);
    }

    /**
     * Nothing is saved until the caller taps save.
     */
    private static void fill(HomeActivity home, String name, String imei, String sim, String serial) {
        type(home, R.id.car_name, name);
        type(home, R.id.imei, imei);
        type(home, R.id.sim_number, sim);
        type(home, R.id.serial_number, serial);
    }

    /* Taps the vehicle's photo, then that button of the photo dialog. */
    private static void photo(HomeActivity home, int button) {
        tap(home, R.id.car_image);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void addMakeDefaultEditAndDeleteVehicles() throws Exception {
        // The call sets a photo on the signed-in user's vehicle before the home opens.
        HomeActivity home = myVehicles("editVehicleV2?userId=" + EMAIL + "&IMEINumber=" + TRACKER + "&vehicleImage=aGVsbG8%3D");
        open(home, "My Vehicle");                                                  // its photo was set from another phone
        assertEquals(TRACKER + " 9876500011 SDR200011",
                text(home, R.id.imei) + " " + text(home, R.id.sim_number) + " " + text(home, R.id.serial_number));
        // The first vehicle is the default and shows its star.
        assertTrue(shown(home, R.id.default_star));
        tap(home, R.id.backButton);

        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        tap(home, R.id.add_vehicle);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        assertEquals("", text(home, R.id.imei));
        fill(home, "Family SUV", "866104020000037", "9876500037", "SDR200037");   // a free tracker of the seed
        tap(home, R.id.btn_save);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        open(home, "Family SUV");

        menu(home, R.id.make_default);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        // The default is stored in the server's profile, then the list moves the star.
        assertTrue(api("fetchUserProfileData?userId=" + EMAIL).contains("\"defaultVehicleId\":\"866104020000037\""));
        waitFor("the star", () -> vehicle(home, "Family SUV").findViewById(R.id.default_star).isShown());
        assertFalse(vehicle(home, "My Vehicle").findViewById(R.id.default_star).isShown());

        open(home, "My Vehicle");
        menu(home, R.id.edit);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        assertEquals(TRACKER, text(home, R.id.imei));
        type(home, R.id.car_name, "Family SUV");                                   // taken: refused, not shown as saved
        tap(home, R.id.btn_save);
        assertEquals("You already have a vehicle named \"Family SUV\"", answer(DialogInterface.BUTTON_POSITIVE));
        // Back from the refused rename, the details still show the old name.
        tap(home, R.id.btn_back);
        waitForScreen(home, R.id.home_container, VehicleDetailsFragment.class);
        assertEquals("My Vehicle", text(home, R.id.car_name));
        menu(home, R.id.edit);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        photo(home, R.id.Gallery);
        // Choosing the gallery first asks for storage access; once granted, a chooser is started
        // for the picture.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);    // "Allow"
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the gallery opens", gallery);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        photo(home, R.id.remove_image);                                           // nothing picked; the old photo removed
        type(home, R.id.car_name, "City Car");
        tap(home, R.id.btn_save);
        waitForScreen(home, R.id.home_container, VehicleDetailsFragment.class);
        // The rename is saved, and the photo set at the start is gone from the server's list.
        assertEquals("City Car", text(home, R.id.car_name));
        assertFalse(api("fetchVehicles?userId=" + EMAIL).contains("aGVsbG8="));
        tap(home, R.id.backButton);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);

        open(home, "City Car");
        menu(home, R.id.delete);
        // The delete confirmation is a platform AlertDialog, hence the cast; OK deletes.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        waitFor("the list without City Car", () -> vehicle(home, "Family SUV") != null && vehicle(home, "City Car") == null);
        String left = api("fetchVehicles?userId=" + EMAIL);
        // Only Family SUV is left on the server, and the first tracker is freed.
        assertTrue(left.contains("\"vehicleName\":\"Family SUV\"") && !left.contains(TRACKER));
    }

    @Test
    public void theDefaultVehicleStaysAndTheFormRefusesBadVehicles() throws Exception {
        api("signup?emailId=ravi@example.com&password=secret2&phoneno=9811122233");
        api("verifyOTP?userId=ravi@example.com&smsOtp=" + otp("9811122233"));
        // Gives tracker 866104020000029 to another user, so the add below is refused.
        api("addVehicleV2?userId=ravi@example.com&IMEINumber=866104020000029");    // another owner's tracker
        HomeActivity home = myVehicles();
        open(home, "My Vehicle");
        menu(home, R.id.delete);
        // The current default is refused at once, with no confirmation.
        assertEquals("You cannot delete your default vehicle", answer(DialogInterface.BUTTON_POSITIVE));
        tap(home, R.id.backButton);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);

        tap(home, R.id.add_vehicle);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        tap(home, R.id.btn_save);
        // Saving an empty form flags all four fields and sends no request.
        assertTrue(shown(home, R.id.error_car_name) && shown(home, R.id.error_imei)
                && shown(home, R.id.error_sim_number) && shown(home, R.id.error_serialnumber));
        assertFalse(log.toString().contains("/editVehicleV2"));

        fill(home, "Ravi's car", "866104020000029", "9876500029", "SDR200029");
        tap(home, R.id.btn_save);
        assertEquals("The device 866104020000029 is already registered to another user", answer(DialogInterface.BUTTON_POSITIVE));
        // The refused add keeps the form open, and the server lists neither the other user's
        // tracker nor any change.
        assertTrue(screen(home, R.id.home_container) instanceof EditVehicleFragment);

        assertFalse(log.toString().contains("/deleteVehicle"));
        String mine = api("fetchVehicles?userId=" + EMAIL);
        assertTrue(mine.contains(TRACKER) && !mine.contains("866104020000029"));

        // Changes made on the server while the form is open, so the app's list has not seen them.
        api("addVehicleV2?userId=" + EMAIL + "&IMEINumber=866104020000037");      // made the default from another phone
        api("setdefaultVehicle?userId=" + EMAIL + "&defaultVehicleId=866104020000037");
        tap(home, R.id.btn_back);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        // The vehicle added on the server shows up in the list under this name.
        open(home, "My Vehicle 2");
        menu(home, R.id.delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You cannot delete your default vehicle \"My Vehicle 2\": make another one the default first",
                answer(DialogInterface.BUTTON_POSITIVE));
        // The refused delete keeps the details open and the vehicle in the local database.
        assertTrue(screen(home, R.id.home_container) instanceof VehicleDetailsFragment);
        assertNotNull(new DatabaseHelper(home).getVehicleData("866104020000037"));
    }
}
