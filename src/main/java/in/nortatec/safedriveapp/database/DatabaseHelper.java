/*
 * Keeps the app's user profile, settings, emergency contacts, secondary users, vehicles, saved
 * places and trips in one local SQLite database, turning model objects into rows and rows back
 * into models. The open helper defines no schema, so each table exists only after its create
 * method has run CREATE TABLE IF NOT EXISTS, and a caller must run that method before inserting
 * into or reading the table. Each data method fetches the writable database from the shared
 * helper, does one job, and closes the database in a finally block, so the shared database field
 * is only meaningful inside a single call. The data methods print exceptions and swallow them. A
 * failure therefore reaches the caller only as an empty or partly filled result, or as a write
 * that silently did not happen.
 */
package in.nortatec.safedriveapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.models.MyLocationModel;
import in.nortatec.safedriveapp.models.Point;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.models.SettingsModel;
import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance wraps one helper. The database field is reopened at the start of most methods and
 * closed at their end, so no open connection is kept between calls.
 */
public class DatabaseHelper {

    /**
     * Stored for building the helper. No other shown method reads it after the constructor.
     */
    private Context con;
    /**
     * Names the database file through My_Helper. Its getWritableDatabase reopens the file after a
     * method has closed it, which is why every method starts by calling it.
     */
    private SQLiteOpenHelper helper;
    /**
     * Overwritten by almost every method and closed by the data methods when they finish. Do not
     * rely on it between calls.
     */
    private SQLiteDatabase database;


    private final String tableUser = "";
    private final String tableEmergencyContacts = "";


    /**
     * The Context is handed to the helper, which uses it to locate the database file.
     */
    public DatabaseHelper(Context con) {
        this.con = con;

        // The helper must exist before any method runs, because every method fetches the database
        // through it.
        helper = new My_Helper(this.con);
        // Opening here creates the database file on first use and runs the empty onCreate. Each
        // later method fetches the database again, so this handle only matters until the first
        // method closes it.
        database = helper.getWritableDatabase();

    }

    /**
     * Opens App_DB at version 1 with no schema of its own. Its onCreate and onUpgrade both do
     * nothing, so tables appear only when the outer class's create methods run.
     */
    public class My_Helper extends SQLiteOpenHelper {

        /**
         * Every DatabaseHelper instance opens this same file, so data written through one instance
         * is visible through another.
         */
        private static final String DB_NAME = "App_DB";
        /**
         * Raising this number would make SQLiteOpenHelper call the empty onUpgrade, which leaves
         * every existing table and row as it is.
         */
        private static final int VERSION = 1;

        public My_Helper(Context con) {
            // No CursorFactory is passed, so the default cursors are used for every query below.
            super(con, DB_NAME, null, VERSION);

        }

        /**
         * Left empty because each table is created on demand by a create method of the outer
         * class.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

        }

        /**
         * A version change runs no migration, so a schema change must go through the create or
         * drop methods instead.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }

    /*
    * Create User Table
     *
     */
    public void createUserTable() {
        // The create methods keep the database open afterwards, unlike the data methods, which
        // close it in their finally blocks.
        database = helper.getWritableDatabase();

        // userId is the primary key. image and coverImage are BLOB columns for raw picture bytes,
        // and every other column is text, including dob and the phone numbers.
        String quary = "CREATE TABLE IF NOT EXISTS " + "UserTable" + "(" + "userId" + " text" + "," +
                "name" + " text" + "," + "email" + " text" + "," + "gender" + " text" + "," + "phone" + " text" + "," +
                "city" + " text" + "," + "state" + " text" + "," + "primaryLanguage" + " text" + "," +
                "secondaryLanguage" + " text" + "," + "dob" + " text" + "," + "defaultVehicle" + " text" + "," +
                "bloodGp" + " text" + "," + "insuranceProvider" + " text" + "," + "insurancePolicyNo" + " text" + "," +
                "speedDialNo" + " text" + "," + "speedDialName" + " text" + "," + "defaultCarId" + " text" + ","+
                "whiteList1" + " text" + ","+ "whiteList2" + " text" + ","+ "image"+ " BLOB"+ "," +"coverImage" + " BLOB"+ "," +

                "PRIMARY KEY" + "(" + "userId" + ")" + ")";
        // IF NOT EXISTS makes repeated calls harmless: an existing UserTable keeps its rows and
        // its old column set, even if columns are later added to this statement.
        database.execSQL(quary);


    }

    /*
    * create Emergency Contacts Table
     *
     */
    public void createEmerencyContactsTable() {
        // Same reopening as the other create methods. No exception is caught here, so a failure
        // reaches the caller.
        database = helper.getWritableDatabase();


        // ContactId is the primary key, which the INSERT OR REPLACE in insertEmergencyContactsData
        // relies on to overwrite a contact that is already stored.
        String query = "CREATE TABLE IF NOT EXISTS " + "EmergencyContacts" + "(" + "ContactId" + " text" +
                "," + "ContactName" + " text" + ", " + "ContactNumber" + " text" + ", " + "Relationship" + " text" + ", " +
                "PRIMARY KEY" + "(" + "ContactId" + ")" + ")";
        database.execSQL(query);


    }


