/*
 * Applies an app allow or deny list payload: the constructor reads the list, its mode and a
 * non-launchable flag from the JSON, install enforces them and uninstall undoes them. Two
 * enforcement paths run in turn: one through the policy manager when VelvivelHelper.hasSamsungMdm
 * reports true, and one through package hiding when the app is device or profile owner. The hiding
 * path keeps state in preferences across calls. AfwHiddenApps records what this policy hid, so the
 * next install can unhide what dropped out and uninstall can unhide everything. AfwWhitelistedApps
 * holds the current whitelist or "[]".
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.boot.RestrictionPolicy2;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PolicyController;
import app.util.PreferenceStore;
import app.util.PrefKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationsPolicy extends BasePayload {

	/**
	 * Replaced in the constructor; when BlacklistAppIdentifiers is missing or not an array it
	 * becomes null, so getSummary checks for null before counting.
	 */
	public JSONArray		blacklistApps	= new JSONArray();
	/**
	 * 1 selects whitelist handling in getSummary and install; any other value, including the
	 * default 0, takes the blacklist branch.
	 */
	public int				blacklistType;
	/**
	 * Persisted by install under BlacklistNonLaunchApp; the whitelist branch reads it back through
	 * isNonLaunchBlacklisted rather than from this field.
	 */
	public boolean			blacklistNonLaunch	= false;

	public Context				context	= VelvivelApplication.context;
	public PolicyDataManager	store	= new PolicyDataManager();
	/**
	 * Null when DeviceUtil.getPolicyManager returns none; install and uninstall then skip the
	 * policy manager path.
	 */
	public RestrictionPolicy2	policyManager	= null;

	public ApplicationsPolicy( JSONObject payload ) {
		super( payload );
		policyManager = DeviceUtil.getPolicyManager();
		this.blacklistNonLaunch	= optBoolean( payload, "BlacklistNonLaunchApp", false);
		this.blacklistType	= optInt( payload, "BlacklistType", 0);
		this.blacklistApps	= optJsonArray( payload, "BlacklistAppIdentifiers", null );
	}

	@Override
	public void savePayload() {
		super.savePayloadData( this.payload, this.payloadType, this.payloadIdentifier);

	}

	@Override
	public void removePayload() {
		// Uses a fixed type string rather than payloadType; the base helper swaps the two
		// arguments before handing them to PolicyDataManager.
		super.removePayloadData("com.velvivel.mdm.blacklist", this.payloadIdentifier );

	}

	/**
	 * Reads the flag that install writes. It is false before any install and after uninstall
	 * removes it.
	 */
	public static boolean isNonLaunchBlacklisted( Context context ) {
		PreferenceStore preferenceStore;
		context = context.getApplicationContext(); 
		preferenceStore = PreferenceStore.create( context);
		return preferenceStore.getBoolean( "BlacklistNonLaunchApp" , false );		
	}

	@Override
	public List<KeyValue> getSummary() {
		List<KeyValue> summary = new ArrayList<KeyValue>();

		int appCount = 0 ;
		String keyName = "No of Blacklisted apps";

		if( blacklistApps != null ){
			appCount = blacklistApps.length();
		}


		// For type 1 the count is one less than the array length, so 5 identifiers are shown as
		// "No of Whitelisted apps" with the value 4.
		if( blacklistType == 1 ) {
			keyName = "No of Whitelisted apps";
			appCount = appCount - 1;
		}


		summary.add( new KeyValue( keyName , String.valueOf( appCount ) ) );



		return summary;
	}

	@Override
	public void install(DeviceCommand command ) {
		AppLogger.debug("ApplicationsPolicy", "install");

		// The flag is written first; the whitelist branch below reads it back through
		// isNonLaunchBlacklisted.
		PreferenceStore preferenceStore = PreferenceStore.getInstance();
		preferenceStore.beginBatch();
		preferenceStore.putBoolean( "BlacklistNonLaunchApp" , blacklistNonLaunch );
		preferenceStore.commit();

		if(policyManager!= null){
			if(VelvivelHelper.hasSamsungMdm()){
				// applyAppList gets the type and list saved in PolicyDataManager for this
				// identifier and type, read into a local blacklistType that shadows the field,
				// while setPackagePolicies gets this instance's own fields; the two can differ if
				// the stored copy differs from this payload.
				JSONObject payload = store.getPayloadObject( payloadIdentifier, payloadType );

				int blacklistType = optInt( payload, "BlacklistType", 0);
				JSONArray apps =  optJsonArray( payload, "BlacklistAppIdentifiers", null );

				policyManager.applyAppList( blacklistType, apps );
				policyManager.setPackagePolicies( this.blacklistType, this.blacklistApps );
			}
		}

		if( AfwUtil.isDeviceOrProfileOwner( this.context) ){
			try {
				JSONArray hiddenApps = new JSONArray();
				List<String> policyApps = AfwUtil.toStringList( this.blacklistApps );
				Context appContext = context.getApplicationContext();
				// Device-protected preferences exist only on API 24 and later, and the default
				// ones only once the user is unlocked, so either may stay null.
				SharedPreferences protectedPreferences = null;
				SharedPreferences preferences = null;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
					protectedPreferences = PreferenceManager.getDefaultSharedPreferences( appContext.createDeviceProtectedStorageContext() );
				}
				if( !DeviceUtil.isUserLocked( appContext ) ) {
					preferences = PreferenceManager.getDefaultSharedPreferences( appContext );
				}
				// The protected store is used when PrefKeys knows the key and that store exists,
				// otherwise the default store; with neither, the previous hidden list is taken as
				// empty, so nothing hidden earlier will be unhidden.
				String hiddenContent = "[]";
				if( PrefKeys.isKnownKey( "AfwHiddenApps" ) && protectedPreferences != null ) {
					hiddenContent = protectedPreferences.getString( "AfwHiddenApps", "[]" );
				} else if( preferences != null ) {
					hiddenContent = preferences.getString( "AfwHiddenApps", "[]" );
				}
				List<String> previouslyHidden = AfwUtil.toStringList( new JSONArray( hiddenContent ) );
				AppLogger.debug( "AfwUtil: applyAppPolicy", this.blacklistType == 1 ? "Whitelist" : "Blacklist" );
				PolicyController packageHider = new PolicyController( context );

				if( this.blacklistType == 1 ) {
					// Whitelist mode: each whitelisted package is made visible first, even if an
					// earlier policy hid it.
					new PreferenceStore( context.getApplicationContext() ).putString( "AfwWhitelistedApps", new JSONArray( policyApps ).toString() );
					for( String packageName : policyApps ) {
						packageHider.setAppHidden( packageName, false );
					}

					// every installed app outside the whitelist gets hidden
					List<String> appsToHide = AfwUtil.getInstalledPackages( context, isNonLaunchBlacklisted( context ) );
					// Adding the previously hidden packages keeps them hidden even if
					// getInstalledPackages no longer returns them, unless the new whitelist names
					// them.
					appsToHide.addAll( previouslyHidden );
					appsToHide.removeAll( policyApps );
					// Three fixed package names are taken out of the hide list.
					appsToHide.remove( "com.velvivel.mdm.work" );
					appsToHide.remove( "com.velvivel.hexnoderemote" );
					appsToHide.remove( "com.velvivel.hexnodeassist" );
					// Unless the flag is set, packages in the stored AfwNonLaunchableApps list are
					// also left visible.
					if( !isNonLaunchBlacklisted( context ) ) {
						String nonLaunchable = PreferenceStore.getInstance().getString( "AfwNonLaunchableApps", "[]" );
						appsToHide.removeAll( AfwUtil.toStringList( new JSONArray( nonLaunchable ) ) );
					}
					for( String packageName : appsToHide ) {
						// Packages whose names start with this prefix are made visible instead and
						// left out of the recorded hidden list.
						if( packageName.startsWith( "com.samsung.android.timezone" ) ) {
							packageHider.setAppHidden( packageName, false );
							continue;
						}
						packageHider.setAppHidden( packageName, true );
						hiddenApps.put( packageName );
					}
					// From here policyApps means the hidden set, so the shared step below does not
					// unhide these.
					policyApps = appsToHide;
				} else {
					// Blacklist mode: the stored whitelist is cleared, and each listed package
					// other than the three fixed names is hidden and recorded.
					new PreferenceStore( context.getApplicationContext() ).putString( "AfwWhitelistedApps", "[]" );
					policyApps.remove( "com.velvivel.mdm.work" );
					policyApps.remove( "com.velvivel.hexnoderemote" );
					policyApps.remove( "com.velvivel.hexnodeassist" );
					for( String packageName : policyApps ) {
						packageHider.setAppHidden( packageName, true );
						hiddenApps.put( packageName );
					}
				}

				// apps hidden before but not covered by the current policy are shown again
				previouslyHidden.removeAll( policyApps );
				// For example, with previously hidden [a, b] and a blacklist of [b, c], b and c
				// are hidden, a is shown again, and AfwHiddenApps becomes [b, c].
				for( String packageName : previouslyHidden ) {
					packageHider.setAppHidden( packageName, false );
				}
				// Overwrites the record with exactly what this run hid; if any step above throws,
				// this write is skipped and the old record stays.
				new PreferenceStore( context.getApplicationContext() ).putString( "AfwHiddenApps", hiddenApps.toString() );
			} catch( Exception e ) {
				AppLogger.error( "AfwUtil: applyAppPolicy", e );
			}
		}
	}

	@Override
	public void uninstall() {
		AppLogger.debug("ApplicationsPolicy", "remove");
		PreferenceStore preferenceStore = PreferenceStore.getInstance();
		preferenceStore.beginBatch();
		preferenceStore.remove( "BlacklistNonLaunchApp" );
		preferenceStore.commit();

		// On this path uninstall only calls applyAppList, with this payload's type and list;
		// setPackagePolicies is not called.
		final int blacklistType = this.blacklistType;
		final JSONArray apps = this.blacklistApps;

		if(policyManager!= null){
			
			if(VelvivelHelper.hasSamsungMdm()){
				policyManager.applyAppList( blacklistType, apps );
			}
		}

		if( AfwUtil.isDeviceOrProfileOwner( this.context) ){
			String hiddenContent = "[]";
			try {
				// The whitelist record is cleared before the hidden list is read, so it is reset
				// even if reading or unhiding fails.
				new PreferenceStore( context.getApplicationContext() ).putString( "AfwWhitelistedApps", "[]" );
				Context appContext = context.getApplicationContext();
				SharedPreferences preferences = null;
				SharedPreferences protectedPreferences = null;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
					protectedPreferences = PreferenceManager.getDefaultSharedPreferences( appContext.createDeviceProtectedStorageContext() );
				}
				if( !DeviceUtil.isUserLocked( appContext ) ) {
					preferences = PreferenceManager.getDefaultSharedPreferences( appContext );
				}
				// Same source choice as install: the protected store when known and available, the
				// default store when unlocked, else an empty list.
				if( PrefKeys.isKnownKey( "AfwHiddenApps" ) && protectedPreferences != null ) {
					hiddenContent = protectedPreferences.getString( "AfwHiddenApps", "[]" );
				} else if( preferences != null ) {
					hiddenContent = preferences.getString( "AfwHiddenApps", "[]" );
				}
				JSONArray hiddenApps = new JSONArray( hiddenContent );
				PolicyController packageHider = new PolicyController( context );
				// Every package in the record left by the last install is made visible, then the
				// record is emptied so a later install has nothing earlier to unhide.
				for( int i = 0; i < hiddenApps.length(); i++ ) {
					packageHider.setAppHidden( hiddenApps.getString( i ), false );
				}
				new PreferenceStore( context.getApplicationContext() ).putString( "AfwHiddenApps", new JSONArray().toString() );
				AppLogger.debug( "AfwUtil: clearApplicationPolicy: All blacklisted apps re-enabled" );
			} catch( Exception e ) {
				AppLogger.error( "AfwUtil: clearApplicationPolicy", e );
			}
		}

		// The stored payload is removed last, after both enforcement paths have run.
		removePayload();
	}
}
