/*
 * Carries one trip's data: start and end addresses and times, coordinates, distance, speed, idle
 * and stopped times, status and score. It also holds the route in two forms, a points JSON string
 * and a list of Point objects, plus a map image as bytes. Every numeric value is kept as a string,
 * so callers parse it before doing arithmetic. Being Serializable, it can go into an Intent or a
 * Bundle as one object, which requires Point and every other field type to be serializable too.
 */
package in.nortatec.safedriveapp.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so adding or removing fields changes the computed one, and
 * copies serialized earlier no longer load.
 */
public class TripModel implements Serializable {
    private String tripId;
    private String tripStartAddress;
    private String tripEndAddress;
    private String vehicleName;
    private String vehicleId;
    /**
     * Times are stored as text in whatever format the source supplied; this class neither parses
     * nor checks them.
     */
    private String tripTime;
    /**
     * Each end of the trip has a longitude and latitude pair, all stored as strings; swapping them
     * when building a map position swaps the axes.
     */
    private String startLongitude;
    private String startLatitude;
    private String tripStartDateTime;
    private String endLongitude;
    private String endLatitude;
    private String tripEndDateTime;
    /**
     * Distance and speed are strings such as "12.5"; Double.parseDouble turns them into numbers
     * and throws on null or non-numeric text.
     */
    private String totalDistance;
    private String startId;
    private String rakshaId;
    private String endId;
    private String averageSpeed;
    /**
     * Route as raw JSON text; nothing here keeps it in step with points, so setting one leaves the
     * other unchanged.
     */
    private String pointsJSON;
    /**
     * The getter and setter hand out and take the same array, so changes made through one
     * reference show up in the other.
     */
    private byte[] mapImage;
    private String tripStatus;
    /**
     * ArrayList is itself Serializable, so the list serializes as long as each Point does.
     */
    private ArrayList<Point> points;
    private String engineIdleTime;
    private String driverScore;
    private String stoppedTime;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripStartAddress() {
        return tripStartAddress;
    }

    public void setTripStartAddress(String tripStartAddress) {
        this.tripStartAddress = tripStartAddress;
    }

    public String getTripEndAddress() {
        return tripEndAddress;
    }

    public void setTripEndAddress(String tripEndAddress) {
        this.tripEndAddress = tripEndAddress;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getTripTime() {
        return tripTime;
    }

    public void setTripTime(String tripTime) {
        this.tripTime = tripTime;
    }

    public String getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(String startLongitude) {
        this.startLongitude = startLongitude;
    }

    public String getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(String startLatitude) {
        this.startLatitude = startLatitude;
    }

    public String getTripStartDateTime() {
        return tripStartDateTime;
    }

    public void setTripStartDateTime(String tripStartDateTime) {
        this.tripStartDateTime = tripStartDateTime;
    }

    public String getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(String endLongitude) {
        this.endLongitude = endLongitude;
    }

    public String getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(String endLatitude) {
        this.endLatitude = endLatitude;
    }

    public String getTripEndDateTime() {
        return tripEndDateTime;
    }

    public void setTripEndDateTime(String tripEndDateTime) {
        this.tripEndDateTime = tripEndDateTime;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getRakshaId() {
        return rakshaId;
    }

    public void setRakshaId(String rakshaId) {
        this.rakshaId = rakshaId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public String getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(String averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public String getPointsJSON() {
        return pointsJSON;
    }

    public void setPointsJSON(String pointsJSON) {
        this.pointsJSON = pointsJSON;
    }

    public byte[] getMapImage() {
        return mapImage;
    }

    public void setMapImage(byte[] mapImage) {
        this.mapImage = mapImage;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public String getEngineIdleTime() {
        return engineIdleTime;
    }

    public void setEngineIdleTime(String engineIdleTime) {
        this.engineIdleTime = engineIdleTime;
    }

    public String getDriverScore() {
        return driverScore;
    }

    public void setDriverScore(String driverScore) {
        this.driverScore = driverScore;
    }

    public String getStoppedTime() {
        return stoppedTime;
    }

    public void setStoppedTime(String stoppedTime) {
        this.stoppedTime = stoppedTime;
    }
}
