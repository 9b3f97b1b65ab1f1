package com.brivera.android;

/**
 * This structure contains current user account related information.
 * */

public class MOCA_LOGIN_USER {

    /**
     * Mobile number provided by user during account registration
     * */
    public String mobileNo = "";

    /**
     * CCode provided by user during account registration
     * */
    public String ccode = "";

    /**
     * returns the new mobile number after User is successfully in changing number process
     * */
    public String changeMobileNo = "";
    /**
     * returns the new ccode after User is successfully in changing number process
     * */
    public String changeCCode = "";

    /**
     * User Display Name
     * */
    public String displayName = "";

    /**
     * User's email address
     * */
    public String email = "";

    /**
     * Registered device model name
     * */
    public String deviceName = "";

    /**
     * Registered device count
     * */
    public int regDeviceCount = -1;

    /**
     * Last updated time stamp
     * */
    public long time = -1;

    /**
     * Last loggedin time stamp
     * */
    public long lastLoginAt = -1;

    /**
     * is current account active
     * */
    public boolean IsActive = false;

    /**
     * User account status message
     * */
    public String statusMsg = "";

    public String baseUrl = "";
    public String mapUrl = "";
    public String wbUrl = "";
    public String staticMapUrl = "";
    public String serverNotifyUrl = "";
    public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
    public MocaSettings.UserStats private_userStats = new MocaSettings.UserStats();

    /**
     * If true, priority user
     * */
    public boolean isPriorityUser = false;
    public DB_Common.ContactState state;

    public MOCA_LOGIN_USER() {
    }

    /**
     * Builds the user from the stored account row. Only mapUrl of the URLs is copied. IsActive,
     * regDeviceCount, change fields and stats keep their defaults.
     */
    protected MOCA_LOGIN_USER(DB_Common.AccountValue value) {
        this.mobileNo = value.mobileNo;
        this.ccode = value.ccode;
        this.displayName = value.displayName;
        this.email = value.email;
        this.deviceName = value.deviceName;
        this.time = value.time;
        this.state = value.state;
        this.statusMsg = value.statusMsg;
        this.presence = value.presence;
        this.mapUrl = value.mapUrl;
    }

    /**
     * Builds the user from the server account. time and state are not set here, so state stays
     * null.
     */
    protected MOCA_LOGIN_USER(MocaCommon.MOCA_USER_ACCOUNT userAccount) {
        this.mobileNo = userAccount.mobile;
        this.ccode = userAccount.ccode;
        this.changeMobileNo = userAccount.changeMobile;
        this.changeCCode = userAccount.changeCCode;
        this.displayName = userAccount.displayName;
        this.email = userAccount.email;
        this.deviceName = userAccount.deviceName;
        this.presence = userAccount.presence;
        this.statusMsg = userAccount.statusMsg;
        this.IsActive = userAccount.isActive;
        this.baseUrl = userAccount.baseUrl;
        this.mapUrl = userAccount.mapUrl;
        this.wbUrl = userAccount.wbUrl;
        this.serverNotifyUrl = userAccount.serverNotifyUrl;
        this.isPriorityUser = userAccount.isPriorityUser;
        this.staticMapUrl = userAccount.staticMapUrl;
        this.regDeviceCount = userAccount.regDeviceCount;
        // The account's contact, group and IM counts are kept as the previous counts in this
        // user's stats.
        this.private_userStats.setPreviousCount(userAccount.userStats.getContacts(), userAccount.userStats.getGroups(), userAccount.userStats.getIms());
    }

    /**
     * An empty or unrecognised text gives Offline.
     */
    public void setPresence(String presence) {
        this.presence = MOCA_USER_PRESENCE.getPresence(presence, MOCA_USER_PRESENCE.Offline);
    }

    @Override
    public String toString() {
        return "";
    }
}
