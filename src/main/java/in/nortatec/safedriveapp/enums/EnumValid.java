package in.nortatec.safedriveapp.enums;

/**
 * Enum to  validate data
 */

public enum EnumValid {

    /**
     * Each constant names one kind of content a field can be checked as.
     */
    NORMAL, EMAIL, PHONE, WEB_ADDRESS
}
