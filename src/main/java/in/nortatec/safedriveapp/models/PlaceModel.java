/*
 * Wraps the list of places that Gson reads from the places key of a JSON reply, and lets that list
 * travel between Android components as a Parcelable. Only the list is parceled, each element
 * through the writer and creator of Places.
 */
package in.nortatec.safedriveapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model to parse the places json response
 */
public class PlaceModel implements Parcelable {

    public PlaceModel() {
    }

    @SerializedName("places")
    private List<Places> mPlaces;

    public List<Places> getmPlaces() {
        return mPlaces;
    }

    public void setmPlaces(List<Places> mPlaces) {
        this.mPlaces = mPlaces;
    }


    private static final String FIELD_PLACES = "places";

    /**
     * Starts from a fresh ArrayList before reading, so an object rebuilt from a Parcel never holds
     * a null list, unlike one made by the no-argument constructor.
     */
    public PlaceModel(Parcel in) {
        mPlaces = new ArrayList<>();
        in.readTypedList(mPlaces, Places.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPlaces);
    }

    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };
}
