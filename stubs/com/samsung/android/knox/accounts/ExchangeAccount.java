// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.accounts;

public class ExchangeAccount {
    public String displayName;
    public String emailAddress;
    public String senderName;
    public String easDomain;
    public String easUser;
    public String protocolVersion;
    public String signature;
    public String serverAddress;
    public String serverPassword;
    public String serverPathPrefix;
    public String certificatePassword;
    public int syncLookback;
    public int syncInterval;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;
    public int periodCalendar;
    public int syncContacts;
    public int syncCalendar;
    public boolean emailNotificationVibrateAlways;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public boolean isDefault;
    public boolean isNotify;

    public ExchangeAccount(String emailAddress, String user, String domain, String serverAddress, String password) {
        this.emailAddress = emailAddress;
        this.easUser = user;
        this.easDomain = domain;
        this.serverAddress = serverAddress;
        this.serverPassword = password;
    }
}
