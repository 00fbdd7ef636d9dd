// Stands in for Google Play services (which cannot be had here): the answer to a service call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
