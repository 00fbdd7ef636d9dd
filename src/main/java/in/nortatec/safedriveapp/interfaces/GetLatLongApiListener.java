/*
 * Callback receiving latitude and longitude, both as strings, after a successful lookup.
 */
package in.nortatec.safedriveapp.interfaces;

public interface GetLatLongApiListener {

    public void successfullyGetLatLong(final String latitude,final String longitude);

}
