package com.calravel.wakemeup.analytics;

/**
 * List of constants to share analytics data.
 * 
 * 
 */
public class MixpanelConstants {

	// == TRACKERS EVENT ==//
	public class TRACK {
		/** Track every time the user start the application. */
		public static final String TRACK_START_APPLICATION = "Start Application";

		/** Track every time the users log in. ***/
		public static final String TRACK_LOGIN = "Log in";

		/** Track every time the users logout. ***/
		public static final String TRACK_LOGOUT = "Log out";

		/** Track every time an activity is resume. ***/
		public static final String TRACK_RESUME_ACTIVITY = "Resume Activity";

		/** Track the click on the login to Facebook */
		public static final String TRACK_CLICK_LOGIN_FACEBOOKCONNECT = "Click Facebook connect";

		/** Track the click on the connect button to connect with facebook or with calravel */
		public static final String TRACK_CLICK_CONNECTION = "Click connect";

		/** Track the click on the connect button with calravel */
		public static final String TRACK_CLICK_CONNECTIONJUKAST = "Click Calravel connect";

		/** Track the click on the invitation notification received after initialize the Alarm */
		public static final String TRACK_CLICK_NOTIFICATION_ALARM_ON = "Click on notification 'Alarm On'";

		/** Track the click on the notification received when the snooze is on */
		public static final String TRACK_CLICK_NOTIFICATION_SNOOZE = "Click on notification 'Snooze On'";

		/** Track the click on the invitation notification received after receive a new message */
		public static final String TRACK_CLICK_NOTIFICATION_NEW_MESSAGE = "Click on notification 'New message'";

		/** Track the slide used the introduction , around the slidePosition */
		public static final String TRACK_SLIDE_INTRO = "Slide introduction";

		/** Track that the request facebook have been finish and work. */
		public static final String TRACK_FACEBOOK_REQUEST_SUCCESS = "Facebook Request send with success";

		/** Track when the user leave Forced Subscription **/
		public static final String TRACK_FINISH_FORCED_SUBSCRIPTION = "Finish forced Subscription";
	}

	/**
	 * Keys for event properties, built with Analytics.CreateProperty and sent with Track. The
	 * nested class lists the accepted values for PROPERTY_ALARM_RINGTONE_CAUSE. These strings are
	 * what Mixpanel stores. Changing one sends new events under a name separate from the events
	 * already recorded.
	 */
	public class PROPERTY {
		/**
		 * These are static final String compile-time constants, which is what lets them sit in a
		 * non-static inner class. A static member that is not a constant would not compile here
		 * before Java 16.
		 */
		public class PROPERTY_VALUE_ALARM_RINGTONE_CAUSE {
			/** Reason. Property: the player have not been initialize */
			public static final String PROPERTY_ALARM_RINGTONE_CAUSE_NO_PLAYER = "No player created";

			/** Reason. Property: no internet connection */
			public static final String PROPERTY_ALARM_RINGTONE_CAUSE_NO_INTERNET = "No Internet";

			/** Reason. Property: the video list have not been load from the server */
			public static final String PROPERTY_ALARM_RINGTONE_CAUSE_NO_PLAYLIST_LOAD = "No playlist loads";

			/** Reason. Property: the player received an error while calling next */
			public static final String PROPERTY_ALARM_RINGTONE_CAUSE_ERROR_NEXT = "Error in next";

			/** Reason. Property: the end of the songs to play */
			public static final String PROPERTY_ALARM_RINGTONE_CAUSE_END_PLAYLIST = "End of playlist";
		}

		/** Property. Key: [String] the activity name, started */
		public static final String PROPERTY_ACTIVITY_NAME = "Activity name";

		/** Property. Key: [String] telling the user last ringtone event that occurs */
		public static final String PROPERTY_ALARM_RINGTONE_CAUSE = "Ringtone cause";

		/** Property. Key: [String] Radio played name */
		public static final String PROPERTY_RADIO_NAME = "Radio Name";
	}

	/**
	 * Keys for people (user profile) properties, used with SetUser, SetUserOnce and incrementUser.
	 * Keys with a "$" prefix, such as "$email" and "$first_name", are Mixpanel's reserved profile
	 * properties and keep that prefix. Counters such as "Number Alarm ring" are meant for
	 * incrementUser.
	 */
	public class PEOPLE {
		/** Property name for counting the number of sending request. */
		public static final String PROPERTY_NUMBER_INVITATION = "Number of facebook request";

		/** Property name for registering the facebook ID of the user */
		public static final String PROPERTY_FacebookID = "facebookID";

		/** Email property */
		public static final String PROPERTY_Email = "$email";

		/** First Name property */
		public static final String PROPERTY_FirstName = "$first_name";

		/** Property name for registering the date of the account creation */
		public static final String PROPERTY_CreationDate = "CreationDate";

		/** Property name for registering the date of the last user activation */
		public static final String PROPERTY_ActivationDate = "Activation";

		/** Property name for registering the user id of the user who invite the user. */
		public static final String PROPERTY_AlarmReferent = "AlarmReferent";

		/** Property name for registering the number of Alarm ringing */
		public static final String PROPERTY_NB_Alarm_Ring = "Number Alarm ring";

		/** Register for A and B testing the version said by the server. */
		public static final String PROPERTY_AB_Testing = "AB Testing";

		/** Register the number of subscription. */
		public static final String PROPERTY_NbSubscription = "NbSubscriptions";

		/** Register the number of artist followers. */
		public static final String PROPERTY_NbFollowers = "NbFollowers";
	}

}
