/*
 * Static facade that forwards analytics calls to the Mixpanel and Google helpers in this package.
 * Most methods pass their arguments straight to the matching Mixpanel method. Track also sends a
 * Google screen view named after the context's class, but only when the context is a
 * FragmentActivity. CreateProperty builds the one-entry JSON payload that Track accepts.
 */
package com.calravel.wakemeup.analytics;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

	// Helpers
	private static final String TAG = Analytics.class.getSimpleName();

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// PUBLIC METHODS /////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	public static void SetUser(Context p_context, String p_propertyName, String p_propertyValue) {
		Mixpanel.SetUser(p_context, p_propertyName, p_propertyValue);
	}

	/**
	 * Track a simple mixpanel track.
	 * 
	 * @param p_context
	 *            The context from the track is asked.
	 * @param pTrackerString
	 *            The track tag.
	 * @param object
	 *            The associated distinct properties to track.
	 */
	public static void Track(Context p_context, String pTrackerString, JSONObject object) {
		FragmentActivity castedContext = null;
		// A context that is not a FragmentActivity makes the cast fail, which is logged and leaves
		// castedContext null. The Google screen view is then skipped, but the Mixpanel event below
		// is still sent.
		try {
			castedContext = (FragmentActivity) p_context;
		} catch (ClassCastException ex) {
			Log.e(TAG, ex.getMessage());
		}
		if (castedContext != null) {
			Google.Track(p_context, castedContext.getClass().getSimpleName());
		}
		Mixpanel.Track(p_context, pTrackerString, object);
	}

	public static void RegisterSuperProperty(Context p_context, String p_propertyName, String p_propertyValue) {
		Mixpanel.RegisterSuperProperty(p_context, p_propertyName, p_propertyValue);
	}

	public static void Identify(Context p_context, String id) {
		Mixpanel.Identify(p_context, id);
	}

	public static void SetUserOnce(Context p_context, String p_propertyName, String p_propertyValue) {
		Mixpanel.SetUserOnce(p_context, p_propertyName, p_propertyValue);
	}

	public static JSONObject CreateProperty(String propertyName, String propertyValue) {
		JSONObject returnValue = null;
		// The object is created before put, so if put throws, an empty object is returned rather
		// than null. For example, ("Radio Name", "X") yields {"Radio Name":"X"}.
		try {
			returnValue = new JSONObject();
			returnValue.put(propertyName, propertyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	public static void incrementUser(Context pContext, String propertyName, int pIncrement) {
		Mixpanel.Increment(pContext, propertyName, pIncrement);
	}

	/**
	 * Without a step, Mixpanel.Increment adds 1 to the property.
	 */
	public static void incrementUser(Context pContext, String propertyName) {
		Mixpanel.Increment(pContext, propertyName);
	}

}
