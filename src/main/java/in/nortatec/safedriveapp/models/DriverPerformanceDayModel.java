/*
 * Pairs a date string with an int value; the date can be set but has no getter.
 */
package in.nortatec.safedriveapp.models;

public class DriverPerformanceDayModel {
    private String date;
    private int value;

    public void setDate(String date) {
        this.date = date;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
