/*
 * Base for policy payloads: it holds the raw JSON with its PayloadType and PayloadIdentifier,
 * offers getters that fall back to a default instead of throwing, and persists payloads in the
 * "Policies" preference. That preference holds one JSON object keyed first by identifier, then by
 * type, as in {"g": {"t": payload}}. savePayloadData writes into it, getPolicyIdentifiers lists
 * the types stored under this payload's identifier, and removePayloadData hands removal to
 * PolicyDataManager. Subclasses supply install, uninstall, summary, save and remove.
 */
package app.policy;

import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.log.AppLogger;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PolicyPayload {

	public JSONObject	payload;
	
	public String 	payloadType;
	public String 	payloadIdentifier;

	public PolicyPayload() {
	}
	
	/**
	 * Each opt helper returns defaultValue when the key is absent, holds the wrong type, or
	 * payload itself is null, since every exception is swallowed.
	 */
	public JSONArray optJsonArray( JSONObject payload, String name, JSONArray defaultValue ) {
		JSONArray jArray  = defaultValue;
		try {
			jArray = payload.getJSONArray(name);
		} catch (Exception e) { }
		return jArray;
	}
	
	public Boolean optBoolean( JSONObject payload, String name, Boolean defaultValue ) {
		Boolean bValue = defaultValue;
		try {
			bValue = payload.getBoolean(name);
		} catch (Exception e) { }
		return bValue;
	}
	
	/**
	 * getInt also converts numbers held as strings, so "2" yields 2.
	 */
	public int optInt( JSONObject payload, String name, int defaultValue ) {
		int iValue = defaultValue;
		try {
			iValue = payload.getInt(name);
		} catch (Exception e) { }
		return iValue;
	}
	
	/**
	 * Non-string values come back as text, so the number 5 yields "5".
	 */
	public String optString( JSONObject payload, String name, String defaultValue ){
		String strValue = defaultValue;
		try {
			if( payload.get(name) != null ){
				strValue = payload.getString(name);
			}
		} catch (Exception e) { }
		return strValue;
	}
	
	public PolicyPayload( JSONObject payload ) {
		
		// A missing type or identifier leaves an empty string, which the save and remove helpers
		// then use as a key.
		this.payloadType  = optString( payload, "PayloadType" , "" );
		optString( payload, "PayloadDisplayName" , "" );
		optString( payload, "PayloadDescription" , "" );
		this.payloadIdentifier = optString( payload, "PayloadIdentifier" , "" );
		optString( payload, "PayloadOrganization" , "" );
		optString( payload, "PayloadVersion" , "" );
		optString( payload, "PayloadUUID" , "" );
		
		this.payload = payload;
	}
	
	public abstract List<KeyValue> getSummary();
	public abstract void install( DeviceCommand command);
	public abstract void uninstall();
	public abstract void removePayload();
	public abstract void savePayload();


	/**
	 * Returns the keys, that is, the payload types, stored under this payload's identifier; the
	 * list is empty when the preference is missing, cannot be parsed, or has no entry for the
	 * identifier.
	 */
	public ArrayList<String> getPolicyIdentifiers() {

		String groupIdentifier = this.payloadIdentifier;
		ArrayList<String> identifierArray = new ArrayList<String>();
		JSONObject policyObject = null;
		try {
			
			String content;
			PreferenceStore store = PreferenceStore.create( VelvivelApplication.context );
			
			content = store.getString( "Policies" ,null );
			
			if( content != null )
				policyObject = new JSONObject( content );
		} catch (Exception e1) {
			try {
				
				Log.e("PolicyDataManager", "getPolicyInfo: ", e1 );
				
			} catch (Exception e2) {
				return identifierArray;
			}
		}
		try {
			if (policyObject != null) {
				JSONObject jsonObject = policyObject.getJSONObject(groupIdentifier);
				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					identifierArray.add(iterator.next());
				}
			}
		} catch (Exception e) {
		
		}
		return identifierArray;
	}

	/**
	 * The argument order is swapped here: PolicyDataManager.removePayloadData takes the identifier
	 * first and the type second.
	 */
	public void removePayloadData( final String payloadType, final String payloadIdentifier ) {
		
		PolicyDataManager store = new PolicyDataManager();
		store.removePayloadData( payloadIdentifier, payloadType );
		
		AppLogger.debug("ConfigProfile: removePayloadData: payloadType: payloadIdentifier",payloadType,payloadIdentifier );
	}

	public void savePayloadData( JSONObject payload, String payloadType, String  payloadIdentifier  ){
		
		try{
			
			// Starts as an empty object and is replaced by the stored text only when a first parse
			// of that text succeeds.
			JSONObject payloadObject = new JSONObject();
			JSONObject jsonObject = null , obj = null;
			try {
				String content = null;
				
				PreferenceStore store = PreferenceStore.create( VelvivelApplication.context );
				
				content = store.getString( "Policies" , null );
				
				if( content != null )
					obj = new JSONObject( content );
			} catch (Exception e1) {
				Log.e("PolicyDataManager", "getPolicyInfo: ", e1 );
				
			}
			// When the stored text is missing or fails to parse, the save starts empty, so the
			// written value holds only this payload and whatever was stored before is dropped.
			if( obj != null ) {
				try {
					String content = null;
					
					PreferenceStore store = PreferenceStore.create( VelvivelApplication.context );
					
					content = store.getString( "Policies" , null );
					
					if( content != null )
						payloadObject = new JSONObject( content );
					else
						payloadObject = null;
				} catch (Exception e1) {
					Log.e("PolicyDataManager", "getPolicyInfo: ", e1 );
					payloadObject = null;
				}
			}

			// Keeps other types already saved under the same identifier: saving t2 into {"g":
			// {"t1": x}} gives {"g": {"t1": x, "t2": payload}}, and saving a type that is already
			// there replaces it.
			try {
				jsonObject = payloadObject.getJSONObject( payloadIdentifier );
				
			} catch (Exception e) {
				
			}
			if( jsonObject == null ) {
				jsonObject = new JSONObject();
			}

			jsonObject.put( payloadType, payload);
			// If the second read failed, payloadObject is null here, the exception lands in the
			// outer catch, and nothing is written.
			payloadObject.put( payloadIdentifier, jsonObject );
			
			PreferenceStore store = PreferenceStore.create( VelvivelApplication.context );
			
			store.putString( "Policies" , payloadObject.toString() );
		}catch (Exception e) {
			Log.e("PolicyDataManager", "savePayloadData: ", e );}	
		
		AppLogger.debug("ConfigProfile: savePayloadData: payloadType: payloadIdentifier:", payloadType, payloadIdentifier);
		
	}
	
}
