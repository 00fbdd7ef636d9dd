/*
 * Holds permission name strings as constants so other code can refer to them by field name.
 */
package in.nortatec.safedriveapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "in.nortatec.safedriveapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.mapsapp.mapsappv1.permission.MAPS_RECEIVE";
    }
}
