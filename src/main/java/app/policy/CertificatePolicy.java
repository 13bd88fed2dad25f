/*
 * Installs and removes the CA certificates listed in a payload. When the app is device or profile
 * owner on API 21 or later, certificates go straight through DevicePolicyManager. If that path is
 * unavailable or any certificate fails, the EnterpriseDeviceManager-based policy manager path is
 * tried when VelvivelHelper.isKnoxElmReady reports true. Before adding certificates, each path
 * drops those that the stored copy of this payload lists but the new list lacks, through
 * deleteOldCertificates and removeCertificates. When neither path returns early, install ends by
 * posting one notification that opens CertificateActivity if the new list has an entry the stored
 * one lacks.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.util.Base64;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.CertificateActivity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.boot.RestrictionPolicy2;
import app.util.DeviceUtil;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificatePolicy extends BasePayload {

	/**
	 * Each entry is an object whose "certificate" field holds Base64 text; it defaults to an empty
	 * array, so it is never null after construction.
	 */
	public JSONArray		certificates;
	/**
	 * Defaults to true; install writes it as certificatePolicyPrompt into the
	 * passwordPromptEnabled preference, and uninstall writes false there.
	 */
	public boolean			promptEnabled;
	/**
	 * Read with JSONObject.optBoolean directly; when true, install removes every user CA
	 * certificate before adding the new ones.
	 */
	public boolean			uninstallAllCaCerts;

	public Context				context			= VelvivelApplication.context;
	public RestrictionPolicy2	policyManager	= null;
	public DevicePolicyManager	devicePolicyManager;
	/**
	 * Admin identity passed to every DevicePolicyManager call in this class.
	 */
	public ComponentName		adminComponent;

	public CertificatePolicy( JSONObject payload ) {
		super( payload );
		certificates = optJsonArray( payload, "CertificateList", new JSONArray());
		policyManager = DeviceUtil.getPolicyManager();
		promptEnabled = optBoolean( payload, "passwordPromptEnabled", true);
		uninstallAllCaCerts  = payload.optBoolean("uninstallAllUserCaCerts", false);

		devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
	}

	@Override
	public void savePayload() {
		super.savePayloadData( this.payload, this.payloadType, this.payloadIdentifier);
	}

	@Override
	public void removePayload() {
		super.removePayloadData("com.velvivel.android.certificate", this.payloadIdentifier );
	}

	@Override
	public List<KeyValue> getSummary() {

		List<KeyValue> summary = new ArrayList<KeyValue>();
		summary.add( new KeyValue( "Certificates", String.valueOf( certificates.length() ) ) );
		return summary;
	}

	@Override
	public void install( DeviceCommand command) {
		AppLogger.debug("CertificatePolicy", "install");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		        && (DeviceUtil.isProfileOwner(context)
		                || DeviceUtil.isDeviceOwner(context))) {
			// The credential restriction is lifted before any change and added back afterwards
			// only when the stored advanced restriction allowConfigureCredentials, default true,
			// is false.
			devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
			
			if(uninstallAllCaCerts){
				devicePolicyManager.uninstallAllUserCaCerts(adminComponent);
			}	

			deleteOldCertificates();

			JSONArray matrix = certificates;

			// A failed or throwing install sets installOk to false, but the loop goes on, so the
			// remaining certificates are still tried.
			boolean installOk = true;
			for(int i = 0; i < matrix.length(); i++) {
				try {
					JSONObject cert = matrix.getJSONObject(i);
					String certificate = cert.getString("certificate");
					boolean result = devicePolicyManager.installCaCert(adminComponent,
					        Base64.decode(certificate, Base64.DEFAULT));
					if(result) {
						Log.d("CertificatePolicy",
						        "installCertUsingDPC: success: " + cert.opt("name"));
					} else {
						installOk = false;
						AppLogger.debug("CertificatePolicy",
						        "installCertUsingDPC: failed: ");
					}
				} catch (Exception e) {
					installOk = false;
					AppLogger.error("CertificatePolicy",
					        "installCertUsingDPC: ", e);
				}
			}

			boolean configCredentials = new PolicyDataManager().getAdvRestriction(
			        "allowConfigureCredentials", Boolean.TRUE);
			
			if (!configCredentials) {
				devicePolicyManager.addUserRestriction(adminComponent,
				        UserManager.DISALLOW_CONFIG_CREDENTIALS);
			}

			// Only a fully successful pass ends install here; after any failure, control falls
			// through to the policy manager path and the notification step.
			if (installOk) {
				return;
			}
		}

		if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB ) {
			try {
				// The prompt flag is merged into the JSON kept under passwordPromptEnabled so its
				// other keys survive; any error here is ignored.
				JSONObject json = new JSONObject( PreferenceStore.create(context).getString("passwordPromptEnabled", new JSONObject().toString()));
				json.put( "certificatePolicyPrompt", promptEnabled );
				PreferenceStore.create(context).putString("passwordPromptEnabled", json.toString());
			} catch (Exception e1) {
			}

			JSONObject greaterPassword = DeviceUtil.getPasswordPolicy();
			// Certificates are applied only when credential storage status is 1 or DeviceUtil
			// returns a password policy; otherwise install returns without the notification.
			if( policyManager.getCredentialStorageStatus() == 1 || greaterPassword != null ) {
				deleteOldCertificates();
				try{
					for( int i = 0; i < certificates.length(); i++ ) {
						JSONObject certificate = certificates.getJSONObject(i);
						// An exception on one entry stops the loop, so later certificates in the
						// list are not applied.
						policyManager.applyJsonPolicy( certificate );
					}
				}catch (Exception e) {
					AppLogger.error( "CertificatePolicy", "install certificate exception ", e);
				}
			}else{
				return;
			}
		}
		try {
			PolicyDataManager policyInfo = new PolicyDataManager();
			// Compares against the payload stored under the fixed identifier
			// com.velvivel.mdm.android.common, not this.payloadIdentifier.
			JSONObject payloadObject = policyInfo.getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");

			JSONArray previousCertificates = DeviceUtil.getJsonArray(payloadObject, "CertificateList", new JSONArray());
			for(int i = 0; i < this.certificates.length(); i++)
			{
				// Matching is a substring test on the JSON text: with stored [A, B] and new [B,
				// C], C is not found, so one notification is sent and the loop stops.
				if(!previousCertificates.toString().contains( this.certificates.getJSONObject(i).toString() ))
				{
					String title = "Certificate is available for installation. Tap to install";
					Intent inten = new Intent(context, CertificateActivity.class);
					DeviceUtil.sendNotification(context, title, inten, -1);
					break;
				}
			}
		} catch (Exception e) {
			AppLogger.error("CertificatePolicy", "install: ", e );		

		}	
	}

	@Override
	public void uninstall() {
		AppLogger.debug("CertificatePolicy", "remove");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		        && (DeviceUtil.isProfileOwner(context)
		                || DeviceUtil.isDeviceOwner(context))) {
			// Uninstall lifts the credential restriction and leaves it lifted.
			devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
		}

		// Short-circuit: removeCertificates runs only for an owner on API 21 or later, and removed
		// is true only if every entry came off without an exception.
		boolean removed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		        && (DeviceUtil.isProfileOwner(context)
		                || DeviceUtil.isDeviceOwner(context))) && removeCertificates(certificates);

		// Otherwise each certificate is passed to applyPasswordPolicy, the same call
		// deleteOldCertificates uses for removal on this path, and the prompt flag is set to
		// false.
		if (!removed && VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				JSONArray certifcates = certificates;
				for (int i = 0; i < certifcates.length(); i++) {
					JSONObject certificate = certifcates.getJSONObject(i);
					policyManager.applyPasswordPolicy(certificate);
				}

				JSONObject json = new JSONObject(PreferenceStore.create(context).getString("passwordPromptEnabled", new JSONObject().toString()));
				json.put("certificatePolicyPrompt", false);
				PreferenceStore.create(context).putString("passwordPromptEnabled", json.toString());
			} catch (Exception e) {
				AppLogger.error("CertificatePolicy", "certificate remove ", e);
			}
		}

		// The stored payload is dropped whichever path ran, even if removal failed.
		removePayload();
	}

	/**
	 * Removes certificates that the stored copy of this payload lists but the current list does
	 * not, and returns early when no payload is stored.
	 */
	public final void deleteOldCertificates() {
		try {
			CertificatePolicy certificate = this;

			PolicyDataManager policyInfo = new PolicyDataManager();
			JSONObject payloadObject = policyInfo.getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.certificate");
			if (payloadObject == null)
				return;

			ArrayList<String> certificateList = DeviceUtil.jsonArrayToList( certificate.certificates );
			JSONArray oldCertificates = DeviceUtil.getJsonArray(payloadObject, "CertificateList", null);
			JSONArray deleteCertificates = new JSONArray();
			if(oldCertificates != null && certificateList != null)
			{
				for(int i = 0; i < oldCertificates.length(); i++){
					
					// An old entry is kept only if its JSON text appears inside the text of the
					// whole current list; for example, old [A, B] against new [B, C] deletes only
					// A.
					if(!certificateList.toString().contains(oldCertificates.get(i).toString()))
						deleteCertificates.put( oldCertificates.getJSONObject(i));
				}
			}

			boolean removed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			        && (DeviceUtil.isProfileOwner(context)
			                || DeviceUtil.isDeviceOwner(context))) && removeCertificates(deleteCertificates);

			// Falls back to applyPasswordPolicy for every entry when the app is not an owner or
			// when any DevicePolicyManager removal threw.
			if (!removed) {
				for(int i = 0; i < deleteCertificates.length(); i++)
				{
					policyManager.applyPasswordPolicy( deleteCertificates.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			// Any exception ends the pass with only a warning.
			AppLogger.warn("CertificatePolicy", "deleteOldCertificate: ", e );
		}
	}

	/**
	 * Returns true for an empty array or when every uninstall returned normally; a failing entry
	 * is logged and the rest are still tried.
	 */
	public final boolean removeCertificates(JSONArray certs) {
		boolean status = true;
		for(int i = 0; i < certs.length(); i++) {
			try {
				String certificate = certs.getJSONObject(i).getString("certificate");
				devicePolicyManager.uninstallCaCert(adminComponent,
				        Base64.decode(certificate, Base64.DEFAULT));
				AppLogger.debug("CertificatePolicy",
				        "removeCertificates: uninstalled: ");
			} catch (Exception e) {
				AppLogger.error("CertificatePolicy", "removeCertificates: ", e );
				status = false;
			}
		}

		return status;
	}

}
