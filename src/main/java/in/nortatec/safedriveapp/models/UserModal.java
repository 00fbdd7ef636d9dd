/*
 * Holds one user's profile as a mutable bean. It covers identity and contact details, personal and
 * insurance details, two images as byte arrays, speed dial and whitelisted numbers, the default
 * car id and a nested SettingsModel. Nothing is validated or defaulted, so every field stays null,
 * or empty for no value, until it is set. Unlike TripModel it does not implement Serializable, so
 * it cannot go into a Bundle as a Serializable.
 */
package in.nortatec.safedriveapp.models;

public class UserModal {
    private String userId;
    private String name;
    /**
     * Email and phone are kept as free text; this class checks no format.
     */
    private String email;
    private String phone;
    private String password;
    private String gender;
    private String city;
    private String state;
    private String primaryLanguage;
    private String secondaryLanguage;
    /**
     * Date of birth as text; no format is enforced here.
     */
    private String dob;
    /**
     * bloodGp is free text; no set of allowed values is checked.
     */
    private String bloodGp;
    private String insuranceProvider;
    private String insurancePolicyNo;
    /**
     * Image fields hold raw bytes, and the getters return the stored array itself, so editing it
     * changes this object.
     */
    private byte[] userImage;
    private byte[] coverImage;
    /**
     * The speed dial number and name are set separately, and nothing keeps them paired.
     */
    private String speedDialNumber;
    private String speedDialName;
    /**
     * An id string only; nothing here checks it against any list of vehicles.
     */
    private String defaultCarId;
    /**
     * Two fixed slots rather than a list, so a third whitelisted number has nowhere to go.
     */
    private String whiteListedNumber1;
    private String whiteListedNumber2;
    /**
     * Null until setSettings is called, so callers check it before reading.
     */
    private SettingsModel settings;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setPrimaryLanguage(String primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public String getSecondaryLanguage() {
        return secondaryLanguage;
    }

    public void setSecondaryLanguage(String secondaryLanguage) {
        this.secondaryLanguage = secondaryLanguage;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getBloodGp() {
        return bloodGp;
    }

    public void setBloodGp(String bloodGp) {
        this.bloodGp = bloodGp;
    }

    public String getInsuranceProvider() {
        return insuranceProvider;
    }

    public void setInsuranceProvider(String insuranceProvider) {
        this.insuranceProvider = insuranceProvider;
    }

    public String getInsurancePolicyNo() {
        return insurancePolicyNo;
    }

    public void setInsurancePolicyNo(String insurancePolicyNo) {
        this.insurancePolicyNo = insurancePolicyNo;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public byte[] getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(byte[] coverImage) {
        this.coverImage = coverImage;
    }

    public String getSpeedDialNumber() {
        return speedDialNumber;
    }

    public void setSpeedDialNumber(String speedDialNumber) {
        this.speedDialNumber = speedDialNumber;
    }

    public String getSpeedDialName() {
        return speedDialName;
    }

    public void setSpeedDialName(String speedDialName) {
        this.speedDialName = speedDialName;
    }

    public String getDefaultCarId() {
        return defaultCarId;
    }

    public void setDefaultCarId(String defaultCarId) {
        this.defaultCarId = defaultCarId;
    }

    public String getWhiteListedNumber1() {
        return whiteListedNumber1;
    }

    public void setWhiteListedNumber1(String whiteListedNumber1) {
        this.whiteListedNumber1 = whiteListedNumber1;
    }

    public String getWhiteListedNumber2() {
        return whiteListedNumber2;
    }

    public void setWhiteListedNumber2(String whiteListedNumber2) {
        this.whiteListedNumber2 = whiteListedNumber2;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public SettingsModel getSettings() {
        return settings;
    }

    public void setSettings(SettingsModel settings) {
        this.settings = settings;
    }
}
