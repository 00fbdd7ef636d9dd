/*
 * Callback that receives the resolved address string after a successful lookup.
 */
package in.nortatec.safedriveapp.interfaces;

public interface GetAdressFromLatLngApiListener {

    public void successfullyGetAddress(final String address);

}
