// Stands in for Google Play services (which cannot be had here): receives the answer to a service call.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
