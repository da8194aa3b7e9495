/*
 * Calls the clipboard server's endpoints through one RestfulClient whose base URL and endpoint
 * paths come from string resources. Every method except login first copies the stored APP_TOKEN
 * into the client's cookie. A token saved after construction is therefore still sent, and when
 * none is stored no Authorization header goes out. Each method starts from a JSONObject holding
 * success=false and replaces it with the parsed response when the call succeeds. Any exception is
 * logged and swallowed, so callers get back a non-null object and a failure reads as
 * {"success":false}.
 */
package com.melvonex.cloudclipboard.managers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.melvonex.api.restful.RestfulClient;
import com.melvonex.cloudclipboard.R;
import com.melvonex.cloudclipboard.datamodel.CCItem;

import org.json.JSONObject;

public class CloudClipboardWS {
	
	private static String TAG = "CloudClipboardWS";
	private Context context;
	private RestfulClient mRestful;
	
	 
	/**
	 * Sent as login_type. JSONObject writes the constant by its name, for example "FB".
	 */
	public enum LoginType {OW, FB, GP};
	 
	/**
	 * The RestfulClient is built once here, so the base URL stays the same for this instance's
	 * lifetime.
	 */
	public CloudClipboardWS(Context context)
	{
		this.context = context;
		mRestful = new RestfulClient(context, 
				context.getString(R.string.cc_host));
	}
	
	/**
	 * Posts email, login_type and password as JSON to the sign-in endpoint. It does not set the
	 * cookie, so it carries whatever token the client last held, or none on a fresh instance.
	 */
	public JSONObject login(String username, String passwd, LoginType type)
	{
    	JSONObject jsonObject = new JSONObject();
    	
    	try {
    		jsonObject.put("success", false);
    		JSONObject params = new JSONObject();
    		params.put("email", username);
    		params.put("login_type", type);
    		
    		// logged before the password is added so it never reaches the log
    		Log.d(TAG, "login-- call with params: \r\n" + 
    				params.toString());
    		
    		params.put("password", passwd);
    				
    		String response = mRestful.callPostJSONWebService(
    				context.getString(R.string.cc_url_signin), 
            		params.toString());
    		
    		// Replaces the default, so the caller receives exactly what the server sent, whether
    		// or not it includes a success field.
    		jsonObject = new JSONObject(response);
    			
    		Log.d(TAG, "login-- response:\r\n" + 
    					jsonObject.toString());
    		
    	} catch (Exception e) {
        	Log.e(TAG, "login-- Exception -- " + e.getMessage());
        }  
    	
    	return jsonObject;
	}
	
	/**
	 * Issues a GET with no query parameters to the cc_url_get endpoint. It differs from getLatest
	 * only in the endpoint.
	 */
	public JSONObject getServerContent()
	{
		String params = null;
    	JSONObject jsonObject = new JSONObject();
    	mRestful.setCookie(
    			CloudClipboardConfig.getStringPreference(
					context, CloudClipboardConfig.APP_TOKEN, null));
    	
        try {
        	jsonObject.put("success", false);
            
            Log.d(TAG, "get-- call with params: \r\n" + params);
            
            String response = mRestful.callGetJSONWebService(
            		context.getString(R.string.cc_url_get), 
            		null);
            
            // An empty or non-JSON body throws here and leaves the success=false default as the
            // result.
            jsonObject = new JSONObject(response);
                
            Log.d(TAG, "get-- response:\r\n" + 
            		jsonObject.toString());
            
        } catch (Exception e) {
        	Log.e(TAG, "get-- Exception -- " + e.getMessage());
        }
        
        return jsonObject;
	}
	
	/**
	 * Same GET flow as getServerContent, but against cc_url_get_latest.
	 */
	public JSONObject getLatest()
	{
		String params = null;
    	JSONObject jsonObject = new JSONObject();
    	mRestful.setCookie(
    			CloudClipboardConfig.getStringPreference(
					context, CloudClipboardConfig.APP_TOKEN, null));
    	
        try {
        	jsonObject.put("success", false);
            
            Log.d(TAG, "get-- call with params: \r\n" + params);
            
            String response = mRestful.callGetJSONWebService(
            		context.getString(R.string.cc_url_get_latest), 
            		null);
            
            jsonObject = new JSONObject(response);
                
            Log.d(TAG, "get-- response:\r\n" + 
            		jsonObject.toString());
            
        } catch (Exception e) {
        	Log.e(TAG, "get-- Exception -- " + e.getMessage());
        }
        
        return jsonObject;
	}
	
