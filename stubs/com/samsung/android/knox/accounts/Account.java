// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.accounts;

public class Account {
    public long id;
    public String displayName;
    public String emailAddress;
    public String userName;
    public String serverAddress;
    public String domain;
}
