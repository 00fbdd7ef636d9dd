/*
 * Holds one vehicle's details as a mutable bean: identifiers, device numbers, descriptive fields,
 * insurance data, a registration number, an image as bytes and a default flag.
 * LiveMapVehiclesAdapter shows its vehicleName trimmed and treats null as empty. Nearly all values
 * are strings with no parsing or checks, so numbers and dates arrive as text.
 */
package in.nortatec.safedriveapp.models;

public class VehicleModel {
    /**
     * Two separate identifiers: vehicleId has both a getter and a setter, while id can only be
     * set.
     */
    private String vehicleId;
    private String id;
    /**
     * Its accessors are named getIMEINumber and setIMEINumber, which do not follow the field's own
     * spelling.
     */
    private String imeiNumber;
    private String simNumber;
    private String serialNumber;
    private String vehicleName;
    private String vehicleType;
    private String vehicleMake;
    private String vehicleModel;
    private String vehicleColor;
    /**
     * Year is kept as text such as "2015"; comparing years needs Integer.parseInt, which throws on
     * empty text.
     */
    private String yearOfManufacture;
    /**
     * Insurance fields use the spelling insurence in both field and accessor names.
     */
    private String insurenceProvider;
    private String insurenceUpto;
    /**
     * Image bytes are passed by reference in both directions; no copy is made.
     */
    private byte[] vehicleImage;
    /**
     * Registration number as free text, with no format checked.
     */
    private String regNo;
    private String deviceType;
    /**
     * Default flag stored as an int rather than a boolean; nothing here limits it to 0 or 1.
     */
    private int isDefault;

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIMEINumber() {
        return imeiNumber;
    }

    public void setIMEINumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getSimNumber() {
        return simNumber;
    }

    public void setSimNumber(String simNumber) {
        this.simNumber = simNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public String getYearOfManufacture() {
        return yearOfManufacture;
    }

    public void setYearOfManufacture(String yearOfManufacture) {
        this.yearOfManufacture = yearOfManufacture;
    }

    public String getInsurenceProvider() {
        return insurenceProvider;
    }

    public void setInsurenceProvider(String insurenceProvider) {
        this.insurenceProvider = insurenceProvider;
    }

    public String getInsurenceUpto() {
        return insurenceUpto;
    }

    public void setInsurenceUpto(String insurenceUpto) {
        this.insurenceUpto = insurenceUpto;
    }

    public byte[] getVehicleImage() {
        return vehicleImage;
    }

    public void setVehicleImage(byte[] vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
