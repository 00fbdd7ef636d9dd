// Stands in for Google Play services (which cannot be had here): push registration handing out a random id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** No server is asked: each call gives a new id. Declares IOException, as the real one does. */
    public String register(String... senderIds) throws IOException {
        // The sender ids are never read, whereas the library registers for them.
        return UUID.randomUUID().toString();
    }
}
