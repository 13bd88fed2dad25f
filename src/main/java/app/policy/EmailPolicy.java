/*
 * Sets up one email account through the Knox EmailAccountPolicy from the payload fields. install
 * returns early without a ready Knox license and does nothing if an account with the same login,
 * server and protocol already exists. Otherwise it removes the account described by the stored
 * payload of this identifier, then adds the new account (Knox API level 11 or higher) and
 * broadcasts the change. uninstall deletes the account that matches the current fields.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;

import app.action.DeviceCommand;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmailPolicy extends BasePayload {

	public EmailPolicy(JSONObject data) {
		super(data);
		// Defaults when keys are absent: ports 0 and incoming SSL on with TLS off. Fields read
		// before an exception keep their values, and the exception is only logged.
		try {
			emailAddress = optString(data, "emailAddress", null);
			inProtocol = optString(data, "inComingProtocol", null);
			inServer = optString(data, "inComingServerAddress", null);
			inPort = optInt(data, "inComingServerPort", 0);
			inLogin = optString(data, "inComingServerLogin", null);
			inPassword = optString(data, "inComingServerPassword", null);
			inUseSsl = optBoolean(data, "inComingUseSSL", true);
			inUseTls = optBoolean(data, "inComingUseTls", false);
			outProtocol = optString(data, "outGoingProtocol", null);
			outServer = optString(data, "outGoingServerAddress", null);
			outPort = optInt(data, "outGoingServerPort", 0);
			outLogin = optString(data, "outGoingServerLogin", null);
			outPassword = optString(data, "outGoingServerPassword", null);
			outUseSsl = optBoolean(data, "outGoingUseSSL", null);
			outUseTls = optBoolean(data, "outGoingUseTls", null);
		} catch (Exception e) {
			Log.d("email policy", "");
		}
	}
	
	public String emailAddress;
	public String inProtocol;
	public String inServer;
	public int inPort;
	public String inLogin;
	public String inPassword;
	public boolean inUseSsl;
	public boolean inUseTls;
	public String outProtocol;
	public String outServer;
	public int outPort;
	public String outLogin;
	public String outPassword;
	public boolean outUseSsl;
	public boolean outUseTls;

	public Context context = VelvivelApplication.context;

	@Override
	public List<KeyValue> getSummary() {
		List<KeyValue> summary = new ArrayList<KeyValue>();
		summary.add(new KeyValue("Email server", inServer));
		return summary;
	}

	@Override
	public void install(DeviceCommand deviceCommand) {
		AppLogger.debug("EmailPolicy", "install: ");
		try {
			if(!VelvivelHelper.isKnoxElmReady()) return;
			EmailAccountPolicy mgr = EnterpriseDeviceManager.getInstance(
					context).getEmailAccountPolicy();
			// An id above zero means an account with this login, server and protocol already
			// exists, so nothing is changed.
			long id = mgr.getAccountId(inLogin, inServer, inProtocol);
			if (id > 0) {
				AppLogger.debug("EmailPolicy", "email already configuered");
				return;
			}
			// Null arguments make removeAccount look up the previously saved payload with this
			// identifier and delete that payload's account, so an edited policy replaces the old
			// account instead of adding a second one.
			removeAccount(null,null,null);
			if (EnterpriseDeviceManager.getAPILevel() >= 11) {
				EmailAccount account = new EmailAccount();
				account.emailAddress = emailAddress;
				account.incomingProtocol = inProtocol;
				account.incomingServerAcceptAllCertificates = false;
				account.incomingServerUseSSL = inUseSsl;
				account.incomingServerUseTLS = inUseTls;
				account.incomingServerAddress = inServer;
				account.incomingServerPort = inPort;
				account.incomingServerLogin = inLogin;
				account.incomingServerPassword = inPassword;
				account.outgoingProtocol = outProtocol;
				account.outgoingServerAcceptAllCertificates = false;
				account.outgoingServerUseSSL = outUseSsl;
				account.outgoingServerUseTLS = outUseTls;
				account.outgoingServerAddress = outServer;
				account.outgoingServerPort = outPort;
				account.outgoingServerLogin = outLogin;
				account.outgoingServerPassword = outPassword;
				id = mgr.addNewAccount(account);
			}
			// Success is decided by the id from addNewAccount; the accounts-changed broadcast is
			// sent only in that case.
			if (id >= 0) {
				AppLogger.debug("EmailPolicy", " Adding a new email account has succeeded!");
				mgr.sendAccountsChangedBroadcast();
			} else {
				AppLogger.debug("EmailPolicy", " Adding a new email account failed.");
			}
		} catch (Exception e) {
			AppLogger.error("EmailPolicy", "Exception: " , e);
		}

	}

	@Override
	public void removePayload() {
		super.removePayloadData("com.velvivel.android.email", this.payloadIdentifier);
	}

	@Override
	public void uninstall() {
		AppLogger.debug("EmailPolicy", "removePolicy: ");
		if(VelvivelHelper.isKnoxElmReady()) {
			// Uses the current field values to find the account, not the stored payload.
			removeAccount(inLogin, inServer, inProtocol);
		}
		removePayload();
	}

	@Override
	public void savePayload() {
		super.savePayloadData(this.payload, this.payloadType, this.payloadIdentifier);

	}

	// With no login given, the account of the stored payload is removed
	public final void removeAccount(final String inLogin,final String inServer,final String inProtocol){
		try {
			EmailAccountPolicy mgr = EnterpriseDeviceManager.getInstance(
					context).getEmailAccountPolicy();
			// Stays -1 when no stored payload is found. Only an id above zero is deleted, and the
			// broadcast is sent only when the deletion succeeds. Any exception is logged and
			// swallowed.
			long accountId = -1;
			if (inLogin == null) {
				PolicyDataManager policyDataManager = new PolicyDataManager();
				// Looks up the saved payload by this instance's identifier and the email payload
				// type.
				JSONObject json = policyDataManager.getPayloadObject(payloadIdentifier, "com.velvivel.android.email");
				if (json != null) {
					accountId = mgr.getAccountId(optString(json, "inComingServerLogin", ""), optString(json, "inComingServerAddress", ""),
							optString(json, "inComingProtocol", ""));
				}
			} else {
				accountId = mgr.getAccountId(inLogin, inServer, inProtocol);
			}
			if (accountId > 0) {
				boolean b = mgr.deleteAccount(accountId);
				if (b) {
					AppLogger.debug("EmailPolicy", " Deleting account succeeded!");
					mgr.sendAccountsChangedBroadcast();
				}
			}
		}catch (Exception e){
			AppLogger.error("EmailPolicy","Exception in remove account",e);
		}
	}
}
