/*
 * Mutable holder for one vehicle's movement between two reported positions: previous and current
 * coordinates with their timestamps and addresses, plus vehicle id and name, the imei string,
 * speed and any trip alerts. Each field is set on its own, and nothing ties the previous values to
 * the current ones, so a caller moving to a new position must copy the current values into the
 * previous fields itself, in that order, before overwriting them.
 */
package in.nortatec.safedriveapp.models;

import java.util.ArrayList;

public class LiveMapModel {
    /**
     * Coordinates are boxed Double and start null; unboxing an unset one into a double throws
     * NullPointerException.
     */
    private Double previouslatitude;
    private Double previouslongitude;
    private Double currentlatitude;
    private Double currentlongitude;
    /**
     * Timestamps, addresses and speed are kept as raw strings with no parsing or format check
     * here, so whatever format the source sends passes through unchanged.
     */
    private String prevDateTime;
    private String currentDateTime;
    private String imei;
    private String currentAddress;
    private String previousAddress;
    private String vehicleId;
    private String vehicleName;
    /**
     * Stored by reference and returned as the same instance, so edits are shared with whoever set
     * it; null until set.
     */
    private ArrayList<TripAlertModel> alerts;
    private String speed;

    public Double getPreviouslatitude() {
        return previouslatitude;
    }

    public void setPreviouslatitude(Double previouslatitude) {
        this.previouslatitude = previouslatitude;
    }

    public Double getPreviouslongitude() {
        return previouslongitude;
    }

    public void setPreviouslongitude(Double previouslongitude) {
        this.previouslongitude = previouslongitude;
    }

    public Double getCurrentlatitude() {
        return currentlatitude;
    }

    public void setCurrentlatitude(Double currentlatitude) {
        this.currentlatitude = currentlatitude;
    }

    public Double getCurrentlongitude() {
        return currentlongitude;
    }

    public void setCurrentlongitude(Double currentlongitude) {
        this.currentlongitude = currentlongitude;
    }

    public String getPrevDateTime() {
        return prevDateTime;
    }

    public void setPrevDateTime(String prevDateTime) {
        this.prevDateTime = prevDateTime;
    }

    public String getCurrentDateTime() {
        return currentDateTime;
    }

    public void setCurrentDateTime(String currentDateTime) {
        this.currentDateTime = currentDateTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public String getPreviousAddress() {
        return previousAddress;
    }

    public void setPreviousAddress(String previousAddress) {
        this.previousAddress = previousAddress;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public ArrayList<TripAlertModel> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<TripAlertModel> alerts) {
        this.alerts = alerts;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
