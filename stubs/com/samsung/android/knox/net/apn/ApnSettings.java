// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public long id = -1;
    public String name = "";
    public String apn = "";
    public String proxy = "";
    public int port = -1;
    public String user = "";
    public String password = "";
    public String server = "";
    public String mmsc = "";
    public String mmsProxy = "";
    public String mmsPort = "";
    public String mcc = "";
    public String mnc = "";
    public int authType = -1;
    public String type = "";
    public String protocol = "";
    public String roamingProtocol = "";
    public String mvno_type = "";
    public String mvno_value = "";
}
