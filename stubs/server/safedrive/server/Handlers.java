// Stand-in for the SafeDrive backend server (the real one cannot be had here): the endpoint handlers of
// StubServer. Each handler reads its parameters from StubServer.Params and computes its answer from them and the
// stored state; a failure is answered as {"status":"Error","message":...} by throwing fail(...).
// To add an endpoint: write a method "JsonObject name(Params p)" and register it in register().
package safedrive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import safedrive.server.StubServer.Contact;
import safedrive.server.StubServer.Delivery;
import safedrive.server.StubServer.Endpoint;
import safedrive.server.StubServer.ErrorAnswer;
import safedrive.server.StubServer.GpsRecord;
import safedrive.server.StubServer.ImageEndpoint;
import safedrive.server.StubServer.Message;
import safedrive.server.StubServer.Params;
import safedrive.server.StubServer.Place;
import safedrive.server.StubServer.Secondary;
import safedrive.server.StubServer.Trip;
import safedrive.server.StubServer.Tracker;
import safedrive.server.StubServer.User;
import safedrive.server.StubServer.Vehicle;

final class Handlers {

    static final int MAX_EMERGENCY_CONTACTS = 3;
    static final int MAX_SECONDARY_USERS = 3;
    static final int MAX_LOCATIONS = 3;

    /** saveProfileDataV2 keys → the profile keys fetchUserProfileData answers with. */
    private static final String[][] PROFILE_FIELDS = {
        {"fullName", "userName"}, {"gender", "gender"}, {"dateOfBirth", "dateOfBirth"}, {"city", "city"},
        {"state", "state"}, {"primaryLanguage", "primaryLanguage"}, {"secondaryLanguage", "secondaryLanguage"},
        {"bloodGroup", "bloodGroup"}, {"insurenceProvider", "insurenceProvider"}, {"policyNo", "insurencePolicyNo"},
        {"speedDialName", "speedDialName"}, {"speedDialNumber", "speedDialNumber"},
    };

    /** Settings: request key, profile key (as fetchUserProfileData answers). */
    private static final String[][] SETTINGS = {
        {"alert_location", "alert_location"}, {"distance", "distance"}, {"alert_speed", "speed_alert"},
        {"speed", "speed_alert_values"}, {"volume", "device_volume"},
    };

    /** editVehicleV2 keys → the keys fetchVehicles answers with (vehicleImage is stored apart). */
    private static final String[][] VEHICLE_FIELDS = {
        {"vehicleType", "vehicleType"}, {"vehicleMake", "vehicleMake"}, {"vehicleModel", "vehicleModel"},
        {"vehicleColor", "vehicleColor"}, {"vehicleNumber", "regNo"}, {"yearOfManufacture", "manufactureYear"},
        {"insurenceProvider", "insurenceProvider"}, {"insurenceUpto", "insurenceUpTo"},
    };

    /** Driving-score categories: the driverPerformanceNew/ key, then the alert types that count against it. */
    private static final String[][] SCORES = {
        {"sb_performance", "Harsh Break"}, {"ft_performance", "Fast Right", "Fast Left"},
        {"gs_performance", "Gutter Shock"}, {"ha_performance", "Fast Accel"},
        {"os_performance ", "Over Speed"},                   // the app reads this key with a trailing space
    };

    /** A tracker is connected while its newest record is younger than this: the live map's "online" (< 1 min). */
    static final int CONNECTED_MINUTES = 1;

    private final StubServer s;

    Handlers(StubServer s) {
        this.s = s;
    }

    /** Paths without leading or trailing slashes: StubServer strips them before the lookup. */
    void register(Map<String, Endpoint> r, Map<String, ImageEndpoint> images) {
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
        r.put("saveProfileData", this::saveProfileData);
        r.put("setSettings", this::setSettings);
        // H. emergency contacts and secondary users
        r.put("saveEmergencyContact", this::saveEmergencyContact);
        r.put("saveSecondaryUser", this::saveSecondaryUser);
        r.put("deleteEmergencyContact", this::deleteEmergencyContact);
        r.put("deleteSecondaryUser", this::deleteSecondaryUser);
        // C. vehicles, D. live tracking
        r.put("fetchVehicles", this::fetchVehicles);
        r.put("fetchDeviceStatus", this::fetchDeviceStatus);
        r.put("editVehicleV2", this::editVehicleV2);
        r.put("setdefaultVehicle", this::setdefaultVehicle);
        r.put("deleteVehicle", this::deleteVehicle);
        r.put("checkPrimaryUser", this::checkPrimaryUser);
        r.put("fetchLiveMapV2", this::fetchLiveMapV2);
        // E. trips (fetchTrips: the call of the missing trip list screen)
        r.put("fetchTrips", this::fetchTrips);
        r.put("getTripsOverview", this::getTripsOverview);
        r.put("fetchTripDetailsV3", this::fetchTripDetailsV3);
        r.put("getDaysTripRoutes", this::getDaysTripRoutes);
        // F. driver performance
        r.put("driverPerformanceNew", this::driverPerformanceNew);
        // G. my locations
        r.put("fetchUserLocations", this::fetchUserLocations);
        r.put("saveUserLocations", this::saveUserLocations);
        // I. messages, J. about
        r.put("getNotification", this::getNotification);
        r.put("saveMessageFeedback", this::saveMessageFeedback);
        r.put("aboutus", this::aboutus);
        // SERVER_URL1 (the same server): share tokens
        r.put("trips/ecryptString", this::ecryptString);
        // MAPS_API_URL: the Google Maps web APIs the app calls
        r.put("maps/api/geocode/json", this::geocode);
        r.put("maps/api/directions/json", this::directions);
        images.put("maps/api/staticmap", this::staticmap);
    }

