/*
 * Holds one saved location: an id, a display label, an address and coordinates stored as strings.
 * MyLocationListAdapter shows the label and address. The coordinates are text, so callers parse
 * them before using them as numbers.
 */
package in.nortatec.safedriveapp.models;

public class MyLocationModel {
    private String id;
    private String label;
    private String address;
    private String lattitude;
    private String longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Accessors keep the field's spelling lattitude, so callers must use that name.
     */
    public String getLattitude() {
        return lattitude;
    }

    public void setLattitude(String lattitude) {
        this.lattitude = lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
