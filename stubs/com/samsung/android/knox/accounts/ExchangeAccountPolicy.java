// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.accounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExchangeAccountPolicy {
    public final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    public final List<String> removedPending = new ArrayList<>();
    public int accountsChangedBroadcasts = 0;
    private long nextId = 1;

    public long addNewAccount(ExchangeAccount account) {
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public long getAccountId(String domain, String user, String serverAddress) {
        for (Map.Entry<Long, ExchangeAccount> entry : accounts.entrySet()) {
            ExchangeAccount a = entry.getValue();
            if (eq(a.easDomain, domain) && eq(a.easUser, user) && eq(a.serverAddress, serverAddress)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public Account[] getAllEASAccounts() {
        List<Account> list = new ArrayList<>();
        for (Map.Entry<Long, ExchangeAccount> entry : accounts.entrySet()) {
            Account account = new Account();
            account.id = entry.getKey();
            account.displayName = entry.getValue().displayName;
            account.emailAddress = entry.getValue().emailAddress;
            account.userName = entry.getValue().easUser;
            account.serverAddress = entry.getValue().serverAddress;
            account.domain = entry.getValue().easDomain;
            list.add(account);
        }
        return list.toArray(new Account[0]);
    }

    public boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    public void removePendingAccount(String emailAddress, String user, String domain, String serverAddress) {
        removedPending.add(emailAddress);
    }

    public void sendAccountsChangedBroadcast() {
        accountsChangedBroadcasts++;
    }

    private ExchangeAccount account(long accountId) {
        return accounts.get(accountId);
    }

    public void setAccountName(String displayName, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a != null) a.displayName = displayName;
    }

    public long setSSL(boolean enableSSL, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.useSSL = enableSSL;
        return accountId;
    }

    public long setSignature(String signature, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.signature = signature;
        return accountId;
    }

    public long setMaxCalendarAgeFilter(int maxage, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.periodCalendar = maxage;
        return accountId;
    }

    public long setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.peakDays = peakDays;
        a.peakStartTime = peakStartMinute;
        a.peakEndTime = peakEndMinute;
        return accountId;
    }

    public long setSyncSchedules(int peakSyncSchedule, int offPeakSyncSchedule, int roamingSyncSchedule, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.syncInterval = peakSyncSchedule;
        a.offPeak = offPeakSyncSchedule;
        a.roamingSchedule = roamingSyncSchedule;
        return accountId;
    }

    public long setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.syncCalendar = syncCalendar ? 1 : 0;
        a.syncContacts = syncContacts ? 1 : 0;
        return accountId;
    }

    public long setMaxEmailHTMLBodyTruncationSize(int size, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.retrivalSize = size;
        return accountId;
    }

    public long setPastDaysToSync(int pastDays, long accountId) {
        ExchangeAccount a = account(accountId);
        if (a == null) return -1;
        a.syncLookback = pastDays;
        return accountId;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
