/*
 * Mutable holder for one user's alert settings: a radius, a speed value, two int values read
 * through is-prefixed getters, and a volume.
 */
package in.nortatec.safedriveapp.models;

public class SettingsModel {
    private String userId;
    /**
     * Radius, speed value and volume are strings with no parsing or range check, so a number
     * arrives exactly as provided and may be null.
     */
    private String alertRadius;
    private int alertLocation;
    private String alertSpeedValue;
    private int alertSpeed;
    private String volume;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAlertRadius() {
        return alertRadius;
    }

    public void setAlertRadius(String alertRadius) {
        this.alertRadius = alertRadius;
    }

    /**
     * Returns the raw int, not a boolean, so callers must compare it themselves; an unset value
     * reads as 0.
     */
    public int isAlertLocation() {
        return alertLocation;
    }

    public void setAlertLocation(int alertLocation) {
        this.alertLocation = alertLocation;
    }

    public String getAlertSpeedValue() {
        return alertSpeedValue;
    }

    public void setAlertSpeedValue(String alertSpeedValue) {
        this.alertSpeedValue = alertSpeedValue;
    }

    public int isAlertSpeed() {
        return alertSpeed;
    }

    public void setAlertSpeed(int alertSpeed) {
        this.alertSpeed = alertSpeed;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