	/**
	 * Posts the text with the device model, the ANDROID_ID as device_uuid and the device_type
	 * resource as one JSON body.
	 */
	public JSONObject setServerContent(String txt)
	{
		JSONObject jsonObject = new JSONObject();
		mRestful.setCookie(
    			CloudClipboardConfig.getStringPreference(
					context, CloudClipboardConfig.APP_TOKEN, null));
		
		try {
			jsonObject.put("success", false);
			JSONObject params = new JSONObject();
			params.put("text", txt);
			params.put("device", Build.MODEL);
			// sendFirebaseToken sends the same ANDROID_ID value, so both requests carry the same
			// device_uuid for this device.
			params.put("device_uuid", Settings.Secure.getString(
					  this.context.getContentResolver(),
					  Settings.Secure.ANDROID_ID));
			params.put("device_type", 
					context.getString(R.string.device_type));
		
			Log.d(TAG, "set-- call with params: " + 
					params.toString());
			
			String response = mRestful.callPostJSONWebService(
					context.getString(R.string.cc_url_set), 
					params.toString());
 
			jsonObject = new JSONObject(response);
			
			Log.d(TAG, "set-- response: " + 
					jsonObject.toString());
			 			
		} catch (Exception e) {
        	Log.e(TAG, "get-- Exception -- " + e.getMessage());
        }
		
		return jsonObject;
	}
	
	/**
	 * Registers the push token under registration_id, together with device_uuid and the fixed os
	 * value "AND".
	 */
	public JSONObject sendFirebaseToken(String token)
	{
		JSONObject params = null;
		JSONObject jsonObject = new JSONObject();
		mRestful.setCookie(
    			CloudClipboardConfig.getStringPreference(
					context, CloudClipboardConfig.APP_TOKEN, null));

    	try {
    		jsonObject.put("success", false);
    		params = new JSONObject();  
    		params.put("registration_id", token);  
    		params.put("device_uuid", Settings.Secure.getString(
					  this.context.getContentResolver(),
					  Settings.Secure.ANDROID_ID));
    		params.put("os", "AND");
    		
    		Log.d(TAG, "sendFirebaseToken-- call with params: \r\n" + 
    				null);
    		
    		String response = mRestful.callPostJSONWebService(
    				context.getString(R.string.cc_url_set_firebasetoken), 
    				params.toString());
    		 
    		jsonObject = new JSONObject(response);
    			
    		Log.d(TAG, "sendFirebaseToken -- response:\r\n" + 
    					jsonObject.toString()); 
    		
    	} catch (Exception e) {
        	Log.e(TAG, "get-- Exception -- " + e.getMessage());
        }
    	
    	return jsonObject;
	}

	/**
	 * Posts only the item's id. A null item throws inside the try, so it is logged and the default
	 * object is returned.
	 */
	public JSONObject delete(CCItem item)
	{
		JSONObject params = null;
		JSONObject jsonObject = new JSONObject();
		mRestful.setCookie(
    			CloudClipboardConfig.getStringPreference(
					context, CloudClipboardConfig.APP_TOKEN, null));

    	try {
    		jsonObject.put("success", false);
    		params = new JSONObject();
    		params.put("id", item.getId());
    		
    		Log.d(TAG, "delete -- call with params: \r\n" + null);
    		 
    		String response = mRestful.callPostJSONWebService(
    				context.getString(R.string.cc_url_delete), 
    				params.toString());
    		
    		jsonObject = new JSONObject(response);
    		    		
    		Log.d(TAG, "delete -- response:\r\n" + 
    				jsonObject.toString());
    		
    	} catch (Exception e) {
        	Log.e(TAG, "delete-- Exception -- " + e.getMessage());
        }
    	
    	return jsonObject;
	}
}
