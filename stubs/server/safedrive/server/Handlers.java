// Stand-in for the SafeDrive backend server (the real one cannot be had here): the endpoint handlers of
// StubServer. Each handler reads its parameters from StubServer.Params and computes its answer from them and the
// stored state; a failure is answered as {"status":"Error","message":...} by throwing fail(...).
// To add an endpoint: write a method "JsonObject name(Params p)" and register it in register().
package safedrive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import safedrive.server.StubServer.Contact;
import safedrive.server.StubServer.Endpoint;
import safedrive.server.StubServer.ErrorAnswer;
import safedrive.server.StubServer.Params;
import safedrive.server.StubServer.Secondary;
import safedrive.server.StubServer.Tracker;
import safedrive.server.StubServer.User;
import safedrive.server.StubServer.Vehicle;

final class Handlers {

    static final int MAX_EMERGENCY_CONTACTS = 3;
    static final int MAX_SECONDARY_USERS = 3;

    /** saveProfileDataV2 keys → the profile keys fetchUserProfileData answers with. */
    private static final String[][] PROFILE_FIELDS = {
        {"fullName", "userName"}, {"gender", "gender"}, {"dateOfBirth", "dateOfBirth"}, {"city", "city"},
        {"state", "state"}, {"primaryLanguage", "primaryLanguage"}, {"secondaryLanguage", "secondaryLanguage"},
        {"bloodGroup", "bloodGroup"}, {"insurenceProvider", "insurenceProvider"}, {"policyNo", "insurencePolicyNo"},
        {"speedDialName", "speedDialName"}, {"speedDialNumber", "speedDialNumber"},
    };

    private final StubServer s;

    Handlers(StubServer s) {
        this.s = s;
    }

    /** Paths without slashes: StubServer strips leading and trailing slashes before the lookup. */
    void register(Map<String, Endpoint> r) {
        // A. sign-up / onboarding
        r.put("signup", this::signup);
        r.put("verifyOTP", this::verifyOtp);
        r.put("resendOTP", this::resendOtp);
        r.put("verifyEmailId", this::verifyEmailId);
        r.put("verifyEmail", this::verifyEmailLink);          // the link "mailed" by signup (opened in a browser)
        r.put("forgotPassword", this::forgotPassword);
        r.put("resetPassword", this::resetPassword);
        r.put("qrstring_find", this::qrstringFind);
        r.put("addVehicleV2", this::addVehicleV2);
        r.put("checkSecondaryUser", this::checkSecondaryUser);
        r.put("saveProfileDataV3", this::saveProfileDataV3);
        r.put("saveProfileDataV2", this::saveProfileDataV2);
        r.put("deleteUser", this::deleteUser);
        // B. sign-in and profile
        r.put("signin", this::signin);
        r.put("fetchUserProfileData", this::fetchUserProfileData);
        // H. emergency contacts and secondary users
        r.put("saveEmergencyContact", this::saveEmergencyContact);
        r.put("saveSecondaryUser", this::saveSecondaryUser);
    }

    // ---- A. sign-up / onboarding ----

    JsonObject signup(Params p) {
        String email = p.require("emailId");
        String password = p.require("password");
        String phone = p.require("phoneno");
        if (email.indexOf('@') <= 0) {
            throw fail("Invalid e-mail address: " + email);
        }
        checkPhone(phone);
        if (s.user(email) != null) {
            throw fail("The e-mail " + email + " is already registered");
        }
        User u = new User();
        u.email = email;
        u.password = password;
        u.phone = phone;
        String[][] defaults = {
            {"userName", ""}, {"state", ""}, {"city", ""}, {"dateOfBirth", ""}, {"gender", ""},
            {"bloodGroup", ""}, {"primaryLanguage", ""}, {"secondaryLanguage", ""},
            {"insurencePolicyNo", ""}, {"insurenceProvider", ""}, {"speedDialName", ""}, {"speedDialNumber", ""},
            {"whitelistingnumber1", ""}, {"whitelistingnumber2", ""}, {"coverImage", ""}, {"profileImage", ""},
            {"distance", "250"}, {"alert_location", "0"}, {"speed_alert_values", "80"}, {"speed_alert", "0"},
            {"device_volume", "50"},
        };
        for (String[] d : defaults) {
            u.profile.put(d[0], d[1]);
        }
        u.emailToken = s.newToken();
        s.users.put(email.toLowerCase(Locale.ROOT), u);
        s.sendOtp(u);
        s.log.println("E-mail verification link for " + email + ": http://127.0.0.1:" + s.port()
                + "/verifyEmail?token=" + u.emailToken);
        return StubServer.success("Registered " + email + ". An OTP has been sent to " + phone);
    }

