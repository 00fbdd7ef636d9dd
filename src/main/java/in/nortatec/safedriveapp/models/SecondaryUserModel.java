/*
 * Holds a secondary user's contact id, name, mobile number and email as strings, with getters and
 * setters and no validation, so any field may be null or in any format.
 */
package in.nortatec.safedriveapp.models;

public class SecondaryUserModel {
    private String contactId;
    private String name;
    private String mobileNo;
    private String emailId;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }
}
