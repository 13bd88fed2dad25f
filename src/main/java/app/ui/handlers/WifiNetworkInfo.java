/*
 * Plain mutable holder filled by one of two constructors, either a network record (SSID, password,
 * id, security, priority) or a key/value pair. The fields that the chosen constructor skips keep
 * Java defaults, null or 0.
 */
package app.ui.handlers;

public class WifiNetworkInfo {
	public String ssid;
	public String password;
	public int networkId;
	public String security;
	public int priority;
	public String key;
	public String value;

	public WifiNetworkInfo(String ssid, String password, int networkId, String security, int priority) {
		this.ssid = ssid;
		this.password = password;
		this.security = security;
		this.networkId = networkId;
		this.priority = priority;
	}

	public WifiNetworkInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
