package in.nortatec.safedriveapp.webservices;

/*
 * Server roots. Each is a setting read from a Java system property; every
 * root must end in "/" because the callers append paths to it.
 */
public class UrlConstants {

    public static final String BASE_URL = System.getProperty("safedrive.baseUrl", "http://localhost:8080/");

    public static final String SERVER_URL1 = System.getProperty("safedrive.serverUrl1", "http://localhost:8080/");

    // Stands for https://maps.googleapis.com/maps/api/
    public static final String MAPS_API_URL = System.getProperty("safedrive.mapsApiUrl", "http://localhost:8080/maps/api/");

    public static boolean isDebug = false;
}