    JsonObject verifyOtp(Params p) {
        User u = knownUser(p, "userId");
        String otp = p.require("smsOtp");
        if (u.otp == null) {
            throw fail("No OTP is pending for " + u.email);
        }
        if (!u.otp.equals(otp)) {
            throw fail("Wrong OTP");
        }
        u.otp = null;
        u.phoneVerified = true;
        return StubServer.success("Mobile number " + u.phone + " verified");
    }

    JsonObject resendOtp(Params p) {
        User u = knownUser(p, "userId");
        String phone = p.get("phoneno");
        if (phone != null && !phone.equals(u.phone)) {
            checkPhone(phone);
            u.phone = phone;
            u.phoneVerified = false;
        }
        s.sendOtp(u);
        return StubServer.success("An OTP has been sent to " + u.phone);
    }

    JsonObject verifyEmailId(Params p) {
        User u = knownUser(p, "userId");
        if (!u.emailVerified) {
            return StubServer.error("The e-mail " + u.email + " is not verified yet");
        }
        return StubServer.success("The e-mail " + u.email + " is verified");
    }

    JsonObject verifyEmailLink(Params p) {
        String token = p.require("token");
        for (User u : s.users.values()) {
            if (token.equals(u.emailToken)) {
                u.emailVerified = true;
                return StubServer.success("The e-mail " + u.email + " is verified");
            }
        }
        throw fail("Unknown verification link");
    }

    JsonObject forgotPassword(Params p) {
        User u = knownUser(p, "userId");
        s.sendOtp(u);
        return StubServer.success("An OTP has been sent to your registered mobile number");
    }

    JsonObject resetPassword(Params p) {
        User u = knownUser(p, "userId");
        u.password = p.require("password");
        return StubServer.success("The password of " + u.email + " has been changed");
    }

    JsonObject qrstringFind(Params p) {
        String code = p.require("qrstring");
        Tracker found = null;
        for (Tracker t : s.trackers.values()) {
            if (code.equalsIgnoreCase(t.qr) || code.equalsIgnoreCase(t.serial) || code.equals(t.imei)
                    || (t.serial.length() > 3 && code.equalsIgnoreCase(t.serial.substring(3)))) {
                found = t;
                break;
            }
        }
        if (found == null) {
            throw fail("No SafeDrive device found for " + code);
        }
        JsonObject device = new JsonObject();
        device.addProperty("imei_number", found.imei);
        device.addProperty("sim_number", found.sim);
        device.addProperty("serial_number", found.serial);
        JsonObject o = StubServer.success("Device found");
        o.add("device", device);
        return o;
    }

    JsonObject addVehicleV2(Params p) {
        User u = knownUser(p, "userId");
        String imei = p.require("IMEINumber");
        Tracker t = s.trackers.get(imei);
        if (t == null) {
            throw fail("Unknown device: no SafeDrive device has the IMEI " + imei);
        }
        String sim = p.get("simNumber");
        if (sim != null && !samePhone(sim, t.sim)) {
            throw fail("The SIM number does not match the device " + imei);
        }
        String serial = p.get("serialNumber");
        if (serial != null && !serial.equalsIgnoreCase(t.serial)) {
            throw fail("The serial number does not match the device " + imei);
        }
        Vehicle v = s.vehicles.get(imei);
        if (v != null && !v.ownerEmail.equalsIgnoreCase(u.email)) {
            throw fail("The device " + imei + " is already registered to another user");
        }
        String message = "The device " + imei + " is already registered to you";
        if (v == null) {
            v = new Vehicle();
            v.id = s.newId();
            v.ownerEmail = u.email;
            v.imei = t.imei;
            v.sim = t.sim;
            v.serial = t.serial;
            v.name = newVehicleName(u);
            s.vehicles.put(imei, v);
            message = "The device " + imei + " has been added as \"" + v.name + "\"";
        }
        if (defaultImei(u) == null) {
            u.defaultImei = imei;
        }
        JsonObject o = StubServer.success(message);
        o.addProperty("vehicleId", v.id);
        return o;
    }

    JsonObject checkSecondaryUser(Params p) {
        User u = knownUser(p, "userId");
        String mobile = p.get("mobile");
        if (mobile == null) {
            mobile = u.phone;
        }
        List<String> primaries = new ArrayList<String>();
        for (Secondary e : s.secondaries.values()) {
            boolean mine = e.linkedEmail == null || e.linkedEmail.equalsIgnoreCase(u.email);
            boolean matches = samePhone(e.mobile, mobile) || u.email.equalsIgnoreCase(e.email);
            if (mine && matches && !e.primaryEmail.equalsIgnoreCase(u.email)) {
                e.linkedEmail = u.email;
                primaries.add(e.primaryEmail);
            }
        }
        if (primaries.isEmpty()) {
            throw fail("No SafeDrive user has added " + mobile + " as a secondary user");
        }
        return StubServer.success("You can now track the vehicles of " + join(primaries));
    }

