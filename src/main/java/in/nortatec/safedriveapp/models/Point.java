/*
 * Serializable latitude and longitude holder with two float fields, x and y, and an optional
 * alerts list.
 */
package in.nortatec.safedriveapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Point implements Serializable {
    public Double longitude = 0d;
    public Double latitude = 0d;
    public float y = 0f;
    public float x;
    private ArrayList<TripAlertModel> alerts;

    public ArrayList<TripAlertModel> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<TripAlertModel> alerts) {
        this.alerts = alerts;
    }

    /**
     * Replaces the 0 defaults with the arguments, which may be null since they are boxed; x and y
     * stay 0.
     */
    public Point(Double lat, Double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }
}
