// Stands in for Google Play services (which cannot be had here): the location API; its settings check answers SUCCESS.
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();

    /** The answer comes later on the main thread, as with the real check. */
    public static final SettingsApi SettingsApi = (client, request) -> new PendingResult<LocationSettingsResult>() {
        @Override
        public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onResult(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS))));
        }
    };

    private LocationServices() {
    }
}