    JsonObject saveProfileDataV3(Params p) {
        User u = knownUser(p, "username");
        String cName = p.get("emergency_contact_name");
        String cPhone = p.get("emergency_contact_phone");
        String cRelation = p.get("emergency_contact_relation");
        String sName = p.get("secondary_user_name");
        String sPhone = p.get("secondary_user_phone");
        String sEmail = p.get("secondary_user_email");

        // check everything first, so that an Error changes nothing
        Contact contact = cPhone == null ? null : contactByPhone(u, cPhone);
        if (contact == null && cName == null && cPhone == null && cRelation == null && !u.contacts.isEmpty()) {
            contact = u.contacts.get(0);                     // no contact sent: answer the existing first one
        }
        if (contact == null) {
            if (cName == null) {
                throw fail("Missing emergency_contact_name");
            }
            if (cPhone == null) {
                throw fail("Missing emergency_contact_phone");
            }
            checkRoomForContact(u);
        }
        boolean secondarySent = sName != null || sPhone != null || sEmail != null;
        Secondary secondary = null;
        if (secondarySent) {
            checkNotSelf(u, sPhone, sEmail);
            checkEmail(sEmail);
            secondary = secondaryOf(u, sPhone, sEmail);
            if (secondary == null) {
                if (sName == null) {
                    throw fail("Missing secondary_user_name");
                }
                if (sPhone == null && sEmail == null) {
                    throw fail("Missing secondary_user_phone");
                }
                checkRoomForSecondary(u);
            }
        }

        setIfSent(u.profile, "userName", p.get("fullName"));
        if (contact == null) {
            contact = newContact(u, null);
        }
        updateContact(contact, cName, cPhone, cRelation);
        if (secondarySent) {
            if (secondary == null) {
                secondary = newSecondary(u);
            }
            updateSecondary(secondary, sName, sPhone, sEmail);
        }
        setDefaultIfVisible(u, p.get("defaultcarid"));

        JsonObject o = StubServer.success("Profile saved");
        o.addProperty("emergencyContactId", contact.id);
        if (secondary != null) {
            o.addProperty("secondaryId", secondary.id);
        }
        return o;
    }

    /** The sign-up variant (Profile Basic Info screen): updates only the fields sent. */
    JsonObject saveProfileDataV2(Params p) {
        User u = knownUser(p, "userId");
        for (String[] f : PROFILE_FIELDS) {
            setIfSent(u.profile, f[1], p.get(f[0]));
        }
        setDefaultIfVisible(u, p.get("defaultVehicleId"));
        return StubServer.success("Profile saved");
    }

    JsonObject deleteUser(Params p) {
        User u = knownUser(p, "userId");
        for (Iterator<Vehicle> it = s.vehicles.values().iterator(); it.hasNext(); ) {
            if (it.next().ownerEmail.equalsIgnoreCase(u.email)) {
                it.remove();                                 // the tracker is free again
            }
        }
        for (Iterator<Secondary> it = s.secondaries.values().iterator(); it.hasNext(); ) {
            Secondary e = it.next();
            if (e.primaryEmail.equalsIgnoreCase(u.email)) {
                it.remove();                                 // revokes the access of whoever claimed it
            } else if (u.email.equalsIgnoreCase(e.linkedEmail)) {
                e.linkedEmail = null;                        // the invitation stays, unclaimed
            }
        }
        s.users.remove(u.email.toLowerCase(Locale.ROOT));
        return StubServer.success("The user " + u.email + " has been deleted");
    }

    // ---- B. sign-in and profile ----

    JsonObject signin(Params p) {
        String email = p.require("email");
        String password = p.require("password");
        User u = s.user(email);
        if (u == null) {
            throw fail("No account is registered with " + email);
        }
        if (!u.password.equals(password)) {
            throw fail("Wrong password");
        }
        return StubServer.success("Signed in");
    }

