// Stands in for Google Play services (which cannot be had here): an answer still to come, delivered to a callback.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
