/*
 * Mutable holder for a driver's performance figures: five per-category integer scores, an overall
 * score and a list of per-day entries. The overall score is stored as given, and nothing here
 * derives it from the five category values, so whoever fills the object must keep them consistent.
 * Unset scores read as 0.
 */
package in.nortatec.safedriveapp.models;

import java.util.ArrayList;

public class DriverPerformanceModel {
    private int os_performance;
    private int gs_performance;
    private int sb_performance;
    private int ha_performance;
    private int ft_performance;
    private int driver_performance;
    /**
     * The setter stores the caller's list by reference and the getter returns that same list, so
     * changes made through either side are shared; it stays null until set.
     */
    private ArrayList<DriverPerformanceDayModel> dailyPerformance;

    public ArrayList<DriverPerformanceDayModel> getDailyPerformance() {
        return dailyPerformance;
    }

    public void setDailyPerformance(ArrayList<DriverPerformanceDayModel> dailyPerformance) {
        this.dailyPerformance = dailyPerformance;
    }

    public int getDriver_performance() {
        return driver_performance;
    }

    public void setDriver_performance(int driver_performance) {
        this.driver_performance = driver_performance;
    }

    public int getFt_performance() {
        return ft_performance;
    }

    public void setFt_performance(int ft_performance) {
        this.ft_performance = ft_performance;
    }

    public int getGs_performance() {
        return gs_performance;
    }

    public void setGs_performance(int gs_performance) {
        this.gs_performance = gs_performance;
    }

    public int getHa_performance() {
        return ha_performance;
    }

    public void setHa_performance(int ha_performance) {
        this.ha_performance = ha_performance;
    }

    public int getOs_performance() {
        return os_performance;
    }

    public void setOs_performance(int os_performance) {
        this.os_performance = os_performance;
    }

    public int getSb_performance() {
        return sb_performance;
    }

    public void setSb_performance(int sb_performance) {
        this.sb_performance = sb_performance;
    }
}
