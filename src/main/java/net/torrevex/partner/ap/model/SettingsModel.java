/*
 * Holds the app settings as plain mutable state, with one getter and one setter per field and no
 * validation or conversion. On-off settings such as restricted, expiryStatus, acknowledge,
 * playSound and autoResponseStatus are kept as ints rather than booleans. Their meaning therefore
 * rests entirely on the values callers write.
 */
package net.torrevex.partner.ap.model;

/**
 * The app settings (the one row of settings).
 */
public class SettingsModel {

    /**
     * Int fields default to 0 and String fields to null until set. A caller reading language,
     * signature or autoResponseMessage must be ready for null.
     */
    private int priority;
    private int restricted;
    /**
     * No range is checked, so zero or negative values are stored unchanged.
     */
    private int expiryMinuts;
    private int expiryStatus;
    private int acknowledge;
    private String language;
    private int hibernationTime;
    private int rememberStatus;
    private int playSound;
    private String signature;
    /**
     * Nothing here ties autoResponseMessage to autoResponseStatus. The message can be set while
     * the status is off, or the other way round.
     */
    private String autoResponseMessage;
    private int autoResponseStatus;

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getRestricted() { return restricted; }
    public void setRestricted(int restricted) { this.restricted = restricted; }
    public int getExpiryMinuts() { return expiryMinuts; }
    public void setExpiryMinuts(int expiryMinuts) { this.expiryMinuts = expiryMinuts; }
    public int getExpiryStatus() { return expiryStatus; }
    public void setExpiryStatus(int expiryStatus) { this.expiryStatus = expiryStatus; }
    public int getAcknowledge() { return acknowledge; }
    public void setAcknowledge(int acknowledge) { this.acknowledge = acknowledge; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public int getHibernationTime() { return hibernationTime; }
    public void setHibernationTime(int hibernationTime) { this.hibernationTime = hibernationTime; }
    public int getRememberStatus() { return rememberStatus; }
    public void setRememberStatus(int rememberStatus) { this.rememberStatus = rememberStatus; }
    public int getPlaySound() { return playSound; }
    public void setPlaySound(int playSound) { this.playSound = playSound; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getAutoResponseMessage() { return autoResponseMessage; }
    public void setAutoResponseMessage(String autoResponseMessage) { this.autoResponseMessage = autoResponseMessage; }
    public int getAutoResponseStatus() { return autoResponseStatus; }
    public void setAutoResponseStatus(int autoResponseStatus) { this.autoResponseStatus = autoResponseStatus; }
}
