/*
 * One spinner entry: a label and an int drawable resource id, with 0 treated by
 * AddVehicleSpinnerAdapter as no image.
 */
package in.nortatec.safedriveapp.models;

public class SpinnerModel {
    private String label;
    private int image;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