    JsonObject fetchUserProfileData(Params p) {
        User u = knownUser(p, "userId");
        JsonObject o = StubServer.success("");
        o.addProperty("userID", u.email);
        o.addProperty("emailAddress", u.email);
        o.addProperty("mobile", u.phone);
        for (Map.Entry<String, String> e : u.profile.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        String defaultImei = defaultImei(u);
        o.addProperty("defaultVehicleId", defaultImei == null ? "" : defaultImei);
        JsonArray contacts = new JsonArray();
        for (Contact c : u.contacts) {
            JsonObject j = new JsonObject();
            j.addProperty("contactId", c.id);
            j.addProperty("name", c.name);
            j.addProperty("phone", c.phone);
            j.addProperty("relationship", c.relationship);
            contacts.add(j);
        }
        o.add("emergencyContacts", contacts);
        JsonArray secondaryUsers = new JsonArray();
        for (Secondary e : s.secondaries.values()) {
            if (e.primaryEmail.equalsIgnoreCase(u.email)) {
                JsonObject j = new JsonObject();
                j.addProperty("id", e.id);
                j.addProperty("name", e.name);
                j.addProperty("mobile", e.mobile);
                j.addProperty("emailId", e.email);
                secondaryUsers.add(j);
            }
        }
        o.add("secondaryUsers", secondaryUsers);
        return o;
    }

    // ---- H. emergency contacts and secondary users ----

    /** Adds a contact, or updates the one whose contactId is sent (a new contactId is used as the new id). */
    JsonObject saveEmergencyContact(Params p) {
        User u = knownUser(p, "userId");
        String id = p.get("contactId");
        String name = p.get("name");
        String phone = p.get("phone");
        String relationship = p.get("relationship");
        Contact c = id == null ? null : contactById(u, id);
        boolean created = c == null;
        if (created) {
            if (name == null) {
                throw fail("Missing name");
            }
            if (phone == null) {
                throw fail("Missing phone");
            }
            if (id != null && !id.matches("[A-Za-z0-9]+")) {
                throw fail("contactId must consist of letters and digits");
            }
            checkRoomForContact(u);
            c = newContact(u, id);
        }
        updateContact(c, name, phone, relationship);
        JsonObject o = StubServer.success(created ? "Emergency contact added" : "Emergency contact updated");
        o.addProperty("contactId", c.id);
        return o;
    }

    /** Adds a secondary user, or updates the user's entry whose id is sent. */
    JsonObject saveSecondaryUser(Params p) {
        User u = knownUser(p, "userId");
        String id = p.get("id");
        String name = p.get("name");
        String mobile = p.get("mobile");
        String email = p.get("email");
        checkNotSelf(u, mobile, email);
        checkEmail(email);
        Secondary e;
        if (id != null) {
            e = s.secondaries.get(id);
            if (e == null || !e.primaryEmail.equalsIgnoreCase(u.email)) {
                throw fail("Unknown secondary user id " + id);
            }
        } else {
            if (name == null) {
                throw fail("Missing name");
            }
            if (mobile == null && email == null) {
                throw fail("Missing mobile");
            }
            if (secondaryOf(u, mobile, email) != null) {
                throw fail("This person is already one of your secondary users");
            }
            checkRoomForSecondary(u);
            e = newSecondary(u);
        }
        updateSecondary(e, name, mobile, email);
        JsonObject o = StubServer.success(id == null ? "Secondary user added" : "Secondary user updated");
        o.addProperty("id", e.id);
        return o;
    }

    // ---- helpers ----

    static ErrorAnswer fail(String message) {
        return new ErrorAnswer(message);
    }

    /** The user named by the required parameter key; Error when there is no such account. */
    private User knownUser(Params p, String key) {
        String email = p.require(key);
        User u = s.user(email);
        if (u == null) {
            throw fail("No account is registered with " + email);
        }
        return u;
    }

    private static void setIfSent(Map<String, String> profile, String key, String value) {
        if (value != null) {
            profile.put(key, value);
        }
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static void checkPhone(String phone) {
        if (digits(phone).length() < 10) {
            throw fail("Invalid mobile number: " + phone);
        }
    }

    private static void checkEmail(String email) {
        if (email != null && email.indexOf('@') <= 0) {
            throw fail("Invalid e-mail address: " + email);
        }
    }

    /** Same number, comparing the last 10 digits (so "+91 98765 43210" matches "9876543210"). */
    static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.isEmpty() || y.isEmpty()) {
            return false;
        }
        if (x.length() >= 10 && y.length() >= 10) {
            return x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
        }
        return x.equals(y);
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item);
        }
        return sb.toString();
    }

    private void checkNotSelf(User u, String mobile, String email) {
        if (samePhone(mobile, u.phone) || u.email.equalsIgnoreCase(email)) {
            throw fail("You cannot add yourself as a secondary user");
        }
    }

    private static void checkRoomForContact(User u) {
        if (u.contacts.size() >= MAX_EMERGENCY_CONTACTS) {
            throw fail("At most " + MAX_EMERGENCY_CONTACTS + " emergency contacts are allowed");
        }
    }

    private void checkRoomForSecondary(User u) {
        int n = 0;
        for (Secondary e : s.secondaries.values()) {
            if (e.primaryEmail.equalsIgnoreCase(u.email)) {
                n++;
            }
        }
        if (n >= MAX_SECONDARY_USERS) {
            throw fail("At most " + MAX_SECONDARY_USERS + " secondary users are allowed");
        }
    }

    private static Contact contactById(User u, String id) {
        for (Contact c : u.contacts) {
            if (c.id.equalsIgnoreCase(id)) {
                return c;
            }
        }
        return null;
    }

    private static Contact contactByPhone(User u, String phone) {
        for (Contact c : u.contacts) {
            if (samePhone(c.phone, phone)) {
                return c;
            }
        }
        return null;
    }

    /** A new contact with the given id, or with the lowest free slot "1", "2", ... as the app expects. */
    private static Contact newContact(User u, String id) {
        Contact c = new Contact();
        if (id == null) {
            int slot = 1;
            while (contactById(u, Integer.toString(slot)) != null) {
                slot++;
            }
            id = Integer.toString(slot);
        }
        c.id = id;
        c.name = "";
        c.phone = "";
        c.relationship = "";
        u.contacts.add(c);
        return c;
    }

    private static void updateContact(Contact c, String name, String phone, String relationship) {
        if (name != null) {
            c.name = name;
        }
        if (phone != null) {
            c.phone = phone;
        }
        if (relationship != null) {
            c.relationship = relationship;
        }
    }

    /** The user's own secondary-user entry with this mobile number or e-mail, or null. */
    private Secondary secondaryOf(User u, String mobile, String email) {
        for (Secondary e : s.secondaries.values()) {
            if (e.primaryEmail.equalsIgnoreCase(u.email)
                    && (samePhone(e.mobile, mobile) || (email != null && email.equalsIgnoreCase(e.email)))) {
                return e;
            }
        }
        return null;
    }

    private Secondary newSecondary(User u) {
        Secondary e = new Secondary();
        e.id = s.newId();
        e.primaryEmail = u.email;
        e.name = "";
        e.mobile = "";
        e.email = "";
        s.secondaries.put(e.id, e);
        return e;
    }

    private static void updateSecondary(Secondary e, String name, String mobile, String email) {
        if (name != null) {
            e.name = name;
        }
        if (mobile != null) {
            e.mobile = mobile;
        }
        if (email != null) {
            e.email = email;
        }
    }

    /** The user's own vehicles, then those of the primaries whose secondary-user entry this user claimed. */
    List<Vehicle> visibleVehicles(User u) {
        List<Vehicle> list = new ArrayList<Vehicle>();
        for (Vehicle v : s.vehicles.values()) {
            if (v.ownerEmail.equalsIgnoreCase(u.email)) {
                list.add(v);
            }
        }
        for (Secondary e : s.secondaries.values()) {
            if (u.email.equalsIgnoreCase(e.linkedEmail)) {
                for (Vehicle v : s.vehicles.values()) {
                    if (v.ownerEmail.equalsIgnoreCase(e.primaryEmail) && !list.contains(v)) {
                        list.add(v);
                    }
                }
            }
        }
        return list;
    }

    /** The IMEI of the user's default vehicle if still visible, else of the first visible vehicle, else null. */
    String defaultImei(User u) {
        List<Vehicle> visible = visibleVehicles(u);
        for (Vehicle v : visible) {
            if (v.imei.equals(u.defaultImei)) {
                return v.imei;
            }
        }
        return visible.isEmpty() ? null : visible.get(0).imei;
    }

    /** Sets the default vehicle from an IMEI (or server vehicleId) the user can see; anything else is ignored. */
    private void setDefaultIfVisible(User u, String imeiOrId) {
        if (imeiOrId == null) {
            return;
        }
        for (Vehicle v : visibleVehicles(u)) {
            if (v.imei.equals(imeiOrId) || v.id.equals(imeiOrId)) {
                u.defaultImei = v.imei;
                return;
            }
        }
    }

    private String newVehicleName(User u) {
        String name = "My Vehicle";
        for (int n = 2; vehicleNamed(u, name); n++) {
            name = "My Vehicle " + n;
        }
        return name;
    }

    private boolean vehicleNamed(User u, String name) {
        for (Vehicle v : s.vehicles.values()) {
            if (v.ownerEmail.equalsIgnoreCase(u.email) && v.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
