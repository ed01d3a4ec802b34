/*
 * Provides lenient readers for org.json objects. Each returns a default (null, 0 or 0.0) instead
 * of throwing when the object is null or the key is missing or unconvertible, so callers must
 * treat the default as "absent".
 */
package com.calravel.wakemeup.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTools {

	/****************************************
	 * Log
	 ****************************************/
	/** Le tag utilisé pour les logs */
	private final static String TAG = JSONTools.class.getSimpleName();
	
	public static String getString(JSONObject p_json,String p_target)
	{
		String returnValue = null;
		try {
			// getString converts non-string values to text, so a stored 5 comes back as "5".
			returnValue = p_json.getString(p_target);
		} catch (JSONException | NullPointerException e) {}
		return returnValue;
	}
	
	public static int getInt(JSONObject p_json,String p_target)
	{
		// A missing key and a stored 0 both yield 0, so callers cannot tell them apart.
		int returnValue = 0;
		try {
			// Numeric strings are converted and doubles truncated; for example, "7.9" gives 7.
			returnValue = p_json.getInt(p_target);
		} catch (JSONException | NullPointerException e) {}
		return returnValue;
	}
	
	public static JSONObject getJSONObject(JSONObject p_json,String p_target)
	{
		JSONObject returnValue = null;
		if(p_json != null)
		{
			try {
				// has() screens out a missing key, and a present non-object value throws
				// JSONException, which is swallowed into null.
				if(p_json.has(p_target))
				{
					returnValue = p_json.getJSONObject(p_target);
				}
			} catch (JSONException e) {}
		}
		return returnValue;
	}
	
	public static double getDouble(JSONObject p_json,String p_target)
	{
		double returnValue = 0;
		// A non-numeric value or a null p_json leaves the 0 default.
		try {
			returnValue = p_json.getDouble(p_target);
		} catch (JSONException | NullPointerException e) {}
		return returnValue;
	}
}
