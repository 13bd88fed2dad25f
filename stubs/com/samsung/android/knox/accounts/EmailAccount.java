// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.accounts;

public class EmailAccount {
    public String emailAddress;
    public String incomingProtocol;
    public boolean incomingServerAcceptAllCertificates;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public String outgoingProtocol;
    public boolean outgoingServerAcceptAllCertificates;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
}
