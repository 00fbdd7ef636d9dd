// Stands in for Google Play services (which cannot be had here): map gesture settings (not kept: nothing reads them).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
