/*
 * Callback contract for turning a drawer on or off by flag.
 */
package in.nortatec.safedriveapp.interfaces;

public interface DrawerLocker {

    public void setDrawerEnabled(boolean enabled);

}
