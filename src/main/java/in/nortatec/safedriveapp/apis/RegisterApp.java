package in.nortatec.safedriveapp.apis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/* Push registration: registers with GCM and keeps the id and the app version where NewDashboardFragment.getRegistrationId reads them. */
public class RegisterApp extends AsyncTask<Void, Void, String> {

    private static final String TAG = "GCMRelated";
    // the GCM project number; not set here
    private static final String SENDER_ID = "";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private Context context;
    private GoogleCloudMessaging gcm;
    private int appVersion;

    public RegisterApp(Context context, GoogleCloudMessaging gcm, int appVersion) {
        this.context = context;
        this.gcm = gcm;
        this.appVersion = appVersion;
    }

    /**
     * Runs off the main thread because register blocks on the network. Returns the id, or null
     * when registration fails. Only a successful id is stored, so a failure leaves the stored
     * values as they were.
     */
    @Override
    protected String doInBackground(Void... params) {
        try {
            String regid = gcm.register(SENDER_ID);
            storeRegistrationId(regid);
            return regid;
        } catch (IOException e) {
            Log.i(TAG, "Registration failed: " + e.getMessage());
            return null;
        }
    }

    private void storeRegistrationId(String regid) {
        // the preferences named after MainActivity, as NewDashboardFragment.getGCMPreferences opens them
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is fine on this background thread.
        editor.commit();
    }
}
