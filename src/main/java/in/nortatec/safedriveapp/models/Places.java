/*
 * Describes one place from a JSON reply: Gson maps each JSON key onto an m-prefixed field through
 * SerializedName, and the class is Parcelable so a place can be passed inside PlaceModel's list.
 * Coordinates are kept as the strings received, so callers must parse them before doing any math.
 * The distance field has no SerializedName annotation, so Gson can match it only by its own field
 * name.
 */
package in.nortatec.safedriveapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Places implements Parcelable {

    public Places() {
    }

    /**
     * Every JSON-mapped value, ids and coordinates included, is held as a String, so a missing key
     * leaves the field null rather than zero.
     */
    @SerializedName("category")
    private String mCategory;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("categoryid")
    private String mCategoryid;
    @SerializedName("longitude")
    private String mLongitude;
    @SerializedName("image")
    private String mImage;
    @SerializedName("city")
    private String mCity;
    @SerializedName("cityid")
    private String mCityid;
    @SerializedName("contact")
    private String mContact;
    @SerializedName("detail")
    private String mDetail;
    @SerializedName("volunteer_id")
    private String mVolunteerId;
    @SerializedName("volunteer_name")
    private String mVolunteerName;
    @SerializedName("latitude")
    private String mLatitude;
    @SerializedName("address")
    private String mAddress;

    public String getmCategory() {
        return mCategory;
    }

    public void setmCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmCategoryid() {
        return mCategoryid;
    }

    public void setmCategoryid(String mCategoryid) {
        this.mCategoryid = mCategoryid;
    }

    public String getmLongitude() {
        return mLongitude;
    }

    public void setmLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    public String getmImage() {
        return mImage;
    }

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }

    public String getmCity() {
        return mCity;
    }

    public void setmCity(String mCity) {
        this.mCity = mCity;
    }

    public String getmCityid() {
        return mCityid;
    }

    public void setmCityid(String mCityid) {
        this.mCityid = mCityid;
    }

    public String getmDetail() {
        return mDetail;
    }

    public void setmDetail(String mDetail) {
        this.mDetail = mDetail;
    }


    public String getmVolunteerId() {
        return mVolunteerId;
    }

    public void setmVolunteerId(String mVolunteerId) {
        this.mVolunteerId = mVolunteerId;
    }

    public String getmVolunteerName() {
        return mVolunteerName;
    }

    public void setmVolunteerName(String mVolunteerName) {
        this.mVolunteerName = mVolunteerName;
    }

    public String getmContact() {
        return mContact;
    }

    public void setmContact(String mContact) {
        this.mContact = mContact;
    }

    public String getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }


    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Not written by writeToParcel nor read by the Parcel constructor, so a place rebuilt from a
     * Parcel has distance null even if it was set before.
     */
    private Double distance;
    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_CATEGORYID = "categoryid";
    private static final String FIELD_LONGITUDE = "longitude";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_CITY = "city";
    private static final String FIELD_CITYID = "cityid";
    private static final String FIELD_DETAIL = "detail";
    private static final String FIELD_VOLUNTEER_ID = "volunteer_id";
    private static final String FIELD_VOLUNTEER_NAME = "volunteer_name";
    private static final String FIELD_CONTACT = "contact";
    private static final String FIELD_LATITUDE = "latitude";
    private static final String FIELD_ADDRESS = "address";

    /**
     * Reads the thirteen strings in exactly the order writeToParcel writes them: category, title,
     * categoryid, longitude, image, city, cityid, contact, detail, volunteer id, volunteer name,
     * latitude, address. Parcel reads are positional, so adding, removing or reordering a field on
     * one side but not the other shifts every later value into the wrong field.
     */
    public Places(Parcel in) {
        mCategory = in.readString();
        mTitle = in.readString();
        mCategoryid = in.readString();
        mLongitude = in.readString();
        mImage = in.readString();
        mCity = in.readString();
        mCityid = in.readString();
        mContact = in.readString();
        mDetail = in.readString();
        mVolunteerId = in.readString();
        mVolunteerName = in.readString();
        mLatitude = in.readString();
        mAddress = in.readString();
    }

    /**
     * No file descriptors are written, so the content-description flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor expects; writeString accepts null and
        // readString gives it back as null.
        dest.writeString(mCategory);
        dest.writeString(mTitle);
        dest.writeString(mCategoryid);
        dest.writeString(mLongitude);
        dest.writeString(mImage);
        dest.writeString(mCity);
        dest.writeString(mCityid);
        dest.writeString(mContact);
        dest.writeString(mDetail);
        dest.writeString(mVolunteerId);
        dest.writeString(mVolunteerName);
        dest.writeString(mLatitude);
        dest.writeString(mAddress);
    }

    /**
     * Used by PlaceModel's readTypedList to rebuild each element; newArray only allocates an array
     * of nulls of the requested size.
     */
    public static final Creator<Places> CREATOR = new Creator<Places>() {
        @Override
        public Places createFromParcel(Parcel in) {
            return new Places(in);
        }

        @Override
        public Places[] newArray(int size) {
            return new Places[size];
        }
    };
}
