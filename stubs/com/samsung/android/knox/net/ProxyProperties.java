// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net;

import java.util.List;

public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private List<AuthConfig> authConfigList;
    private List<String> exclusionList;
    private String pacFileUrl;

    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public List<AuthConfig> getAuthConfigList() { return authConfigList; }
    public void setAuthConfigList(List<AuthConfig> authConfigList) { this.authConfigList = authConfigList; }
    public List<String> getExclusionList() { return exclusionList; }
    public void setExclusionList(List<String> exclusionList) { this.exclusionList = exclusionList; }
    public String getPacFileUrl() { return pacFileUrl; }
    public void setPacFileUrl(String pacFileUrl) { this.pacFileUrl = pacFileUrl; }
}
