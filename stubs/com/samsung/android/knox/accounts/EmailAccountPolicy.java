// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmailAccountPolicy {
    public final Map<Long, EmailAccount> accounts = new LinkedHashMap<>();
    public int accountsChangedBroadcasts = 0;
    private long nextId = 1;

    public long addNewAccount(EmailAccount account) {
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public long getAccountId(String login, String serverAddress, String protocol) {
        for (Map.Entry<Long, EmailAccount> entry : accounts.entrySet()) {
            EmailAccount a = entry.getValue();
            if (eq(a.incomingServerLogin, login) && eq(a.incomingServerAddress, serverAddress) && eq(a.incomingProtocol, protocol)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    public void sendAccountsChangedBroadcast() {
        accountsChangedBroadcasts++;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
