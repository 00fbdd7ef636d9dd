// Stands in for Google Play services (which cannot be had here): the status code of an answer.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Unlike the library's Status, this class does not implement Result.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The stand-in never answers with a status that needs resolving, so there is no screen to start. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