    /*
    * Insert User Basic Data
     *
     */
    public void insertUserBasicData(UserModal userModal) {

        try {
            // Reopened here because an earlier method may have closed the shared database.
            database = helper.getWritableDatabase();

            // Keys must match the column names in createUserTable exactly, since insert maps each
            // key to a column.
            ContentValues value = new ContentValues();
            // All twenty columns are written, including null values, so a getter that returns null
            // leaves its column NULL in the new row.
            value.put("userId", userModal.getUserId());
            value.put("name", userModal.getName());
            value.put("gender", userModal.getGender());
            value.put("email", userModal.getEmail());
            value.put("phone", userModal.getPhone());
            value.put("city", userModal.getCity());
            value.put("state", userModal.getState());
            value.put("primaryLanguage", userModal.getPrimaryLanguage());
            value.put("secondaryLanguage", userModal.getSecondaryLanguage());
            value.put("dob", userModal.getDob());
            value.put("bloodGp", userModal.getBloodGp());
            value.put("insuranceProvider", userModal.getInsuranceProvider());
            value.put("insurancePolicyNo", userModal.getInsurancePolicyNo());
            // The image bytes go into the BLOB columns unchanged. Null arrays store SQL NULL.
            value.put("image", userModal.getUserImage());
            value.put("coverImage", userModal.getCoverImage());
            value.put("speedDialNo", userModal.getSpeedDialNumber());
            value.put("speedDialName", userModal.getSpeedDialName());
            value.put("defaultCarId", userModal.getDefaultCarId());
            value.put("whiteList1", userModal.getWhiteListedNumber1());
            value.put("whiteList2", userModal.getWhiteListedNumber2());
            // SQLiteDatabase.insert does not throw on a duplicate primary key. It logs the
            // conflict and returns -1, so inserting an existing userId leaves the old row in
            // place, and the caller is not told. Use updateUserBasicData to change an existing
            // user.
            database.insert("UserTable", null, value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on success and on failure, so the database is closed even
            // after an exception.
            if (database != null) {
                try {
                    // A failure while closing is ignored here. The next call reopens the database
                    // through the helper regardless.
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
* Update User Basic Data
 *
 */
    public void updateUserBasicData(UserModal userModal) {


        // Builds a partial row and updates the user found by userId.
        try {
            // Reopened because the previous call closed it.
            database = helper.getWritableDatabase();
            ContentValues value = new ContentValues();

            // The id is written back with the same value it is matched on, so the key never
            // changes. A null userId throws at this check; the catch prints the error and no row
            // is touched.
            if (userModal.getUserId().length() > 0)
                value.put("userId", userModal.getUserId());

            // Null or empty text fields are left out of the update, so the stored value survives.
            // For example, a model with an empty name keeps the old name in the row.
            if (userModal.getName() != null && userModal.getName().length() > 0) {
                value.put("name", userModal.getName());
            }

            if (userModal.getGender() != null && userModal.getGender().length() > 0) {
                value.put("gender", userModal.getGender());
            }

            // The same keep-the-old-value rule applies to email, phone, city, state, languages,
            // dob and blood group below.
            if (userModal.getEmail() != null && userModal.getEmail().length() > 0)
                value.put("email", userModal.getEmail());

            if (userModal.getPhone() != null && userModal.getPhone().length() > 0)
                value.put("phone", userModal.getPhone());

            if (userModal.getCity() != null && userModal.getCity().length() > 0)
                value.put("city", userModal.getCity());

            if (userModal.getState() != null && userModal.getState().length() > 0)
                value.put("state", userModal.getState());

            if (userModal.getPrimaryLanguage() != null && userModal.getPrimaryLanguage().length() > 0)
                value.put("primaryLanguage", userModal.getPrimaryLanguage());

            if (userModal.getSecondaryLanguage() != null && userModal.getSecondaryLanguage().length() > 0)
                value.put("secondaryLanguage", userModal.getSecondaryLanguage());

            if (userModal.getDob() != null && userModal.getDob().length() > 0)
                value.put("dob", userModal.getDob());

            if (userModal.getBloodGp() != null && userModal.getBloodGp().length() > 0)
                value.put("bloodGp", userModal.getBloodGp());

            // Unlike most fields, a blank insurance provider is written as an empty string.
            // Clearing the field in the model therefore clears it in the row instead of keeping
            // the old value.
            if (userModal.getInsuranceProvider() != null && userModal.getInsuranceProvider().length() > 0)
                value.put("insuranceProvider", userModal.getInsuranceProvider());
            else
                value.put("insuranceProvider", "");

            // The policy number follows the same clearing rule as the provider, so the two can be
            // emptied together.
            if (userModal.getInsurancePolicyNo() != null && userModal.getInsurancePolicyNo().length() > 0)
                value.put("insurancePolicyNo", userModal.getInsurancePolicyNo());
            else
                value.put("insurancePolicyNo", "");


            // The speed dial fields and defaultCarId go back to the keep-the-old-value rule: blank
            // input leaves them unchanged.
            if (userModal.getSpeedDialNumber() != null && userModal.getSpeedDialNumber().length() > 0)
                value.put("speedDialNo", userModal.getSpeedDialNumber());

            if (userModal.getSpeedDialName() != null && userModal.getSpeedDialName().length() > 0)
                value.put("speedDialName", userModal.getSpeedDialName());

            if (userModal.getDefaultCarId() != null && userModal.getDefaultCarId().length() > 0)
                value.put("defaultCarId", userModal.getDefaultCarId());

            // Whitelisted numbers use the clearing rule. Removing a number in the model erases it
            // in the row rather than keeping it.
            if (userModal.getWhiteListedNumber1() != null && userModal.getWhiteListedNumber1().length() > 0)
                value.put("whiteList1", userModal.getWhiteListedNumber1());
            else
                value.put("whiteList1", "");

            if (userModal.getWhiteListedNumber2() != null && userModal.getWhiteListedNumber2().length() > 0)
                value.put("whiteList2", userModal.getWhiteListedNumber2());
            else
                value.put("whiteList2", "");

            // Images are checked only for null, so an empty byte array is still written and
            // replaces the stored picture.
            if (userModal.getUserImage() != null)
                value.put("image", userModal.getUserImage());

            if (userModal.getCoverImage() != null)
                value.put("coverImage", userModal.getCoverImage());

            // When no row has this userId, update returns 0 and the method ends quietly. This
            // method never creates a missing user; insertUserBasicData does that.
            database.update("UserTable", value, "userId = ? ", new String[]{userModal.getUserId()});

        } catch (Exception e) {
            // Errors are printed and dropped, so the caller cannot tell a failed update from a
            // successful one.
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads every user row and copies the one whose userId matches case-insensitively. With no
     * match the fresh UserModal comes back unfilled. With several matches, each overwrites the
     * model in turn, so the last one wins.
     */
    public UserModal getUserData(String userId) {
        // Created before the try so that something is always returned, even after an exception.
        UserModal userModal = new UserModal();
        try {
            database = helper.getWritableDatabase();
            // No selection is passed, so all rows are read and the filtering happens in Java in
            // the loop below.
            Cursor cursor = database.query("UserTable", new String[]
                            {"userId", "name", "gender", "email", "phone", "city", "state",
                                    "primaryLanguage", "secondaryLanguage", "dob","bloodGp", "insuranceProvider",
                                    "insurancePolicyNo", "speedDialNo", "speedDialName", "defaultCarId", "image",
                                    "coverImage", "whiteList1", "whiteList2"},
                    null, null, null, null, null);
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and the empty model is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The comparison ignores case, so the ids u12 and U12 both match a stored u12.
                if (cursor.getString(cursor.getColumnIndex("userId")).equalsIgnoreCase(userId)) {
                    userModal.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    userModal.setName(cursor.getString(cursor.getColumnIndex("name")));
                    userModal.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                    userModal.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    userModal.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    userModal.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    userModal.setState(cursor.getString(cursor.getColumnIndex("state")));
                    userModal.setPrimaryLanguage(cursor.getString(cursor.getColumnIndex("primaryLanguage")));
                    userModal.setSecondaryLanguage(cursor.getString(cursor.getColumnIndex("secondaryLanguage")));
                    userModal.setDob(cursor.getString(cursor.getColumnIndex("dob")));
                    userModal.setBloodGp(cursor.getString(cursor.getColumnIndex("bloodGp")));
                    userModal.setInsuranceProvider(cursor.getString(cursor.getColumnIndex("insuranceProvider")));
                    userModal.setInsurancePolicyNo(cursor.getString(cursor.getColumnIndex("insurancePolicyNo")));
                    // Column indexes are looked up by name, so the order of names in the
                    // projection above does not affect these reads.
                    userModal.setSpeedDialName(cursor.getString(cursor.getColumnIndex("speedDialName")));
                    userModal.setSpeedDialNumber(cursor.getString(cursor.getColumnIndex("speedDialNo")));
                    userModal.setDefaultCarId(cursor.getString(cursor.getColumnIndex("defaultCarId")));

                    userModal.setWhiteListedNumber1(cursor.getString(cursor.getColumnIndex("whiteList1")));
                    userModal.setWhiteListedNumber2(cursor.getString(cursor.getColumnIndex("whiteList2")));
                    // Blob columns are read with getBlob. A NULL image comes back as null, which
                    // the check below handles.
                    userModal.setUserImage(cursor.getBlob(cursor.getColumnIndex("image")));
                    userModal.setCoverImage(cursor.getBlob(cursor.getColumnIndex("coverImage")));
                    // Only logs when a profile image is stored. It prints the byte count, for
                    // example 20480 for a 20 KB image.
                    if(userModal.getUserImage() != null) {
                        Log.d("Size of retrive Image: ", String.valueOf(userModal.getUserImage().length));
                    }
                }
                // Advancing past the last row makes isAfterLast true and ends the loop.
                cursor.moveToNext();
            }
            // Closed only on the normal path. If the loop throws, the catch below runs instead.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // After an exception this still returns the model with whatever fields were set before the
        // failure.
        return userModal;
    }

    /**
     * Deletes by exact userId. An id with no matching row deletes nothing and raises no error.
     */
    public void deleteUserData(String userId) {

        try {
            database = helper.getWritableDatabase();
            // The id is bound as a parameter, so it is matched as a literal value.
            database.delete("UserTable", "userId = ?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
        * create App Settings Table
    */
    public void createSettingsTable() {

        // The table must exist before insertUserSettingsData or getSettingsData is used.
        database = helper.getWritableDatabase();

        // AlertLocation and AlertSpeed default to 1 when a row omits them. AlertRadius,
        // AlertSpeedValue and Volume are text. UserId is the key, allowing one settings row per
        // user.
        String settingQuery = "CREATE TABLE IF NOT EXISTS " + "UserSettings" + "(" + "UserId" + " text" +
                "," + "AlertLocation" + " boolean not null default 1" + ", " + "AlertRadius" + " text" + ", " +
                "AlertSpeedValue" + " text" + ", " + "AlertSpeed" + " boolean not null default 1" + ", " +
                "Volume" + " text" + ", " + "PRIMARY KEY" + "(" + "UserId" + ")" + ")";
        // Re-running this on an existing table is a no-op because of IF NOT EXISTS.
        database.execSQL(settingQuery);


    }

    /*
    * Insert User Settings Data
     *
     */
    public void insertUserSettingsData(SettingsModel settings) {

        // Writes the whole settings row in one statement, creating it or replacing an existing
        // one.
        try {
            database = helper.getWritableDatabase();

            // The two booleans are bound as 1 or 0, which getSettingsData reads back with getInt.
            // The order of these six values must match the column list in the query below. Volume
            // is turned into a string so that it binds as text.
            Object col[] = {settings.getUserId(), settings.isAlertLocation(),
                    settings.getAlertRadius(), settings.getAlertSpeedValue(), settings.isAlertSpeed(), settings.getVolume() + ""};

            // INSERT OR REPLACE deletes any row with the same UserId and writes this one. Calling
            // it twice for the same user therefore leaves exactly one row.
            String query = "INSERT OR REPLACE INTO UserSettings (UserId, AlertLocation, AlertRadius, " +
                    "AlertSpeedValue,AlertSpeed, Volume ) VALUES ( ?, ?,?, ?, ?,?)";
            // execSQL with bind arguments is used here instead of ContentValues. It has the same
            // effect per column.
            database.execSQL(query, col);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
* Update User Settings Data
 *
 */
    public void updateUserSettingsData(SettingsModel settings) {

        try {
            // Updates the settings row keyed by UserId. Nothing is written when no row exists yet.
            database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Every column is overwritten, including with nulls, unlike updateUserBasicData, which
            // skips blank fields.
            values.put("UserId", settings.getUserId());
            // ContentValues stores a Boolean as 1 or 0, so the same getInt read in getSettingsData
            // works after either write path.
            values.put("AlertLocation", settings.isAlertLocation());
            values.put("AlertRadius", settings.getAlertRadius());
            values.put("AlertSpeedValue", settings.getAlertSpeedValue());
            values.put("AlertSpeed", settings.isAlertSpeed());
            values.put("Volume", settings.getVolume());
            // Affects zero rows when the user has no settings row. insertUserSettingsData is the
            // path that creates one.
            database.update("UserSettings", values, "UserId = ? ", new String[]{settings.getUserId()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Like getUserData, this scans every row and keeps the last UserId that matches
     * case-insensitively. An unmatched id yields a default SettingsModel, never null.
     */
    public SettingsModel getSettingsData(String userId) {
        SettingsModel settings = new SettingsModel();
        try {
            database = helper.getWritableDatabase();
            // The whole table is read, and the id comparison happens in Java below.
            Cursor cursor = database.query("UserSettings", new String[]
                            {"UserId", "AlertLocation", "AlertRadius", "AlertSpeedValue", "AlertSpeed", "Volume"},
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The case-insensitive compare means the ids abc and ABC select the same settings
                // row.
                if (cursor.getString(cursor.getColumnIndex("UserId")).equalsIgnoreCase(userId)) {
                    settings.setUserId(cursor.getString(cursor.getColumnIndex("UserId")));
                    // The boolean columns come back as integers: 1 for a flag stored as true, 0
                    // for false.
                    settings.setAlertLocation(cursor.getInt(cursor.getColumnIndex("AlertLocation")));
                    settings.setAlertRadius(cursor.getString(cursor.getColumnIndex("AlertRadius")));
                    settings.setAlertSpeedValue(cursor.getString(cursor.getColumnIndex("AlertSpeedValue")));
                    settings.setAlertSpeed(cursor.getInt(cursor.getColumnIndex("AlertSpeed")));
                    settings.setVolume(cursor.getString(cursor.getColumnIndex("Volume")));
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned even after an exception, holding only the fields set before the failure.
        return settings;
    }


    /*
     * Insert Emergency Contacts Data
     *
     */
    public void insertEmergencyContactsData(EmergencyContactModel contact) {

        // Writes a contact with INSERT OR REPLACE, so it both adds new contacts and overwrites
        // existing ones with the same ContactId.
        try {
            database = helper.getWritableDatabase();

            // Relationship is appended to an empty string, so in Java a null relationship becomes
            // the four-letter text null rather than SQL NULL. The other three values bind as
            // given.
            String col[] = {contact.getContactId(), contact.getName(), contact.getMobileNo(), contact.getRelationship() + ""};

            // The placeholder order matches the value array: id, name, number, relationship.
            String query = "INSERT OR REPLACE INTO EmergencyContacts (ContactId, ContactName, ContactNumber, Relationship) VALUES ( ?, ?,?, ?)";
            // A replaced row loses any column not listed here, but this statement lists all four
            // columns of the table.
            database.execSQL(query, col);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
* Update Emergency Contacts Data
 *
 */
    public void updateEmergencyContactsData(EmergencyContactModel contact) {

        try {
            // Updates every column of the contact found by ContactId. Nothing happens when no such
            // contact exists.
            database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ContactId", contact.getContactId());
            values.put("ContactName", contact.getName());
            values.put("ContactNumber", contact.getMobileNo());
            // Here a null relationship stays SQL NULL, unlike the empty-string append used by the
            // insert path.
            values.put("Relationship", contact.getRelationship());
            // ContactId is also written with the same value it is matched on, so the key never
            // changes through this method.
            database.update("EmergencyContacts", values, "ContactId = ? ", new String[]{contact.getContactId()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns every stored contact in the order the query yields them. The list is empty when the
     * table is empty or the read fails before the first row.
     */
    public ArrayList<EmergencyContactModel> getEmergencyContacts() {

        // Created before the try so that a failed read still returns a list, never null.
        ArrayList<EmergencyContactModel> emergencyContactsList = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            Cursor cursor = database.query("EmergencyContacts", new String[]
                            {"ContactId", "ContactName", "ContactNumber", "Relationship"},
                    null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A new model for each row, so each list entry is independent of the others.
                EmergencyContactModel contact = new EmergencyContactModel();
                contact.setContactId(cursor.getString(cursor.getColumnIndex("ContactId")));
                contact.setName(cursor.getString(cursor.getColumnIndex("ContactName")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("ContactNumber")));
                contact.setRelationship(cursor.getString(cursor.getColumnIndex("Relationship")));
                // Added before moving on, so a failure on a later row still returns the contacts
                // read so far.
                emergencyContactsList.add(contact);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Callers can treat an empty list as meaning no contacts, or a failed read.
        return emergencyContactsList;
    }

    /**
     * Removes the contact with exactly this id. Unknown ids delete nothing and raise no error.
     */
    public void deleteContact(String contactId) {

        try {
            database = helper.getWritableDatabase();
            // Bound as a parameter, so the id is compared as a plain value.
            database.delete("EmergencyContacts", "ContactId = ?", new String[]{contactId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
    * Table for Secndary Users
     *
     */
    public void createSecondaryUserTable() {

        // Must run before any secondary user is stored or read.
        database = helper.getWritableDatabase();

        // Same shape as EmergencyContacts, with EmailId in place of Relationship, and keyed by
        // ContactId.
        String query = "CREATE TABLE IF NOT EXISTS " + "SecondaryUserTable" + "(" + "ContactId" + " text" +
                "," + "ContactName" + " text" + ", " + "ContactNumber" + " text" + ", " + "EmailId" + " text" + ", " +
                "PRIMARY KEY" + "(" + "ContactId" + ")" + ")";
        database.execSQL(query);


    }

    /*
    * Insert secondary User Data
     *
     */
    public void insertSecondaryUserData(SecondaryUserModel contact) {

        // Adds a secondary user, or replaces the row with the same ContactId.
        try {
            database = helper.getWritableDatabase();

            // EmailId goes through the same empty-string append as Relationship in
            // insertEmergencyContactsData, so a null email is stored as the text null.
            String col[] = {contact.getContactId(), contact.getName(), contact.getMobileNo(), contact.getEmailId() + ""};

            // Placeholder order matches the value array: id, name, number, email.
            String query = "INSERT OR REPLACE INTO SecondaryUserTable (ContactId, ContactName, ContactNumber, EmailId) VALUES ( ?, ?,?, ?)";
            database.execSQL(query, col);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
* Update secondary User Data
 *
 */
    public void updateSecondaryUserData(SecondaryUserModel contact) {

        try {
            // Full-row update by ContactId. Every column is overwritten, and a missing row is left
            // alone.
            database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ContactId", contact.getContactId());
            values.put("ContactName", contact.getName());
            values.put("ContactNumber", contact.getMobileNo());
            values.put("EmailId", contact.getEmailId());
            // The where argument uses the same id that is written into ContactId, so the key stays
            // unchanged.
            database.update("SecondaryUserTable", values, "ContactId = ? ", new String[]{contact.getContactId()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns all secondary users as models. An empty table or an early failure gives an empty
     * list.
     */
    public ArrayList<SecondaryUserModel> getSecondaryUsers() {

        ArrayList<SecondaryUserModel> secondaryContactsList = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            Cursor cursor = database.query("SecondaryUserTable", new String[]
                            {"ContactId", "ContactName", "ContactNumber", "EmailId"},
                    null, null, null, null, null);
            cursor.moveToFirst();
            // One model per row, added to the list before the cursor advances.
            while (!cursor.isAfterLast()) {
                SecondaryUserModel contact = new SecondaryUserModel();
                contact.setContactId(cursor.getString(cursor.getColumnIndex("ContactId")));
                contact.setName(cursor.getString(cursor.getColumnIndex("ContactName")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("ContactNumber")));
                contact.setEmailId(cursor.getString(cursor.getColumnIndex("EmailId")));
                secondaryContactsList.add(contact);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned after an exception too, holding the users read before it.
        return secondaryContactsList;
    }


    /**
     * Deletes by exact ContactId. Unknown ids are ignored.
     */
    public void deleteSecondaryUser(String contactId) {

        try {
            database = helper.getWritableDatabase();
            database.delete("SecondaryUserTable", "ContactId = ?", new String[]{contactId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
    * ================ Table for vehicles =====================
     *
     */
    public void createVehiclesTable() {

        // Must run before any vehicle method uses VehiclesTable.
        database = helper.getWritableDatabase();

        // vehicleId is the primary key, but the single-vehicle read, update and delete below all
        // find rows by IMEINumber. isDefault starts at 0 when not supplied. The column names
        // insurenceProvider and insurenceUpTo are spelled this way in every statement and must
        // stay so.
        String query = "CREATE TABLE IF NOT EXISTS " + "VehiclesTable" + "(" + "vehicleId" + " text" + ","
                + "IMEINumber" + " text" + ", "
                + "simNumber" + " text" + ", "
                + "serialNumber" + " text" + " , "
                + "vehicleName" + " text" + ", "
                + "vehicleType" + " text" + ",  "
                + "vehicleMake" + " text" + ", "
                + "vehicleModel" + " text" + ", "
                + "vehicleColor" + " text" + ","
                + "yearOfManufacture" + " text" + ", "
                + "insurenceProvider" + " text" + ", "
                + "insurenceUpTo" + " text" + " , "
                + "regNumber" + " text" + ","
                + "deviceType" + " text" + ","
                + "image" + " BLOB" + ","
                 + "isDefault" + " boolean not null default 0" + ","
                + "PRIMARY KEY" + "(" + "vehicleId" + ")" + ")";
        // A table that already exists keeps its old columns, since IF NOT EXISTS skips the whole
        // statement.
        database.execSQL(query);


    }

    /*
   * Insert vehicle Data
    *
    */
    public void insertVehicleData(VehicleModel vehicleModel) {

        // Adds or replaces a vehicle keyed by vehicleId.
        try {
            database = helper.getWritableDatabase();

            // The sixteen values follow the column order of the query below, in which image comes
            // before regNumber. isDefault is appended to an empty string, so a value of 1 is bound
            // as the text 1.
            Object col[] = {vehicleModel.getVehicleId(), vehicleModel.getIMEINumber(), vehicleModel.getSimNumber(), vehicleModel.
                    getSerialNumber(), vehicleModel.getVehicleName(), vehicleModel.getVehicleType(), vehicleModel.getVehicleMake(),
                    vehicleModel.getVehicleModel(), vehicleModel.getVehicleColor(), vehicleModel.
                    getYearOfManufacture(), vehicleModel.getInsurenceProvider(), vehicleModel.getInsurenceUpto(),
                    vehicleModel.getVehicleImage(), vehicleModel.getRegNo(), vehicleModel.getDeviceType(), vehicleModel.getIsDefault()+""
            };

            // Adding a column means adding it to the table, to this list, to the value array and
            // as one more placeholder, all in the same position.
            String query = "INSERT OR REPLACE INTO VehiclesTable (vehicleId ," +
                    "IMEINumber ," +
                    "simNumber ," +
                    "serialNumber , " +
                    "vehicleName , " +
                    "vehicleType ,  " +
                    "vehicleMake , " +
                    "vehicleModel , " +
                    "vehicleColor ," +
                    "yearOfManufacture , " +
                    "insurenceProvider , " +
                    "insurenceUpTo," +
                    "image , " +
                    "regNumber, " +
                    "deviceType, " +
                    "isDefault"+
                    ") VALUES ( ?, ?,?, ?,?, ?, ?,?,?,?,?,?,?,?,?, ?)";
            // INSERT OR REPLACE removes any row with the same vehicleId first, so a re-sent
            // vehicle does not create a duplicate.
            database.execSQL(query, col);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns every vehicle row as a model, including the image bytes and the default flag.
     */
    public ArrayList<VehicleModel> getVehicleData() {
        ArrayList<VehicleModel> vehicles = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            // Unfiltered query: the list contains every stored vehicle in the order SQLite returns
            // them.
            Cursor cursor = database.query("VehiclesTable", new String[]
                            {"vehicleId", "IMEINumber", "simNumber", "serialNumber", "vehicleName", "vehicleType", "vehicleMake",
                                    "vehicleModel", "vehicleColor", "yearOfManufacture", "insurenceProvider",
                                    "insurenceUpTo", "image", "regNumber", "deviceType", "isDefault"
                            }, null, null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VehicleModel vehicleModel = new VehicleModel();
                vehicleModel.setVehicleId(cursor.getString(cursor.getColumnIndex("vehicleId")));
                vehicleModel.setIMEINumber(cursor.getString(cursor.getColumnIndex("IMEINumber")));
                vehicleModel.setSimNumber(cursor.getString(cursor.getColumnIndex("simNumber")));
                vehicleModel.setSerialNumber(cursor.getString(cursor.getColumnIndex("serialNumber")));
                vehicleModel.setVehicleName(cursor.getString(cursor.getColumnIndex("vehicleName")));
                vehicleModel.setVehicleType(cursor.getString(cursor.getColumnIndex("vehicleType")));
                vehicleModel.setVehicleMake(cursor.getString(cursor.getColumnIndex("vehicleMake")));
                vehicleModel.setVehicleModel(cursor.getString(cursor.getColumnIndex("vehicleModel")));
                vehicleModel.setVehicleColor(cursor.getString(cursor.getColumnIndex("vehicleColor")));
                vehicleModel.setYearOfManufacture(cursor.getString(cursor.getColumnIndex("yearOfManufacture")));
                vehicleModel.setInsurenceProvider(cursor.getString(cursor.getColumnIndex("insurenceProvider")));
                vehicleModel.setInsurenceUpto(cursor.getString(cursor.getColumnIndex("insurenceUpTo")));
                vehicleModel.setRegNo(cursor.getString(cursor.getColumnIndex("regNumber")));
                vehicleModel.setDeviceType(cursor.getString(cursor.getColumnIndex("deviceType")));
                // Read as an integer even though the insert binds text. The boolean column has
                // numeric affinity, so SQLite stores text such as 1 as the integer 1.
                vehicleModel.setIsDefault(cursor.getInt(cursor.getColumnIndex("isDefault")));
                // The image is read last. A NULL column gives a null array.
                vehicleModel.setVehicleImage(cursor.getBlob(cursor.getColumnIndex("image")));
                vehicles.add(vehicleModel);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Empty when no vehicles are stored or the read fails before the first row.
        return vehicles;
    }

    /**
     * Finds the vehicle whose IMEINumber equals deviceId, ignoring case. An unmatched id returns
     * an empty VehicleModel, never null, and with several matches the last row wins.
     */
    public VehicleModel getVehicleData(String deviceId) {
        VehicleModel vehicleModel = new VehicleModel();
        try {
            database = helper.getWritableDatabase();
            // Same full projection as the list version. Filtering is done row by row in Java.
            Cursor cursor = database.query("VehiclesTable", new String[]
                            {"vehicleId", "IMEINumber", "simNumber", "serialNumber", "vehicleName", "vehicleType", "vehicleMake",
                                    "vehicleModel", "vehicleColor", "yearOfManufacture", "insurenceProvider",
                                    "insurenceUpTo", "image", "regNumber", "deviceType", "isDefault"
                            }, null, null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The IMEI, not vehicleId, selects the row, so the ids imei1 and IMEI1 pick the
                // same vehicle.
                if (cursor.getString(cursor.getColumnIndex("IMEINumber")).equalsIgnoreCase(deviceId)) {
                    vehicleModel.setVehicleId(cursor.getString(cursor.getColumnIndex("vehicleId")));
                    vehicleModel.setIMEINumber(cursor.getString(cursor.getColumnIndex("IMEINumber")));
                    vehicleModel.setSimNumber(cursor.getString(cursor.getColumnIndex("simNumber")));
                    vehicleModel.setSerialNumber(cursor.getString(cursor.getColumnIndex("serialNumber")));
                    vehicleModel.setVehicleName(cursor.getString(cursor.getColumnIndex("vehicleName")));
                    vehicleModel.setVehicleType(cursor.getString(cursor.getColumnIndex("vehicleType")));
                    vehicleModel.setVehicleMake(cursor.getString(cursor.getColumnIndex("vehicleMake")));
                    vehicleModel.setVehicleModel(cursor.getString(cursor.getColumnIndex("vehicleModel")));
                    vehicleModel.setVehicleColor(cursor.getString(cursor.getColumnIndex("vehicleColor")));
                    vehicleModel.setYearOfManufacture(cursor.getString(cursor.getColumnIndex("yearOfManufacture")));
                    vehicleModel.setInsurenceProvider(cursor.getString(cursor.getColumnIndex("insurenceProvider")));
                    vehicleModel.setInsurenceUpto(cursor.getString(cursor.getColumnIndex("insurenceUpTo")));
                    vehicleModel.setRegNo(cursor.getString(cursor.getColumnIndex("regNumber")));
                    vehicleModel.setDeviceType(cursor.getString(cursor.getColumnIndex("deviceType")));
                    vehicleModel.setIsDefault(cursor.getInt(cursor.getColumnIndex("isDefault")));
                    vehicleModel.setVehicleImage(cursor.getBlob(cursor.getColumnIndex("image")));
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned even after an exception, with the fields set before it.
        return vehicleModel;
    }

    /*
    * Update vehicle row matched by IMEI Number
    * */
    public void updateVehicleData(VehicleModel vehicleModel) {


        // Updates the row found by IMEINumber, not by vehicleId. Fields left null or blank in the
        // model keep their stored values.
        try {
            database = helper.getWritableDatabase();
            ContentValues value = new ContentValues();

            // A null vehicleId throws at this check, and the catch leaves the row untouched. An
            // empty one is simply not written.
            if (vehicleModel.getVehicleId().length() > 0)
                value.put("vehicleId", vehicleModel.getVehicleId());

            // The IMEI is both a value written here and the lookup key, so this method cannot
            // change a vehicle's IMEI.
            if (vehicleModel.getIMEINumber() != null && vehicleModel.getIMEINumber().length() > 0) {
                value.put("IMEINumber", vehicleModel.getIMEINumber());
            }
            if (vehicleModel.getSimNumber() != null && vehicleModel.getSimNumber().length() > 0) {
                value.put("simNumber", vehicleModel.getSimNumber());
            }

            if (vehicleModel.getSerialNumber() != null && vehicleModel.getSerialNumber().length() > 0)
                value.put("serialNumber", vehicleModel.getSerialNumber());

            if (vehicleModel.getVehicleName() != null && vehicleModel.getVehicleName().length() > 0)
                value.put("vehicleName", vehicleModel.getVehicleName());

            if (vehicleModel.getVehicleType() != null && vehicleModel.getVehicleType().length() > 0)
                value.put("vehicleType", vehicleModel.getVehicleType());

            if (vehicleModel.getVehicleMake() != null && vehicleModel.getVehicleMake().length() > 0)
                value.put("vehicleMake", vehicleModel.getVehicleMake());

            if (vehicleModel.getVehicleModel() != null && vehicleModel.getVehicleModel().length() > 0)
                value.put("vehicleModel", vehicleModel.getVehicleModel());

            if (vehicleModel.getVehicleColor() != null && vehicleModel.getVehicleColor().length() > 0)
                value.put("vehicleColor", vehicleModel.getVehicleColor());

            if (vehicleModel.getYearOfManufacture() != null && vehicleModel.getYearOfManufacture().length() > 0)
                value.put("yearOfManufacture", vehicleModel.getYearOfManufacture());

            // A zero isDefault is skipped. This method can therefore set the flag but never clear
            // it back to 0.
            if (vehicleModel.getIsDefault() != 0)
                value.put("isDefault", vehicleModel.getIsDefault());

            if (vehicleModel.getInsurenceProvider() != null && vehicleModel.getInsurenceProvider().length() > 0)
                value.put("insurenceProvider", vehicleModel.getInsurenceProvider());
            if (vehicleModel.getInsurenceUpto() != null && vehicleModel.getInsurenceUpto().length() > 0)
                value.put("insurenceUpTo", vehicleModel.getInsurenceUpto());

            if (vehicleModel.getRegNo() != null && vehicleModel.getRegNo().length() > 0)
                value.put("regNumber", vehicleModel.getRegNo());
            if (vehicleModel.getDeviceType() != null && vehicleModel.getDeviceType().length() > 0)
                value.put("deviceType", vehicleModel.getDeviceType());
            // The image is written whenever it is non-null, even as an empty array.
            if (vehicleModel.getVehicleImage() != null)
                value.put("image", vehicleModel.getVehicleImage());

            // Rows are matched on IMEINumber. When no row has this IMEI, zero rows change and no
            // error is raised.
            database.update("VehiclesTable", value, "IMEINumber = ? ", new String[]{vehicleModel.getIMEINumber()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Deletes every vehicle whose IMEINumber equals deviceId exactly. Unlike
     * getVehicleData(String), case matters here.
     */
    public void deleteVehicleData(String deviceId) {

        try {
            database = helper.getWritableDatabase();
            // The id is bound as a parameter, and no match means no change.
            database.delete("VehiclesTable", "IMEINumber = ?", new String[]{deviceId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /*
     * Table for My Places
     *
     */
    public void createMyPlacesTable() {

        // Must run before any saved place is stored or read.
        database = helper.getWritableDatabase();

        // Latitude and longitude are stored as text, and locationId is the primary key used by the
        // upsert and the delete.
        String query = "CREATE TABLE IF NOT EXISTS " + "LocationsTable" + "(" + "locationId" + " text" +
                "," + "locationLabel" + " text" + ", " + "locationAddress" + " text" + ", " +
                "lattitude" + " text" + " ," + "longitude" + " text" + "," +
                "PRIMARY KEY" + "(" + "locationId" + ")" + ")";
        database.execSQL(query);


    }

    public void insertMyLocationData(MyLocationModel myLocationModel) {

        // Adds a place, or replaces the one with the same locationId.
        try {
            database = helper.getWritableDatabase();

            // Values bind in the column order of the query: id, label, address, latitude,
            // longitude. Only longitude goes through the empty-string append.
            String col[] = {myLocationModel.getId(), myLocationModel.getLabel(), myLocationModel.getAddress(),
                    myLocationModel.getLattitude(), myLocationModel.getLongitude() + ""};

            String query = "INSERT OR REPLACE INTO LocationsTable (locationId ," + "locationLabel ," + "locationAddress ," +
                    "lattitude , " + "longitude" +
                    ") VALUES ( ?, ?,?, ?,?)";
            // INSERT OR REPLACE keeps one row per locationId.
            database.execSQL(query, col);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns every saved place as a model, with coordinates left as text.
     */
    public ArrayList<MyLocationModel> geMyLocationData() {
        ArrayList<MyLocationModel> myLocations = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            // Unfiltered, so every row becomes one list entry.
            Cursor cursor = database.query("LocationsTable", new String[]
                            {"locationId", "locationLabel", "locationAddress", "lattitude", "longitude"
                            }, null, null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MyLocationModel myLocationModel = new MyLocationModel();
                myLocationModel.setId(cursor.getString(cursor.getColumnIndex("locationId")));
                myLocationModel.setLabel(cursor.getString(cursor.getColumnIndex("locationLabel")));
                myLocationModel.setAddress(cursor.getString(cursor.getColumnIndex("locationAddress")));
                myLocationModel.setLattitude(cursor.getString(cursor.getColumnIndex("lattitude")));
                myLocationModel.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                myLocations.add(myLocationModel);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Empty when nothing is stored or the read fails before the first row.
        return myLocations;
    }

    /**
     * Returns null when no locationId matches, unlike the user and vehicle lookups, which return
     * empty models. Callers must check the result for null.
     */
    public MyLocationModel getLocationData(String locationId) {
        // Stays null unless the loop finds a match. A new model is built on each match, so the
        // last matching row wins.
        MyLocationModel locationModel = null;
        try {
            database = helper.getWritableDatabase();
            Cursor cursor = database.query("LocationsTable", new String[]
                            {"locationId", "locationLabel", "locationAddress", "lattitude", "longitude"
                            }, null, null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The comparison ignores case, so the ids home and HOME both match.
                if (cursor.getString(cursor.getColumnIndex("locationId")).equalsIgnoreCase(locationId)) {
                    locationModel = new MyLocationModel();
                    locationModel.setId(cursor.getString(cursor.getColumnIndex("locationId")));
                    locationModel.setLabel(cursor.getString(cursor.getColumnIndex("locationLabel")));
                    locationModel.setAddress(cursor.getString(cursor.getColumnIndex("locationAddress")));
                    locationModel.setLattitude(cursor.getString(cursor.getColumnIndex("lattitude")));
                    locationModel.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Also null when the read throws before a match is found.
        return locationModel;
    }

    /**
     * Deletes the place with exactly this id. Unknown ids delete nothing.
     */
    public void deleteLocationData(String locationId) {

        try {
            database = helper.getWritableDatabase();
            database.delete("LocationsTable", "locationId = ?", new String[]{locationId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     *
     * ================== Table For Trips ===================================
     */
    public void createTripsTable(){
        // Must run before trips are inserted, updated or listed.
        database = helper.getWritableDatabase();

        // points holds a JSON array of latitude and longitude objects as text, image holds the map
        // bytes, and status is text. TripId is the key that INSERT OR REPLACE and updateTripData
        // rely on.
        String query = "CREATE TABLE IF NOT EXISTS " + "Trips" + "(" + "TripId" + " text" +
                "," + "tripStartAddress" + " text" + ", " + "tripEndAddress" + " text" + ", " +
                "vehicleName" + " text" + ", " + "vehicleId" + " text" + ", "
                + "tripTime" + " text" + ", "
                + "tripStartlng" + " text" + " , "
                + "tripStartlat" + " text" + ", "
                + "tripStartDateTime" + " text" + ", "
                + "tripEndlng" + " text" + " , "
                + "tripEndlat" + " text" + ", "
                + "tripEndDateTime" + " text" + ", "
                + "totalDistance" + " text" + ", "
                + "startId" + " text" + ", "
                + "rakshaId" + " text" + ", "
                + "endId" + " text" + " , "
                + "averageSpeed" + " text" + ", "
                + "points" + " text" + " ,"
                + "image" + " BLOB" + " ,"
                + "status" + " text" + ","
                + "PRIMARY KEY" + "(" + "TripId" + ")" + ")";
        // The Trips table is only created here, so its column set is fixed until it is dropped.
        database.execSQL(query);
    }

    /**
     * Writes each trip with INSERT OR REPLACE on one open database, outside any transaction. An
     * exception stops the loop and leaves the earlier trips stored. An empty list writes nothing.
     */
    public void insertTrips(ArrayList<TripModel> trips) {

        try {
            // Opened once for the whole list rather than once per trip.
            database = helper.getWritableDatabase();


            // Index order is list order, so with a repeated TripId the later trip in the list
            // replaces the earlier one.
            for (int index = 0; index < trips.size(); index++) {

                TripModel tripModel = trips.get(index);

                // Twenty values in the column order of the query. For both the start and the end
                // point, longitude comes before latitude, matching tripStartlng before
                // tripStartlat. The status is appended to an empty string, so it binds as text.
                Object col[] = {tripModel.getTripId(), tripModel.getTripStartAddress(),
                        tripModel.getTripEndAddress(), tripModel.getVehicleName(), tripModel.getVehicleId(),
                        tripModel.getTripTime(),
                        tripModel.getStartLongitude(), tripModel.getStartLatitude(), tripModel.getTripStartDateTime(),
                        tripModel.getEndLongitude(), tripModel.getEndLatitude(), tripModel.getTripEndDateTime(),
                        tripModel.getTotalDistance(), tripModel.getStartId(), tripModel.getRakshaId(), tripModel.getEndId(),
                        tripModel.getAverageSpeed(), tripModel.getPointsJSON(), tripModel.getMapImage(), tripModel.getTripStatus()+""};

                // The query text is rebuilt on every pass. Its twenty placeholders must stay in
                // step with the value array above.
                String query = "INSERT OR REPLACE INTO Trips (TripId ," + "tripStartAddress," + "tripEndAddress , " +
                        "vehicleName , " + "vehicleId , " +
                        "tripTime , " +
                        "tripStartlng , " +
                        "tripStartlat , " +
                        "tripStartDateTime , " +
                        "tripEndlng , " +
                        "tripEndlat , " +
                        "tripEndDateTime , " +
                        "totalDistance ," +
                        "startId ,  " +
                        "rakshaId ," +
                        "endId , " +
                        "averageSpeed , " +
                        "points, " +
                        "image, " +
                        "status " +

                        ") VALUES ( ?, ?,?, ?,?, ?, ?,?,?,?,?,?,?,?,?, ?,?,?, ?,?)";
                // Each execSQL commits on its own, since no transaction wraps the loop.
                database.execSQL(query, col);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Single-trip form of insertTrips with the same column mapping. A change to the columns must
     * be made in both methods.
     */
    public void insertTrip(TripModel tripModel) {

        try {
            database = helper.getWritableDatabase();

               // The same twenty values in the same order as in insertTrips.
               Object col[] = {tripModel.getTripId(), tripModel.getTripStartAddress(),
                        tripModel.getTripEndAddress(), tripModel.getVehicleName(), tripModel.getVehicleId(),
                        tripModel.getTripTime(),
                        tripModel.getStartLongitude(), tripModel.getStartLatitude(), tripModel.getTripStartDateTime(),
                        tripModel.getEndLongitude(), tripModel.getEndLatitude(), tripModel.getTripEndDateTime(),
                        tripModel.getTotalDistance(), tripModel.getStartId(), tripModel.getRakshaId(), tripModel.getEndId(),
                        tripModel.getAverageSpeed(), tripModel.getPointsJSON(), tripModel.getMapImage(), tripModel.getTripStatus()+""};

                // Same statement as in insertTrips. An existing TripId is replaced in full.
                String query = "INSERT OR REPLACE INTO Trips (TripId ," + "tripStartAddress," + "tripEndAddress , " +
                        "vehicleName , " + "vehicleId , " +
                        "tripTime , " +
                        "tripStartlng , " +
                        "tripStartlat , " +
                        "tripStartDateTime , " +
                        "tripEndlng , " +
                        "tripEndlat , " +
                        "tripEndDateTime , " +
                        "totalDistance ," +
                        "startId ,  " +
                        "rakshaId ," +
                        "endId , " +
                        "averageSpeed , " +
                        "points, " +
                        "image, " +
                        "status " +

                        ") VALUES ( ?, ?,?, ?,?, ?, ?,?,?,?,?,?,?,?,?, ?,?,?, ?,?)";
                database.execSQL(query, col);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
     * Update trips Table using trip id
     *
     */
    public void updateTripData(TripModel tripModel) {

        // Updates only the map image of the trip found by TripId. Every other column stays as
        // stored.
        try {
            database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
           // With no map image the values stay empty. SQLiteDatabase.update rejects empty values
           // with an exception, which the catch absorbs, so nothing changes.
           if(tripModel.getMapImage() != null)
            values.put("image", tripModel.getMapImage());

            // When no trip has this TripId, zero rows change and the method ends silently.
            database.update("Trips", values, "TripId = ? ", new String[]{tripModel.getTripId()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Returns every stored trip. Each trip is filled from its columns, and its points JSON is
     * turned into a list of Point objects.
     */
    public ArrayList<TripModel> getTripsList() {
        ArrayList<TripModel> tripsList = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            Cursor cursor = database.query("Trips", new String[]
                            {"TripId", "tripStartAddress", "tripEndAddress", "vehicleName",
                                    "vehicleId", "tripTime", "tripStartlng", "tripStartlat",
                                    "tripStartDateTime",
                                    "tripEndlng", "tripEndlat", "tripEndDateTime", "totalDistance",
                                    "startId", "rakshaId", "endId",
                                    "averageSpeed", "points ", "image", "status"
                            }, null, null,
                    null, null, null);
            // An empty table skips the loop and returns an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TripModel tripModel = new TripModel();

                tripModel.setTripId(cursor.getString(cursor.getColumnIndex("TripId")));
                tripModel.setTripStartAddress(cursor.getString(cursor.getColumnIndex("tripStartAddress")));
                tripModel.setTripEndAddress(cursor.getString(cursor.getColumnIndex("tripEndAddress")));
                tripModel.setVehicleName(cursor.getString(cursor.getColumnIndex("vehicleName")));
                tripModel.setVehicleId(cursor.getString(cursor.getColumnIndex("vehicleId")));
                tripModel.setTripTime(cursor.getString(cursor.getColumnIndex("tripTime")));
                tripModel.setStartLongitude(cursor.getString(cursor.getColumnIndex("tripStartlng")));
                tripModel.setStartLatitude(cursor.getString(cursor.getColumnIndex("tripStartlat")));
                tripModel.setTripStartDateTime(cursor.getString(cursor.getColumnIndex("tripStartDateTime")));
                tripModel.setEndLongitude(cursor.getString(cursor.getColumnIndex("tripEndlng")));
                tripModel.setEndLatitude(cursor.getString(cursor.getColumnIndex("tripEndlat")));
                tripModel.setTripEndDateTime(cursor.getString(cursor.getColumnIndex("tripEndDateTime")));
                tripModel.setTotalDistance(cursor.getString(cursor.getColumnIndex("totalDistance")));
                tripModel.setStartId(cursor.getString(cursor.getColumnIndex("startId")));
                tripModel.setRakshaId(cursor.getString(cursor.getColumnIndex("rakshaId")));
                tripModel.setEndId(cursor.getString(cursor.getColumnIndex("endId")));
                tripModel.setAverageSpeed(cursor.getString(cursor.getColumnIndex("averageSpeed")));
                // The raw JSON text is kept on the model as well as being parsed into points
                // below.
                tripModel.setPointsJSON(cursor.getString(cursor.getColumnIndex("points")));
                tripModel.setMapImage(cursor.getBlob(cursor.getColumnIndex("image")));
                tripModel.setTripStatus(cursor.getString(cursor.getColumnIndex("status")));

                // The points text is parsed again into Point objects. A null or malformed JSON
                // string throws here, which ends the scan, and the catch returns the trips already
                // added.
                JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("points")));
                ArrayList<Point> pointsList = new ArrayList<>();

                // Walks the array in stored order, so the kept points keep their route order.
                for (int index = 0; index < jsonArray.length(); index++) {
                    // Each entry must be an object with latitude and longitude keys. A missing key
                    // throws, which ends the whole scan, not just this trip.
                    JSONObject pointobj = jsonArray.getJSONObject(index);

                    // Only coordinates whose text is longer than five characters are kept. For
                    // example, 12.971 (six characters) is parsed, while 12.97 (five) is dropped
                    // together with its paired longitude.
                    if (pointobj.getString("latitude") != null && pointobj.getString("latitude").length() > 5
                            && pointobj.getString("longitude") != null && pointobj.getString("longitude").length() > 5) {

                        // Both strings are parsed as doubles. Text that is not a number throws and
                        // ends the scan.
                        Point point = new Point(Double.parseDouble(pointobj.getString("latitude")),
                                Double.parseDouble(pointobj.getString("longitude")));
                        pointsList.add(point);

                    }
                }
                // Set even when no points passed the length check, so the list may be empty but is
                // never null.
                tripModel.setPoints(pointsList);


                // Added only after its points are parsed, so a trip whose JSON fails never appears
                // in the result.
                tripsList.add(tripModel);



                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Holds every trip read before any failure, in the order the query returned them.
        return tripsList;
    }


    /**
     * Drops all seven tables. Afterwards each create method must run again before its table can be
     * used, since the helper recreates nothing.
     */
    public void dropAllTables() {
        try {
            database = helper.getWritableDatabase();
            // IF EXISTS makes each drop a no-op for a table that was never created, so the
            // remaining drops still run.
            database.execSQL("DROP TABLE IF EXISTS EmergencyContacts");
            database.execSQL("DROP TABLE IF EXISTS UserTable");
            database.execSQL("DROP TABLE IF EXISTS LocationsTable");
            database.execSQL("DROP TABLE IF EXISTS VehiclesTable");
            database.execSQL("DROP TABLE IF EXISTS UserSettings");
            database.execSQL("DROP TABLE IF EXISTS SecondaryUserTable");
            // The drops run one by one, so a failure partway leaves the earlier tables dropped and
            // the later ones intact.
            database.execSQL("DROP TABLE IF EXISTS Trips");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
     * Call to drop specific table
     * @params: Table name to drop
     */
    public void dropTable(String tableName) {
        // Drops the named table. IF EXISTS makes an unknown name a no-op, and the matching create
        // method must run again before the table is reused.
        try {
            database = helper.getWritableDatabase();
            // The name is placed directly into the statement text, since table names cannot be
            // passed as bound parameters.
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
