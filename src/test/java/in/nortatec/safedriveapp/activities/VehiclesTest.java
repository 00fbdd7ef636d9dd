package in.nortatec.safedriveapp.activities;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.fragments.EditVehicleFragment;
import in.nortatec.safedriveapp.fragments.MyVehiclesFragment;
import in.nortatec.safedriveapp.fragments.VehicleDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/* J14 My Vehicles: the list, details, make default, edit, delete and adding a vehicle; then what they refuse. */
public class VehiclesTest extends HomeScreens {

    private HomeActivity myVehicles(String... calls) throws Exception {
        HomeActivity home = signedIn(calls);
        touch(home, R.id.status_layout);                                           // the dashboard's vehicle card
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        return home;
    }

    /* Taps the vehicle's row once the list shows it; its details open. */
    private static void open(HomeActivity home, String name) throws Exception {
        waitFor(name, () -> vehicle(home, name) != null);
        vehicle(home, name).performClick();
        waitForScreen(home, R.id.home_container, VehicleDetailsFragment.class);
    }

    private static void menu(HomeActivity home, int item) {
        tap(home, R.id.btn_edit_vehicle);
        tap(home, item);
    }

    private static void fill(HomeActivity home, String name, String imei, String sim, String serial) {
        type(home, R.id.car_name, name);
        type(home, R.id.imei, imei);
        type(home, R.id.sim_number, sim);
        type(home, R.id.serial_number, serial);
    }

    @Test
    public void addMakeDefaultEditAndDeleteVehicles() throws Exception {
        HomeActivity home = myVehicles();
        open(home, "My Vehicle");
        assertEquals(TRACKER + " 9876500011 SDR200011",
                text(home, R.id.imei) + " " + text(home, R.id.sim_number) + " " + text(home, R.id.serial_number));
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
        assertTrue(api("fetchUserProfileData?userId=" + EMAIL).contains("\"defaultVehicleId\":\"866104020000037\""));
        waitFor("the star", () -> vehicle(home, "Family SUV").findViewById(R.id.default_star).isShown());
        assertFalse(vehicle(home, "My Vehicle").findViewById(R.id.default_star).isShown());

        open(home, "My Vehicle");
        menu(home, R.id.edit);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        assertEquals(TRACKER, text(home, R.id.imei));
        type(home, R.id.car_name, "City Car");
        tap(home, R.id.btn_save);
        waitForScreen(home, R.id.home_container, VehicleDetailsFragment.class);
        assertEquals("City Car", text(home, R.id.car_name));
        tap(home, R.id.backButton);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);

        open(home, "City Car");
        menu(home, R.id.delete);
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);
        waitFor("the list without City Car", () -> vehicle(home, "Family SUV") != null && vehicle(home, "City Car") == null);
        String left = api("fetchVehicles?userId=" + EMAIL);
        assertTrue(left.contains("\"vehicleName\":\"Family SUV\"") && !left.contains(TRACKER));
    }

    @Test
    public void theDefaultVehicleStaysAndTheFormRefusesBadVehicles() throws Exception {
        api("signup?emailId=ravi@example.com&password=secret2&phoneno=9811122233");
        api("verifyOTP?userId=ravi@example.com&smsOtp=" + otp("9811122233"));
        api("addVehicleV2?userId=ravi@example.com&IMEINumber=866104020000029");    // another owner's tracker
        HomeActivity home = myVehicles();
        open(home, "My Vehicle");
        menu(home, R.id.delete);
        assertEquals("You cannot delete your default vehicle", answer(DialogInterface.BUTTON_POSITIVE));
        tap(home, R.id.backButton);
        waitForScreen(home, R.id.home_container, MyVehiclesFragment.class);

        tap(home, R.id.add_vehicle);
        waitForScreen(home, R.id.home_container, EditVehicleFragment.class);
        tap(home, R.id.btn_save);
        assertTrue(shown(home, R.id.error_car_name) && shown(home, R.id.error_imei)
                && shown(home, R.id.error_sim_number) && shown(home, R.id.error_serialnumber));
        assertFalse(log.toString().contains("/editVehicleV2"));

        fill(home, "Ravi's car", "866104020000029", "9876500029", "SDR200029");
        tap(home, R.id.btn_save);
        assertEquals("The device 866104020000029 is already registered to another user", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen(home, R.id.home_container) instanceof EditVehicleFragment);

        assertFalse(log.toString().contains("/deleteVehicle"));
        String mine = api("fetchVehicles?userId=" + EMAIL);
        assertTrue(mine.contains(TRACKER) && !mine.contains("866104020000029"));
    }
}
