/*
 * Serializable holder for a single alert name, so it can be put whole into a Bundle or an Intent
 * extra.
 */
package in.nortatec.safedriveapp.models;

import java.io.Serializable;

public class TripAlertModel implements Serializable {
    private String alertName;

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }
}
