/*
 * Turns an Exchange ActiveSync payload from JSON into an account managed through the Knox
 * ExchangeAccountPolicy API. The constructor reads the payload once into public fields, filling in
 * defaults for missing keys. install either creates a new account or updates the settings of an
 * existing one found by domain, user and host. uninstall and install both go through
 * removeAccount, which finds the account by those fields, by the stored payload or by e-mail
 * address, and then deletes it. The Knox calls run only when VelvivelHelper reports the ELM
 * license ready.
 */
package app.policy;

import android.content.Context;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.kiosk.util.VelvivelHelper;
import app.action.PolicyDataManager.KeyValue;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExchangeProfile extends BasePayload {
    /**
     * Taken from the application object when the instance is created, and passed to
     * EnterpriseDeviceManager.getInstance in install and removeAccount.
     */
    public Context context = VelvivelApplication.context;

    public String accountName;
    public String domain;
    public String host;
    public String emailAddress;
    public String userName;
    public String password;
    /**
     * Defaults to 720 (12 × 60) when the payload has no syncInterval key.
     */
    public int syncInterval;
    public boolean useSsl;
    public String signature;
    public int retrievalSize;
    public int offPeakSyncInterval;
    public int roamingSyncInterval;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int syncCalendarInterval;
    public int syncLookBack;
    public boolean syncCalendar;
    public boolean syncContact;
    /**
     * Integer copies of syncCalendar and syncContact (1 or 0), because the ExchangeAccount fields
     * set in install take ints, while setDataSyncs takes the booleans.
     */
    public int syncCalendarValue;
    public int syncContactValue;


    /**
     * Reads each key in turn inside one try block. If a read throws, the fields already read keep
     * their values, the rest stay at Java defaults (null, 0, false), and the error is only logged.
     */
    public ExchangeProfile(JSONObject payloadObject) {
        super(payloadObject);

        try {
            this.accountName = optString(payloadObject, "accountName", "");
            this.domain = optString(payloadObject, "domain", null);
            this.host = optString(payloadObject, "host", null);
            this.emailAddress = optString(payloadObject, "emailAddress", null);
            this.userName = optString(payloadObject, "userName", null);
            this.password = optString(payloadObject, "password", null);
            this.syncInterval = optInt(payloadObject, "syncInterval", 12 * 60);
            // The SSL flag is read from the key "userSsl" and defaults to true.
            this.useSsl = optBoolean(payloadObject, "userSsl", Boolean.TRUE);
            this.signature = optString(payloadObject, "signature", null);
            this.retrievalSize = optInt(payloadObject, "retrievalSize", 3);
            this.offPeakSyncInterval = optInt(payloadObject, "offPeakSyncInterval", -1);
            this.roamingSyncInterval = optInt(payloadObject, "roamingSyncInterval", 0);
            // Peak window defaults are 480 (8 × 60) and 1020 (17 × 60).
            this.peakStartTime = optInt(payloadObject, "peakStartTime", 8 * 60);
            this.peakEndTime = optInt(payloadObject, "peakEndTime", 17 * 60);
            this.peakDays = optInt(payloadObject, "peakDays", 62);
            // The calendar keys are read as "syncCalenderInterval" and "syncCalender" exactly as
            // spelled here.
            this.syncCalendarInterval = optInt(payloadObject, "syncCalenderInterval", 4);
            this.syncLookBack = optInt(payloadObject, "syncLookBack", 1);
            this.syncCalendar = optBoolean(payloadObject, "syncCalender", Boolean.TRUE);
            this.syncContact = optBoolean(payloadObject, "syncContact", Boolean.TRUE);
            this.syncCalendarValue = syncCalendar ? 1 : 0;
            this.syncContactValue = syncContact ? 1 : 0;
        } catch (Exception e) {
            AppLogger.error("myexchange", "Exception in exchange payload", e);
        }
    }

    @Override
    public List<KeyValue> getSummary() {
        // Reports only the account name under a fixed label, not the server or sync settings.
        List<KeyValue> infoList = new ArrayList<KeyValue>();
        KeyValue kv = new KeyValue("Exchange ActiveSync", this.accountName);
        infoList.add(kv);
        return infoList;
    }

    @Override
    public void savePayload() {
        super.savePayloadData(this.payload, this.payloadType, this.payloadIdentifier);
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug("myexchange", "install: ");

        // Without a ready ELM license this returns silently, so neither the create nor the update
        // path runs.
        if (!VelvivelHelper.isKnoxElmReady())
            return;

        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ExchangeAccountPolicy exch = edm.getExchangeAccountPolicy();

            // The code treats -1 as meaning no account matches this domain, user and host.
            long accountId = exch.getAccountId(this.domain, this.userName, this.host);
            // Below Knox API level 11, install does nothing after the lookup.
            if (EnterpriseDeviceManager.getAPILevel() >= 11) {
                if (accountId == -1) {
                    // No matching account yet: clear any previously configured one, then create it
                    removeAccount(null, null, null, null);
                    // Built with empty strings and then filled field by field. syncLookback is set
                    // twice, and the later assignment from syncLookBack is the one kept.
                    ExchangeAccount account = new ExchangeAccount("", "", "", "", "");
                    account.displayName = this.accountName;
                    account.emailAddress = this.emailAddress;
                    account.senderName = this.userName;
                    account.easDomain = this.domain;
                    account.easUser = this.userName;
                    account.protocolVersion = "12.0";
                    account.signature = this.signature;
                    account.serverAddress = this.host;
                    account.serverPassword = this.password;
                    account.serverPathPrefix = null;
                    account.certificatePassword = null;
                    account.syncLookback = 1;
                    account.syncInterval = this.syncInterval;
                    account.peakStartTime = this.peakStartTime;
                    account.peakEndTime = this.peakEndTime;
                    account.peakDays = this.peakDays;
                    account.offPeak = this.offPeakSyncInterval;
                    account.roamingSchedule = this.roamingSyncInterval;
                    account.retrivalSize = this.retrievalSize;
                    account.periodCalendar = this.syncCalendarInterval;
                    account.syncContacts = this.syncContactValue;
                    account.syncCalendar = this.syncCalendarValue;
                    account.emailNotificationVibrateAlways = false;
                    account.useSSL = this.useSsl;
                    account.acceptAllCertificates = false;
                    account.isDefault = false;
                    account.isNotify = true;
                    account.syncLookback = this.syncLookBack;

                    // A negative result is not logged or retried. The broadcast goes out only for
                    // a result of 0 or more.
                    long ret = exch.addNewAccount(account);
                    if (ret >= 0) {
                        exch.sendAccountsChangedBroadcast();
                    }
                } else {
                    // Map the retrieval size index to its truncation size
                    this.retrievalSize = RetrievalSize.values()[this.retrievalSize].count;

                    // retrievalSize now holds the count from RetrievalSize. For example, a payload
                    // value of 3 selects THREE and becomes 2. An index outside 0–8 throws, which
                    // skips every setter below, and the catch only logs it.
                    exch.setAccountName(this.accountName, accountId);
                    exch.setSSL(this.useSsl, accountId);
                    exch.setSignature(this.signature, accountId);
                    exch.setMaxCalendarAgeFilter(syncCalendarInterval, accountId);
                    exch.setSyncPeakTimings(peakDays, peakStartTime, peakEndTime, accountId);
                    exch.setSyncSchedules(syncInterval, offPeakSyncInterval, roamingSyncInterval, accountId);
                    // The two false arguments turn off the remaining sync types that setDataSyncs
                    // controls, for an existing account.
                    exch.setDataSyncs(syncCalendar, syncContact, false, false, accountId);
                    exch.setMaxEmailHTMLBodyTruncationSize(retrievalSize, accountId);
                    exch.setPastDaysToSync(syncLookBack, accountId);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("myexchange", "Exception in exchange account", e);
        }
    }

    @Override
    public void uninstall() {
        AppLogger.debug("myexchange", "removePolicy: ");

        // The account is removed only when ELM is ready, but removePayload below runs in every
        // case.
        if (VelvivelHelper.isKnoxElmReady())
            removeAccount(this.domain, this.userName, this.host, this.emailAddress);

        this.removePayload();
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.android.activesyncExchange", this.payloadIdentifier);
    }

    /**
     * Finds the account in up to three ways: the domain, username and host given as arguments; the
     * same fields from the stored payload when domain is null; and, if both give -1, an e-mail
     * match across all EAS accounts. Any exception ends the search and is only logged.
     */
    public final void removeAccount( String domain, String username, String host, String emailAddress) {
        try {
            PolicyDataManager datamanager = new PolicyDataManager();
            // The stored copy is loaded up front because both fallback lookups read from it.
            JSONObject payloadObj = datamanager.getPayloadObject(this.payloadIdentifier, "com.velvivel.android.activesyncExchange");

            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ExchangeAccountPolicy exch = edm.getExchangeAccountPolicy();

            long id = -1;
            if (domain == null) {
                // Fall back to the stored payload to locate the account
                if (payloadObj != null)
                    id = exch.getAccountId(
                            optString(payloadObj, "domain", ""),
                            optString(payloadObj, "userName", ""),
                            optString(payloadObj, "host", ""));
            } else {
                id = exch.getAccountId(domain, username, host);
            }


            if (id == -1) {
                // Look the account up by its e-mail address instead
                Account[] allAccounts = exch.getAllEASAccounts();

                // When no address is given, it is taken from the stored payload. The search stops
                // at the first account whose address is equal.
                if (emailAddress == null) {
                    emailAddress = optString(payloadObj, "emailAddress", null);
                }
                for (Account account : allAccounts) {
                    if (account.emailAddress.equals(emailAddress)) {
                        id = account.id;
                        break;
                    }
                }
            }


            // Only a positive id is deleted. The broadcast is sent only when deleteAccount returns
            // true.
            if (id > 0) {
                if (exch.deleteAccount(id)) {
                    AppLogger.debug("myexchange", "deleting account succeeded!");
                    exch.sendAccountsChangedBroadcast();
                }
            } else {
                // When no id was found, a pending account is cleared using this instance's fields
                // rather than the method's arguments, and only on Knox API level 6 or higher.
                if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                    exch.removePendingAccount(this.emailAddress, this.userName, this.domain, this.host);
                }
            }

        } catch (Exception e) {
            AppLogger.warn("myexchange", "Exception in removeAccount", e);
        }
    }

    /**
     * Indexed by ordinal: install uses the payload's retrievalSize as an index into values() and
     * sends the matching count to setMaxEmailHTMLBodyTruncationSize.
     */
    public enum RetrievalSize {
        /**
         * NONE, ONE and TWO all map to 1, so indexes 0 to 2 give the same size.
         */
        NONE(1), ONE(1), TWO(1), THREE(2), FOUR(5), FIVE(10), SIX(20), SEVEN(50), EIGHT(100);

        public final int count;

        RetrievalSize(int count) {
            this.count = count;
        }
    }

}