    // ---- A. sign-up / onboarding ----

    JsonObject signup(Params p) {
        String email = p.require("emailId");
        String password = p.require("password");
        String phone = p.require("phoneno");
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
        u.registered = System.currentTimeMillis();
        s.users.put(email.toLowerCase(Locale.ROOT), u);
        s.sendOtp(u);
        s.log.println("E-mail verification link for " + email + ": http://127.0.0.1:" + s.port()
                + "/verifyEmail?token=" + u.emailToken);
        return StubServer.success("Registered " + email + ". An OTP has been sent to " + phone);
    }

    JsonObject verifyOtp(Params p) {
        User u = knownUser(p, "userId");
        if (!p.require("smsOtp").equals(u.otp)) {
            throw fail("Wrong OTP");
        }
        u.otp = null;
        return StubServer.success("Mobile number " + u.phone + " verified");
    }

    JsonObject resendOtp(Params p) {
        User u = knownUser(p, "userId");
        String phone = p.get("phoneno");
        if (phone != null) {
            u.phone = phone;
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
            // a scanned QR string, or a typed serial number without its 3-letter prefix (the app strips it)
            if (code.equalsIgnoreCase(t.qr) || code.equalsIgnoreCase(t.serial.substring(3))) {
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
        return StubServer.success(message);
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
        return StubServer.success("You can now track the vehicles of " + String.join(", ", primaries));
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
        Contact contact = contactByPhone(u, cPhone);
        if (contact == null) {
            checkRoomForContact(u);
        }
        boolean secondarySent = sName != null || sPhone != null || sEmail != null;
        Secondary secondary = null;
        if (secondarySent) {
            if (samePhone(sPhone, u.phone) || u.email.equalsIgnoreCase(sEmail)) {
                throw fail("You cannot add yourself as a secondary user");
            }
            secondary = secondaryOf(u, sPhone, sEmail);
            if (secondary == null) {
                checkRoomForSecondary(u);
            }
        }

        setIfSent(u.profile, "userName", p.get("fullName"));
        if (contact == null) {
            contact = newContact(u);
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

    /**
     * The sign-up variant (Profile Basic Info screen) and the edit variant (Edit Profile: also the settings, the
     * whitelisted numbers and the images): updates only the fields sent.
     */
    JsonObject saveProfileDataV2(Params p) {
        User u = knownUser(p, "userId");
        for (String[] f : PROFILE_FIELDS) {
            setIfSent(u.profile, f[1], p.get(f[0]));
        }
        u.profile.putAll(settings(p, SETTINGS.length));
        for (int n = 1; n <= 2; n++) {
            setIfSent(u.profile, "whitelistingnumber" + n, p.get("whitelistnumber" + n));
        }
        for (String key : new String[] {"profileImage", "coverImage"}) {
            setIfSent(u.profile, key, image(p, key));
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
        User u = knownUser(p, "email");
        if (!u.password.equals(p.require("password"))) {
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

    /** The V1 GET of My Profile (after picking a speed-dial contact): updates the profile fields sent. */
    JsonObject saveProfileData(Params p) {
        User u = knownUser(p, "userId");
        for (String[] f : PROFILE_FIELDS) {
            setIfSent(u.profile, f[1], p.get(f[0]));
        }
        return StubServer.success("Profile saved");
    }

    /** The Settings screen: location alerts on/off (alert_location) and their radius in metres (distance). */
    JsonObject setSettings(Params p) {
        User u = knownUser(p, "userId");
        u.profile.putAll(settings(p, 2));
        return StubServer.success("Location alerts " + (u.profile.get("alert_location").equals("1") ? "on" : "off")
                + ", radius " + u.profile.get("distance") + " m");
    }

    // ---- H. emergency contacts and secondary users ----

    /** Adds a contact, or updates the one whose contactId is sent. */
    JsonObject saveEmergencyContact(Params p) {
        User u = knownUser(p, "userId");
        String id = p.get("contactId");
        Contact c = id == null ? null : contactById(u, id);
        boolean created = c == null;
        if (created) {
            checkRoomForContact(u);
            c = newContact(u);
        }
        updateContact(c, p.get("name"), p.get("phone"), p.get("relationship"));
        JsonObject o = StubServer.success(created ? "Emergency contact added" : "Emergency contact updated");
        o.addProperty("contactId", c.id);
        return o;
    }

    /** Adds a secondary user, or updates the user's entry whose id is sent. */
    JsonObject saveSecondaryUser(Params p) {
        User u = knownUser(p, "userId");
        String id = p.get("id");
        Secondary e;
        if (id != null) {
            e = s.secondaries.get(id);
        } else {
            checkRoomForSecondary(u);
            e = newSecondary(u);
        }
        updateSecondary(e, p.get("name"), p.get("mobile"), p.get("email"));
        JsonObject o = StubServer.success(id == null ? "Secondary user added" : "Secondary user updated");
        o.addProperty("id", e.id);
        return o;
    }

    /** Deletes the user's contact whose id is index; the last contact stays. */
    JsonObject deleteEmergencyContact(Params p) {
        User u = knownUser(p, "userId");
        Contact c = contactById(u, p.require("index"));
        if (u.contacts.size() == 1) {
            throw fail("You cannot delete your last emergency contact");
        }
        u.contacts.remove(c);
        return StubServer.success("Emergency contact " + c.name + " deleted");
    }

    /** Deletes the entry (ids are global: the app sends no userId), which revokes the access of whoever claimed it. */
    JsonObject deleteSecondaryUser(Params p) {
        Secondary e = s.secondaries.remove(p.require("entryId"));
        return StubServer.success("Secondary user " + e.name + " deleted"
                + (e.linkedEmail == null ? "" : ": " + e.linkedEmail + " can no longer track your vehicles"));
    }

    // ---- C. vehicles ----

    JsonObject fetchVehicles(Params p) {
        User u = knownUser(p, "userId");
        JsonArray list = new JsonArray();
        for (Vehicle v : visibleVehicles(u)) {
            JsonObject j = new JsonObject();
            j.addProperty("vehicleId", v.id);
            j.addProperty("vehicleName", v.name);
            j.addProperty("deviceType", v.ownerEmail.equalsIgnoreCase(u.email) ? "primary" : "secondary");
            j.addProperty("IMEI Number", v.imei);
            j.addProperty("simNumber", v.sim);
            j.addProperty("serialNumber", v.serial);
            // the details editVehicleV2 stored, "" until then
            for (String key : new String[] {"vehicleType", "vehicleMake", "vehicleModel", "vehicleColor", "regNo",
                    "manufactureYear", "insurenceProvider", "insurenceUpTo", "vehicleImage"}) {
                String value = v.details.get(key);
                j.addProperty(key, value == null ? "" : value);
            }
            list.add(j);
        }
        JsonObject o = StubServer.success(list.size() + " vehicle(s)");
        o.add("vehicleDetails", list);
        return o;
    }

    /**
     * From the tracker's newest record: connectStatus "Available" while it is younger than CONNECTED_MINUTES, else
     * "Not Available"; its signalStrength; vehicle_state "Parked" (no record, or the last trip is closed), else
     * "Moving" (speed > 0), "Idle" (speed 0 with the Idle alert) or "Stopped" (speed 0).
     */
    JsonObject fetchDeviceStatus(Params p) {
        Vehicle v = s.vehicles.get(p.require("IMEINumber"));
        List<Trip> list = tripsOf(v.imei);
        Trip trip = list.isEmpty() ? null : list.get(list.size() - 1);
        GpsRecord r = trip == null ? null : last(trip.records);
        long age = r == null ? Long.MAX_VALUE : System.currentTimeMillis() - r.time;
        JsonObject o = StubServer.success(r == null ? "The device has sent no data"
                : "The device's last record is " + age / 60000 + " minute(s) old");
        o.addProperty("connectStatus", age < CONNECTED_MINUTES * 60000L ? "Available" : "Not Available");
        o.addProperty("signalStrength", r == null ? "none" : r.signal);
        o.addProperty("vehicle_state", trip == null || !trip.open ? "Parked"
                : r.speed > 0 ? "Moving" : r.alerts.contains("Idle") ? "Idle" : "Stopped");
        return o;
    }

    /**
     * Updates the user's vehicle with that IMEI (the fields sent); when the user has none, registers that free tracker
     * as addVehicleV2 does first. Everything is checked before anything changes.
     */
    JsonObject editVehicleV2(Params p) {
        User u = knownUser(p, "userId");
        String imei = p.require("IMEINumber");
        Vehicle v = s.vehicles.get(imei);
        if (v != null && !v.ownerEmail.equalsIgnoreCase(u.email)) {
            throw fail("The device " + imei + " is already registered to another user");
        }
        String name = p.get("vehicleName");
        // the dashboard keys its local vehicle rows by name: keep a user's names distinct
        if (name != null && (v == null || !name.equalsIgnoreCase(v.name)) && vehicleNamed(u, name)) {
            throw fail("You already have a vehicle named \"" + name + "\"");
        }
        boolean added = v == null;
        if (added) {
            addVehicleV2(p);                                 // checks the tracker, then registers
            v = s.vehicles.get(imei);
        }
        if (name != null) {
            v.name = name;
        }
        for (String[] f : VEHICLE_FIELDS) {
            setIfSent(v.details, f[1], p.get(f[0]));
        }
        String image = image(p, "vehicleImage");
        setIfSent(v.details, "vehicleImage", image == null && p.sent("vehicleImage") ? "" : image);  // "" sent: the photo removed
        String saved = " \"" + v.name + "\"";
        return StubServer.success(added ? "The device " + imei + " has been added as" + saved : "Saved" + saved);
    }

    /** Sets the default vehicle (by IMEI) among those the user can see. */
    JsonObject setdefaultVehicle(Params p) {
        User u = knownUser(p, "userId");
        Vehicle v = visibleVehicle(u, p.require("defaultVehicleId"));
        u.defaultImei = v.imei;
        return StubServer.success("\"" + v.name + "\" is now your default vehicle");
    }

    /** Unregisters one of the user's own vehicles, not the default one: its tracker is free again. */
    JsonObject deleteVehicle(Params p) {
        User u = knownUser(p, "userId");
        String imei = p.require("rakshaid");
        Vehicle v = s.vehicles.get(imei);
        if (v == null || !v.ownerEmail.equalsIgnoreCase(u.email)) {
            throw fail("The device " + imei + " is not one of your vehicles");
        }
        if (imei.equals(defaultImei(u))) {
            throw fail("You cannot delete your default vehicle \"" + v.name + "\": make another one the default first");
        }
        s.vehicles.remove(imei);
        return StubServer.success("\"" + v.name + "\" has been deleted; the device " + imei + " is free again");
    }

    /** value "1" (Success) for a user who owns a vehicle (a primary user), else "0" (Error), e.g. a secondary user. */
    JsonObject checkPrimaryUser(Params p) {
        User u = knownUser(p, "userId");
        boolean primary = false;
        for (Vehicle v : s.vehicles.values()) {
            primary |= v.ownerEmail.equalsIgnoreCase(u.email);
        }
        JsonObject o = primary ? StubServer.success(u.email + " owns a SafeDrive device")
                : StubServer.error(u.email + " owns no SafeDrive device: only the owner of a vehicle has access");
        o.addProperty("value", primary ? "1" : "0");
        return o;
    }

    // ---- D. live tracking ----

    /** The latest and the previous GPS record of the tracker; "{}" when it has none (the app's "no data"). */
    JsonObject fetchLiveMapV2(Params p) {
        Vehicle v = s.vehicles.get(p.require("IMEINumber"));
        GpsRecord cur = null;
        GpsRecord prev = null;
        for (Trip t : tripsOf(v.imei)) {
            for (GpsRecord r : t.records) {
                prev = cur;
                cur = r;
            }
        }
        if (cur == null) {
            return new JsonObject();       // LiveMapScreen and the dashboard take a reply of <= 10 characters as no data
        }
        JsonObject j = new JsonObject();
        j.addProperty("vehicleName", v.name);
        j.addProperty("vehicleId", v.id);
        j.addProperty("raksha_id", v.imei);
        j.addProperty("current_address", cur.address);
        j.addProperty("prev_address", prev.address);
        j.addProperty("currentlatitude", coord(cur.lat));
        j.addProperty("currentlongitude", coord(cur.lng));
        j.addProperty("previouslatitude", coord(prev.lat));
        j.addProperty("previouslongitude", coord(prev.lng));
        j.addProperty("current_date_time", StubServer.formatTime(cur.time));
        j.addProperty("prev_date_time", StubServer.formatTime(prev.time));
        j.addProperty("speed", Integer.toString(cur.speed));
        j.add("alerts", alerts(cur, "alert_type"));
        JsonObject o = StubServer.success("");
        o.add("vehicles", j);
        return o;
    }

    // ---- E. trips ----

    /** The trips of the user's vehicles that start within from_date..to_date, newest first. */
    JsonObject fetchTrips(Params p) {
        User u = knownUser(p, "userId");
        List<Trip> found = userTrips(u, null, p.require("from_date"), p.require("to_date"));
        Collections.reverse(found);
        JsonArray list = new JsonArray();
        for (Trip t : found) {
            list.add(tripJson(s.vehicles.get(t.imei), t.records, t.open));
        }
        JsonObject o = StubServer.success(list.size() + " trip(s)");
        o.add("trips", list);
        return o;
    }

    JsonObject getTripsOverview(Params p) {
        User u = knownUser(p, "username");
        double km = 0;
        long minutes = 0;
        List<Trip> found = userTrips(u, null, p.require("from_date"), p.require("to_date"));
        for (Trip t : found) {
            km += km(t.records);
            minutes += minutes(t.records.get(0), last(t.records));
        }
        JsonObject o = StubServer.success("");
        o.addProperty("tripsNo", Integer.toString(found.size()));
        o.addProperty("tripDistance", String.format(Locale.ROOT, "%.1f", km));
        o.addProperty("tripDuration", Long.toString(minutes));
        return o;
    }

    /** The records startId..endId of tracker rakshaId with the trip summary (zoomLevel 1 = every record). */
    JsonObject fetchTripDetailsV3(Params p) {
        Vehicle v = s.vehicles.get(p.require("rakshaId"));
        long startId = Long.parseLong(p.require("startId"));
        long endId = Long.parseLong(p.require("endId"));
        List<GpsRecord> records = new ArrayList<GpsRecord>();
        boolean open = false;
        for (Trip t : tripsOf(v.imei)) {
            for (GpsRecord r : t.records) {
                if (r.id >= startId && r.id <= endId) {
                    records.add(r);
                    open |= t.open;
                }
            }
        }
        JsonObject o = StubServer.success("");
        o.add("tripDetails", tripJson(v, records, open));
        return o;
    }

    /** The trips of one of the user's vehicles that start on the date, oldest first. */
    JsonObject getDaysTripRoutes(Params p) {
        User u = knownUser(p, "userId");
        String day = p.require("date");
        Vehicle v = visibleVehicle(u, p.require("IMEINumber"));
        JsonArray list = new JsonArray();
        for (Trip t : userTrips(u, v.imei, day, day)) {
            list.add(tripJson(v, t.records, t.open));
        }
        JsonObject o = StubServer.success(list.size() + " trip(s)");
        o.add("trips", list);
        return o;
    }

    // ---- F. driver performance ----

    /**
     * The user's trips that started in the last month (a month ago to today): each category of SCORES and
     * driver_performance (every alert but Idle) score 100 less 10 per alert on a trip, as the trips' own
     * driver_performance, averaged over the trips (100 without trips); eachDay: per day the average
     * driver_performance of that day's trips, null on a day without.
     */
    JsonObject driverPerformanceNew(Params p) {
        User u = knownUser(p, "userId");
        Calendar day = Calendar.getInstance();
        String to = day(day);
        day.add(Calendar.MONTH, -1);
        List<Trip> found = userTrips(u, null, day(day), to);
        int[] sums = new int[SCORES.length + 1];
        Map<String, int[]> days = new HashMap<String, int[]>();           // day → {sum of scores, trips}
        for (Trip t : found) {
            int[] scores = scores(t.records);
            for (int i = 0; i < sums.length; i++) {
                sums[i] += scores[i];
            }
            String start = StubServer.formatTime(t.records.get(0).time).substring(0, 10);
            int[] d = days.containsKey(start) ? days.get(start) : new int[2];
            d[0] += scores[SCORES.length];
            d[1]++;
            days.put(start, d);
        }
        JsonObject month = new JsonObject();
        for (int i = 0; i < sums.length; i++) {
            String key = i < SCORES.length ? SCORES[i][0] : "driver_performance";
            month.addProperty(key, found.isEmpty() ? 100 : Math.round(sums[i] / (float) found.size()));
        }
        JsonArray eachDay = new JsonArray();
        for (; day(day).compareTo(to) <= 0; day.add(Calendar.DAY_OF_MONTH, 1)) {
            int[] d = days.get(day(day));
            JsonObject j = new JsonObject();
            j.addProperty("trip_id", day(day));
            if (d == null) {
                j.add("value", JsonNull.INSTANCE);
            } else {
                j.addProperty("value", Math.round(d[0] / (float) d[1]));
            }
            eachDay.add(j);
        }
        month.add("eachDay", eachDay);
        JsonObject o = StubServer.success(found.size() + " trip(s) in the last month");
        o.add("one_month", month);
        return o;
    }

    // ---- G. my locations ----

    JsonObject fetchUserLocations(Params p) {
        User u = knownUser(p, "userId");
        JsonArray list = new JsonArray();
        for (Place l : u.locations) {
            JsonObject j = new JsonObject();
            j.addProperty("label", l.name);
            j.addProperty("lat", coord(l.lat));
            j.addProperty("lng", coord(l.lng));
            j.addProperty("address", l.address);
            list.add(j);
        }
        JsonObject o = StubServer.success(list.size() + " location(s)");
        o.add("locations", list);
        return o;
    }

    JsonObject saveUserLocations(Params p) {
        User u = knownUser(p, "userId");
        Place l = new Place();
        l.lat = Double.parseDouble(p.require("lat"));
        l.lng = Double.parseDouble(p.require("lng"));
        l.name = p.require("label");
        l.address = p.require("address");
        for (Place other : u.locations) {
            if (other.name.equalsIgnoreCase(l.name)) {
                throw fail("You already have a location labelled \"" + other.name + "\"");
            }
        }
        if (u.locations.size() >= MAX_LOCATIONS) {
            throw fail("At most " + MAX_LOCATIONS + " locations are allowed");
        }
        u.locations.add(l);
        return StubServer.success("Location \"" + l.name + "\" saved");
    }

    // ---- I. messages, J. about ----

    /**
     * The user's messages with an id above messageId, newest first. Each seed message meant for the user (every
     * user, or those who can see its tracker's vehicle) is delivered once, under an id of its own, so that
     * saveMessageFeedback (which gets no userId) answers per user. The list is under "message", as the app reads it.
     */
    JsonObject getNotification(Params p) {
        User u = knownUser(p, "userId");
        long after = p.get("messageId") == null ? 0 : Long.parseLong(p.get("messageId"));
        List<Vehicle> visible = visibleVehicles(u);
        for (Message m : s.messages) {
            boolean delivered = false;
            for (Delivery d : u.inbox) {
                delivered |= d.message == m;
            }
            if (!delivered && (m.imei == null || visible.contains(s.vehicles.get(m.imei)))) {
                Delivery d = new Delivery();
                d.id = s.newId();
                d.message = m;
                u.inbox.add(d);
            }
        }
        List<Delivery> inbox = new ArrayList<Delivery>(u.inbox);
        inbox.sort((a, b) -> Long.compare(b.message.time, a.message.time));
        JsonArray list = new JsonArray();
        for (Delivery d : inbox) {
            if (Long.parseLong(d.id) > after) {
                JsonObject j = new JsonObject();
                j.addProperty("id", d.id);
                j.addProperty("title", d.message.title);
                j.addProperty("message", d.message.text);
                j.addProperty("date", StubServer.formatTime(d.message.time));
                j.addProperty("message_type", d.message.type);
                j.addProperty("from", d.message.from);
                j.addProperty("response", d.response);
                list.add(j);
            }
        }
        JsonObject o = StubServer.success("");
        o.add("message", list);
        return o;
    }

    /** Stores the user's answer (accept / ignore) to an offer they received (delivery ids are global). */
    JsonObject saveMessageFeedback(Params p) {
        String id = p.require("messageId");
        String response = p.require("response");
        Delivery found = null;
        for (User u : s.users.values()) {
            for (Delivery d : u.inbox) {
                found = d.id.equals(id) ? d : found;
            }
        }
        found.response = response;
        return StubServer.success("You have " + response + "ed the offer \"" + found.message.title + "\"");
    }

    /** The seed's About Us content and versions, and the end of the user's subscription (from the sign-up). */
    JsonObject aboutus(Params p) {
        User u = knownUser(p, "userId");
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(u.registered);
        end.add(Calendar.MONTH, s.subscriptionMonths);
        JsonObject versions = new JsonObject();
        for (Map.Entry<String, String> e : s.aboutVersions.entrySet()) {
            versions.addProperty(e.getKey(), e.getValue());
        }
        JsonObject subscription = new JsonObject();
        subscription.addProperty("Subscription Date", day(end));
        JsonObject o = StubServer.success("Subscribed until " + day(end));
        o.addProperty("content", s.aboutContent);
        o.add("versions", versions);
        o.add("subscription", new JsonArray());
        o.getAsJsonArray("subscription").add(subscription);
        return o;
    }

    // ---- SERVER_URL1: share tokens ----

    /**
     * id = "IMEINumber=<imei>" (live location) or "rakshaId=<imei>=startId=<s>=endId=<e>=vehicleId=<v>" (a trip);
     * txt = the payload in URL-safe Base64 without padding, so the share pages can decode it back.
     */
    JsonObject ecryptString(Params p) {
        String id = p.require("id");
        JsonObject o = StubServer.success("");
        o.addProperty("txt", Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    // ---- MAPS_API_URL: Google's geocoding, directions and static maps, over the seed gazetteer ----

    /** address= (forward: the first gazetteer place whose words contain the query's) or latlng= (the nearest place). */
    JsonObject geocode(Params p) {
        // Google also returns address_components, place_id and types, and may return several
        // matches. Here there is at most one result, carrying only formatted_address and
        // geometry.location.
        String address = p.get("address");
        Place found;
        if (address != null) {
            found = placeNamed(address.replace('+', ' '));   // URLEncoder (GetLatLongApi) sends spaces as '+'
        } else {
            double[] at = point(p.require("latlng"));
            found = nearest(at[0], at[1]);
        }
        if (found == null) {
            return google("ZERO_RESULTS", "results");
        }
        JsonObject geometry = new JsonObject();
        geometry.add("location", location(found.lat, found.lng));
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", found.address);
        result.add("geometry", geometry);
        JsonObject o = google("OK", "results");
        o.getAsJsonArray("results").add(result);
        return o;
    }

    /** origin= and destination= ("lat,lng"): one route whose distance (all the app reads) is the great-circle one. */
    JsonObject directions(Params p) {
        // Google measures along roads and also gives distance.value in metres, plus duration and
        // steps. Here each leg has only distance.text.
        double[] from = point(p.require("origin"));
        double[] to = point(p.require("destination"));
        double km = km(from[0], from[1], to[0], to[1]);
        JsonObject distance = new JsonObject();
        distance.addProperty("text", km >= 1 ? String.format(Locale.ROOT, "%.1f km", km) : Math.round(km * 1000) + " m");
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonObject o = google("OK", "routes");
        o.getAsJsonArray("routes").add(route);
        return o;
    }

    /** A blank map tile of size=WxH (the map renderer is not rebuilt). */
    byte[] staticmap(Params p) {
        // Only size is read: markers, paths, format and scale are ignored, and size is not capped
        // at 640x640 as in Google's Static Maps.
        String size = p.require("size");
        int w = Integer.parseInt(size.substring(0, size.indexOf('x')));
        int h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xE5E3DF);   // an empty map's colour
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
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

    private Vehicle visibleVehicle(User u, String imei) {
        for (Vehicle v : visibleVehicles(u)) {
            if (v.imei.equals(imei)) {
                return v;
            }
        }
        throw fail("The device " + imei + " is not one of your vehicles");
    }

    private List<Trip> tripsOf(String imei) {
        List<Trip> list = s.trips.get(imei);
        return list == null ? Collections.<Trip>emptyList() : list;
    }

    /** The trips of the user's vehicles (or of the one imei) that start on a day from..to, oldest first. */
    private List<Trip> userTrips(User u, String imei, String from, String to) {
        List<Trip> found = new ArrayList<Trip>();
        for (Vehicle v : imei == null ? visibleVehicles(u) : Collections.singletonList(visibleVehicle(u, imei))) {
            for (Trip t : tripsOf(v.imei)) {
                String day = StubServer.formatTime(t.records.get(0).time).substring(0, 10);
                if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                    found.add(t);
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.records.get(0).time, b.records.get(0).time));
        return found;
    }

    /**
     * A trip (or a run of records) and its summary, under the keys of the trip list, TodaysTripRoutes and
     * TripDetailsScreen. stoppedTime: minutes from a record at speed 0 (not the first or last) to the next;
     * engineIdleTime: those of them from a record with the "Idle" alert; driver_performance: 100 less 10 per
     * alert other than Idle.
     */
    private JsonObject tripJson(Vehicle v, List<GpsRecord> rs, boolean open) {
        GpsRecord first = rs.get(0);
        GpsRecord last = last(rs);
        double km = km(rs);
        long minutes = minutes(first, last);
        long stopped = 0;
        long idle = 0;
        JsonArray points = new JsonArray();
        for (int i = 0; i < rs.size(); i++) {
            GpsRecord r = rs.get(i);
            if (i > 0 && i < rs.size() - 1 && r.speed == 0) {
                stopped += minutes(r, rs.get(i + 1));
                idle += r.alerts.contains("Idle") ? minutes(r, rs.get(i + 1)) : 0;
            }
            JsonObject point = new JsonObject();
            point.addProperty("latitude", coord(r.lat));
            point.addProperty("longitude", coord(r.lng));
            point.add("alerts", alerts(r, "alerttype"));
            points.add(point);
        }
        JsonObject j = new JsonObject();
        j.addProperty("tripId", Long.toString(first.id));
        j.addProperty("vehicleId", v.id);
        j.addProperty("vehicleName", v.name);
        j.addProperty("rakshaId", v.imei);
        j.addProperty("startId", Long.toString(first.id));
        j.addProperty("endId", Long.toString(last.id));
        j.addProperty("tripStatus", open ? "open" : "closed");
        j.addProperty("tripStartDateTime", StubServer.formatTime(first.time));
        j.addProperty("tripEndDateTime", StubServer.formatTime(last.time));
        j.addProperty("tripStartAddress", first.address);
        j.addProperty("tripEndAddress", last.address);
        j.addProperty("startLatitude", coord(first.lat));
        j.addProperty("startLongitude", coord(first.lng));
        j.addProperty("endLatitude", coord(last.lat));
        j.addProperty("endLongitude", coord(last.lng));
        j.addProperty("totalDistance", String.format(Locale.ROOT, "%.1f", km));
        j.addProperty("tripTime", Long.toString(minutes));
        j.addProperty("averageSpeed", Long.toString(minutes == 0 ? 0 : Math.round(km * 60 / minutes)));
        j.addProperty("stoppedTime", Long.toString(stopped));
        j.addProperty("engineIdleTime", Long.toString(idle));
        j.addProperty("driver_performance", Integer.toString(scores(rs)[SCORES.length]));
        j.add("points", points);
        return j;
    }

    /** The record's alerts as [{key: type}] (the live map reads "alert_type", trip details "alerttype"). */
    private static JsonArray alerts(GpsRecord r, String key) {
        JsonArray list = new JsonArray();
        for (String a : r.alerts) {
            JsonObject j = new JsonObject();
            j.addProperty(key, a);
            list.add(j);
        }
        return list;
    }

    private static GpsRecord last(List<GpsRecord> rs) {
        return rs.get(rs.size() - 1);
    }

    private static long minutes(GpsRecord from, GpsRecord to) {
        return Math.round((to.time - from.time) / 60000.0);
    }

    private static double km(List<GpsRecord> rs) {
        double km = 0;
        for (int i = 1; i < rs.size(); i++) {
            km += km(rs.get(i - 1).lat, rs.get(i - 1).lng, rs.get(i).lat, rs.get(i).lng);
        }
        return km;
    }

    /** The great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String coord(double degrees) {
        return String.format(Locale.ROOT, "%.6f", degrees);
    }

    /** "lat,lng" as two numbers. */
    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** The first gazetteer place whose name and address contain every word of the query, or null. */
    private Place placeNamed(String query) {
        String[] words = words(query).trim().split(" +");
        for (Place place : s.gazetteer) {
            String known = " " + words(place.name + " " + place.address) + " ";
            boolean all = !words[0].isEmpty();
            for (String w : words) {
                all &= known.contains(" " + w + " ");
            }
            if (all) {
                return place;
            }
        }
        return null;
    }

    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ");
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        for (Place place : s.gazetteer) {
            if (best == null || km(lat, lng, place.lat, place.lng) < km(lat, lng, best.lat, best.lng)) {
                best = place;
            }
        }
        return best;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject j = new JsonObject();
        j.addProperty("lat", lat);
        j.addProperty("lng", lng);
        return j;
    }

    /** A Google-shaped answer: status OK / ZERO_RESULTS and an empty list. */
    private static JsonObject google(String status, String listKey) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add(listKey, new JsonArray());
        return o;
    }

    /** The settings of the first rows of SETTINGS that were sent, under their profile keys. */
    private static Map<String, String> settings(Params p, int rows) {
        Map<String, String> found = new LinkedHashMap<String, String>();
        for (String[] f : Arrays.copyOf(SETTINGS, rows)) {
            setIfSent(found, f[1], p.get(f[0]));
        }
        return found;
    }

    /** A base64 image parameter without its whitespace (the app's Base64.DEFAULT breaks lines), null when not sent. */
    private static String image(Params p, String key) {
        String v = p.get(key);
        return v == null ? null : v.replaceAll("\\s+", "");
    }

    /** A run of records' scores: 100 less 10 per alert of each SCORES category, then per alert other than Idle. */
    private static int[] scores(List<GpsRecord> rs) {
        int[] n = new int[SCORES.length + 1];
        for (GpsRecord r : rs) {
            for (String a : r.alerts) {
                for (int i = 0; i < SCORES.length; i++) {
                    n[i] += Arrays.asList(SCORES[i]).subList(1, SCORES[i].length).contains(a) ? 1 : 0;
                }
                n[SCORES.length] += a.equals("Idle") ? 0 : 1;
            }
        }
        for (int i = 0; i < n.length; i++) {
            n[i] = Math.max(0, 100 - 10 * n[i]);
        }
        return n;
    }

    /** The calendar's day as yyyy-MM-dd. */
    private static String day(Calendar c) {
        return StubServer.formatTime(c.getTimeInMillis()).substring(0, 10);
    }

    private static void setIfSent(Map<String, String> profile, String key, String value) {
        if (value != null) {
            profile.put(key, value);
        }
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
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

    /** A new contact with the lowest free slot "1", "2", ... as its id, as the app expects. */
    private static Contact newContact(User u) {
        Contact c = new Contact();
        int slot = 1;
        while (contactById(u, Integer.toString(slot)) != null) {
            slot++;
        }
        c.id = Integer.toString(slot);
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

    /** Sets the default vehicle from an IMEI the user can see; anything else is ignored. */
    private void setDefaultIfVisible(User u, String imei) {
        for (Vehicle v : visibleVehicles(u)) {
            if (v.imei.equals(imei)) {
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
