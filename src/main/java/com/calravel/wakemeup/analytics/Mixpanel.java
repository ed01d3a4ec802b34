package com.calravel.wakemeup.analytics;

import android.content.Context;

import com.calravel.wakemeup.application.CalravelApplication;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one MixpanelAPI for the process in a static field. Every public method goes through
 * GetMixpanel, so the first call of any of them does the setup.
 */
public class Mixpanel {

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// ATTRIBUTES ///////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	private static MixpanelAPI mixpanel;

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// PRIVATES METHODS /////////////////////////
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Get the MixPanel Api from the property of the Application.<br/>
	 * On first use, store it back to the application and register the platform super property.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @return MixpanelAPI
	 */
	private static MixpanelAPI GetMixpanel(Context p_context) {
		// Runs only while the static field is null, so the "Platform" super property is registered
		// once. Every later event then carries Platform=Android. The application context must be a
		// CalravelApplication, or the cast throws ClassCastException.
		if (mixpanel == null) {
			mixpanel = ((CalravelApplication) p_context.getApplicationContext()).getMixpanel();
			((CalravelApplication) p_context.getApplicationContext()).storeMixpanel(mixpanel);
			JSONObject props = new JSONObject();
			try {
				// A literal key with a String value does not make put throw. The catch only
				// satisfies the checked JSONException.
				props.put("Platform", "Android");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mixpanel.registerSuperProperties(props);
		}
		return mixpanel;
	}

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// PUBLIC METHODS /////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * Allow to store a user property to an user id.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @param p_propertyName
	 *            Property name will be stored.
	 * @param p_propertyValue
	 *            Property value will be monitored.
	 */
	public static void SetUser(Context p_context, String p_propertyName, String p_propertyValue) {
		// set overwrites any existing value, unlike SetUserOnce.
		GetMixpanel(p_context).getPeople().set(p_propertyName, p_propertyValue);
	}

	/**
	 * Mix panel track with specific properties associated.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @param pEventName
	 *            The track tag.
	 * @param object
	 *            The associated distinct properties to track.
	 */
	public static void Track(Context p_context, String pEventName, JSONObject object) {
		GetMixpanel(p_context).track(pEventName, object);
	}

	/**
	 * Register a super properties.<br/>
	 * The super property is a property that will be associate with all following track.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @param p_propertyName
	 *            Name of the super property.
	 * @param p_propertyValue
	 *            Value of the super property.
	 */
	public static void RegisterSuperProperty(Context p_context, String p_propertyName, String p_propertyValue) {
		JSONObject props = new JSONObject();
		try {
			props.put(p_propertyName, p_propertyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If put failed on a null name, an empty object is registered, which adds no super
		// property.
		GetMixpanel(p_context).registerSuperProperties(props);
	}

	/**
	 * Associate the people operations with the specified ID and initialize push handling.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @param id
	 *            The ID to associate the people operations with.
	 */
	public static void Identify(Context p_context, String id) {
		// Identify comes first, so the push handling set up on the next line belongs to this ID.
		GetMixpanel(p_context).getPeople().identify(id);
		GetMixpanel(p_context).getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Allow to store a new user property only if property name not yet registered.<br/>
	 * For example the first name of the user.
	 * 
	 * @param p_context
	 *            Context to access the application object.
	 * @param p_propertyName
	 *            Property name will be stored.
	 * @param p_propertyValue
	 *            Property value will be monitored.
	 */
	public static void SetUserOnce(Context p_context, String p_propertyName, String p_propertyValue) {
		GetMixpanel(p_context).getPeople().setOnce(p_propertyName, p_propertyValue);
	}

	/**
	 * Increment to the specified property of the current user a specific value.
	 * 
	 * @param pContext
	 *            Context to access the application object.
	 * @param propertyName
	 *            The property name to increment.
	 * @param pIncrement
	 *            The increment value to put to the specified property.
	 */
	public static void Increment(Context pContext, String propertyName, int pIncrement) {
		GetMixpanel(pContext).getPeople().increment(propertyName, pIncrement);
	}

	/**
	 * Increment to the specified property 1.
	 * 
	 * @param propertyName
	 *            The property name to increment 1.
	 */
	public static void Increment(Context pContext, String propertyName) {
		// Uses the double overload, adding 1.0. For example "Number Alarm ring" goes from 3 to 4.
		GetMixpanel(pContext).getPeople().increment(propertyName, 1.0);
	}
}
