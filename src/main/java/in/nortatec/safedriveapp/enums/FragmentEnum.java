/*
 * Lists the app's screens, each paired with a display label. The constructor stores the label and
 * toString returns it, so a constant can be used directly as a fragment tag or screen title
 * string.
 */
package in.nortatec.safedriveapp.enums;

/**
 * Enum for fragments tag values
 */
public enum FragmentEnum {
    SIGNUP("Sign Up"),
    SIGNIN("Sign In"),
    VERIFY_OTP("Verify OTP"),
    VERIFICATION_STATUS("Verification Status"),
    PASSWORD_RESET("Password Reset"),
    PASSWORD_RESET_OTP("Sign Up"),
    ADD_DEVICE("Add Device"),
    SIGNUP_PROFILE_DETAILS("Signup Profile Details Info"),
    PROFILE_BASIC("Profile Basic Info"),
    FAQScreen("FAQ Screen"),
    OTP_CONFIRMATION("OTP Confirmation"),
    EMERGENCY_CONTACT("Emergency Contact"),
    SECONDARY_USER("Secondary User"),
    ACTIVATE_SERVICE("Activate Service"),
    DASHBOARD("Dashboard"),
    MY_TRIPS("My Trips"),
    ADD_SECONDARY_USER("Add Secondary User"),
    EDIT_SECONDARY_USER("Edit Secondary User"),
    MY_VEHICLES("My Vehicles"),
    VEHICLES_DETAILS("Vehicles Details"),
    ADD_VEHICLES("Add Vehicles"),
    EDIT_VEHICLE("Edit Vehicle"),
    LIVE_MAP("Live Map"),
    ADD_MEDICAL_INSURANCE("Add Medical Insurance"),
    ADD_EMERGENCY_CONTACT("Add Emergency Contact"),
    MY_PROFILE("My Profile"),
    EDIT_PROFILE("Edit Profile"),
    DRIVING_SCORE("Driving Score Screen"),
    EDIT_EMERGENCY_CONTACTS("Edit Emergency Contacts"),
    MY_MESSAGES("My Messages"),
    SETTINGS("Settings"),
    ABOUT_US("About Us"),
    CHANGE_PASSCODE("Change Passcode"),
    MESSAGE_DETAILS("Message Details"),
    ROAD_SIDE_ASSISTANCE("Road Side Assistance"),
    FEEDBACK("Feedback"),
    FORGOT_PASSWORD("Forgot Password");

    /**
     * Label given in the constant's declaration; it is set once by the constructor and is what
     * toString returns.
     */
    private String stringValue;

    FragmentEnum(String string) {
        stringValue = string;
    }

    /**
     * Returns the label instead of the constant name, so MY_TRIPS.toString() gives "My Trips"
     * while name() still gives "MY_TRIPS".
     */
    @Override
    public String toString() {
        return stringValue;
    }
}
