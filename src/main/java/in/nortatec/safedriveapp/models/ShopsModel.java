/*
 * Holds one shop's name, address and coordinates as strings. The coordinates stay as text and must
 * be parsed before any numeric use.
 */
package in.nortatec.safedriveapp.models;

public class ShopsModel {
    private String id;
    private String name;
    private String address;
    private String latitude;
    private String longitude;

    /**
     * The id can be set but has no getter in this class.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
