/*
 * Holds the user's profile as plain mutable strings: sign-up data, device data and subscription
 * data, with dates and the feature flag also kept as text. The three constructors fill different
 * subsets and leave the rest null. SubscriptionHandler fills only the id and the subscription
 * fields before handing the model to ProfileStore. It later reads the stored status and end date
 * back to decide whether the subscription is current.
 */
package net.torrevex.partner.ap.model;

/**
 * The user's profile. Every field stays null until set; a null torrevexId means "not signed up".
 */
public class TorrevexDataModel {

    private String username;
    /**
     * SthithiInAppBillingHandler sends this value as the password form parameter of its purchase
     * request.
     */
    private String password;
    private String torrevexId;
    private String email;
    private String mobileNumber;
    private String countryCode;
    private String countryAbbr;
    private String deviceName;
    private String deviceId;
    private String subscriptionId;
    private String subscriptionType;
    private String subscriptionStatus;
    /**
     * The dates are plain text. SubscriptionHandler trims endDate and parses it as yyyy-MM-dd, so
     * any other format makes it report no current subscription.
     */
    private String startDate;
    private String endDate;
    /**
     * Holds the server's audi_video_feature text. Its getter is getIsFeature and its setter is
     * setFeatureEnabled.
     */
    private String featureEnabled;

    /**
     * Leaves every field null. Callers such as SubscriptionHandler.subscriptionStatus then set
     * only the fields they need.
     */
    public TorrevexDataModel() {
    }

    /**
     * Fills the sign-up fields. The device, subscription and feature fields stay null.
     */
    public TorrevexDataModel(String username, String password, String torrevexId, String email, String mobileNumber,
                             String countryCode, String countryAbbr, String userId) {
        this.username = username;
        this.password = password;
        this.torrevexId = torrevexId;
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.countryCode = countryCode;
        this.countryAbbr = countryAbbr;
    }

    /**
     * Fills only the id and the two device fields. Username, password and all subscription data
     * stay null.
     */
    public TorrevexDataModel(String torrevexId, String deviceId, String deviceName) {
        this.torrevexId = torrevexId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTorrevexId() { return torrevexId; }
    public void setTorrevexId(String torrevexId) { this.torrevexId = torrevexId; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getCountryAbbr() { return countryAbbr; }
    public void setCountryAbbr(String countryAbbr) { this.countryAbbr = countryAbbr; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getSubscriptionId() { return subscriptionId; }
    public void setSubscriptionId(String subscriptionId) { this.subscriptionId = subscriptionId; }
    public String getSubscriptionType() { return subscriptionType; }
    public void setSubscriptionType(String subscriptionType) { this.subscriptionType = subscriptionType; }
    public String getSubscriptionStatus() { return subscriptionStatus; }
    public void setSubscriptionStatus(String subscriptionStatus) { this.subscriptionStatus = subscriptionStatus; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getIsFeature() { return featureEnabled; }
    public void setFeatureEnabled(String featureEnabled) { this.featureEnabled = featureEnabled; }
}
