/*
 * Holds app-wide state for the alarm app: user, alarm, Facebook and GCM identifiers, each cached
 * in a field and mirrored into one SharedPreferences file, plus lazily built shared objects for
 * analytics, the equation, the player manager and cookies. Getters treat a sentinel value (0, -1
 * or null) as not loaded and refill the field from preferences, while setters write the field and
 * commit at once. updateRegistrationID hands GCM registration to gcmManager, and
 * storeRegistrationId saves an ID, posts it to the server, and clears it again if the post fails.
 * A weak link to the ringing screen lets song and friend details be pushed to it while it is
 * alive.
 */
package com.calravel.wakemeup.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.AlarmRingActivity;
import com.calravel.wakemeup.gcm.gcmManager;
import com.calravel.wakemeup.player.CalravelPlayerManager;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;
import com.calravel.wakemeup.structure.Song;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalravelApplication extends Application {

    /**
     * Chosen by getMixpanelToken: the dev token for alarm IDs 2 and 7, and the prod token for
     * every other ID.
     */
    private static final String MIXPANEL_TOKEN_DEV = "YOUR_MIXPANEL_DEV_TOKEN";
    private static final String MIXPANEL_TOKEN_PROD = "YOUR_MIXPANEL_PROD_TOKEN";

    /**
     * Built during field initialisation with this; the entry only stores the reference and reads
     * preferences later, when its methods are called.
     */
    private SharedPreferencesEntry mPreferences = new SharedPreferencesEntry(this);
	private int defaultRadioID;
	
	
    private final String GCM_APP_VERSION = "GCM_APP_VERSION";
    private final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";

    

	
    //Alarm Informetions
	private Boolean alarmOn = null;
	/**
	 * -1 marks the minute as not yet loaded; getAlarmMinute replaces it on first use.
	 */
	private int alarmMinute = -1;

	
	//Google GCM
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Set to true only by debugMode in this class.
	 */
	private boolean mIsDebugMode = false;
    private HashMap<Object, Object> mSubscriptionList;					

    //user profile
    private int _userID;
    private BasicCookieStore cookie;
    private String facebookID;
    /**
     * Store alarm_id for the current user.
     */
    private int alarmID;
    private ArrayList<Friend> friendList;
    private MixpanelAPI mMixpanelInstance = null;

    /**
     * Store the instance of this app's equation.
     */
    private Equation _equation;
    /**
     * Store the instance of this app's player manager.
     */
    private CalravelPlayerManager _manager;
    /**
     * Name of the shared preferences file.
     */
    private static final String SHARED_PREFERENCE = "com.calravel.wakemeup";   


    /**
     * Casts the application context, so it works from any component of this app; a null context
     * gives null instead of throwing.
     */
    public static CalravelApplication get(Context pContext) {
        return pContext != null ? (CalravelApplication) pContext.getApplicationContext() : null;
    }
    /**
     * Get the subscription list.
     * @return a simple hasmap.
     */
    public HashMap<Object, Object> getSubscriptionList() {
        return mSubscriptionList;
    }
    
    public ArrayList<Friend> getFriendList() {
        return friendList;
    }
    
    
	/**
	 * 
	 * @return A new list with only people following current user.
	 */
	public ArrayList<Friend> getSubscribersList()
	{
		// Requires friendList to have been set through setFriendList; the result is a new list, so
		// adding to it leaves the cached friends unchanged.
		ArrayList<Friend> returnValue = new ArrayList<Friend>();
		
		for (Friend friend : friendList) {
			if(friend.getIsFollowingUser())
				returnValue.add(friend);
		}
		
		return returnValue;
	}

    public void setFriendList(ArrayList<Friend> myList) {
        friendList = myList;
    }
    
    public MixpanelAPI getMixpanel() {
    	// The token is picked from the alarm ID only on the first call; if the alarm ID changes
    	// later, the cached instance keeps its original token.
    	if(mMixpanelInstance == null) {
    		mMixpanelInstance = MixpanelAPI.getInstance(this, getMixpanelToken(Integer.toString(getAlarmID())));
    	}
        return mMixpanelInstance;
    }

    public void storeMixpanel(MixpanelAPI mixpanel) {
        mMixpanelInstance = mixpanel;
    }
    
    public static String getMixpanelToken(String p_alarmID) {
    	String mixPanelToken = MIXPANEL_TOKEN_PROD;
		// Compares strings, so the int alarm ID must be turned into text first, as getMixpanel
		// does; for example 7 selects the dev token and 17 the prod one.
		if(p_alarmID.equals("2") || p_alarmID.equals("7")) {
			mixPanelToken = MIXPANEL_TOKEN_DEV;
		}
		return mixPanelToken;
    }
    
    public Equation getNewEquation() {
    	// Clearing the cache makes getEquation build a fresh Equation, which replaces the shared
    	// one for every later caller.
    	_equation = null;
    	return getEquation();
    }

    public Equation getEquation() {
    	if(_equation == null) {
    		_equation = new Equation();
    	}
    	return _equation;
    }

    public CalravelPlayerManager getPlayerManager(Context p_context, AlarmRingActivity pAlarmRingActivity) {
    	// The context is used only on first creation; later calls keep the same manager and only
    	// swap in the new ring activity.
    	if(_manager == null) {
    		_manager = new CalravelPlayerManager(p_context, pAlarmRingActivity);
    	}

        _manager.setAlarmRingActivity(pAlarmRingActivity);
    	return _manager;
    }

    /**
     * Returns null before the two-argument overload has run or after resetManager.
     */
    public CalravelPlayerManager getPlayerManager() {
    	return _manager;
    }
    
    /**
     * Drop the current player manager.
     */
    public void resetManager() {
    	_manager = null;
    }


    /**
     * Set the userId on the shared preferences
     * @param p_userID
     */
    public void setUserID(int p_userID) {
        // 0 doubles as the signed-out value; logOut stores it.
        _userID = p_userID;	
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("userID", _userID);
        prefsEditor.commit();
    }

    /** 
     * Get the userID on the shared preferences
     * @return user ID
     */
    public int getUserID() {
        // Restore preferences
        if(_userID == 0) {
            // 0 means not cached, so for a signed-out user preferences are read again on every
            // call.
            SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
            _userID = prefs.getInt("userID", 0);
        }

        return _userID;
    }

    


    /**
     * Lazily creates the shared cookie store.
     * @return the cookie store.
     */
    public BasicCookieStore getCookie() {
        // Created once per process and kept only in memory; nothing here saves cookies to
        // preferences.
        if(cookie == null)
            cookie = new BasicCookieStore();

        return cookie;
    }			

    
    /**
     * Get the version code of the application
     * @return this application version code
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked so callers need no handling; there is no fallback version code.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }    
    /**
     * Start background thread to update RegistrationId
     */
    public void updateRegistrationID(){
        // Registration starts only when Play Services reports success; otherwise checkPlayServices
        // may already have shown a resolution dialog.
        if (checkPlayServices()) {
            gcmManager pGcmManager = new gcmManager(getApplicationContext());
            pGcmManager.registerInBackground();
        }
        else{
            Log.i("Calravel", "No valid Google Play Services APK found.");
        }
    }
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        Boolean isOK = true;

        try{
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Any result other than SUCCESS returns false, whether or not a dialog could be shown.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The dialog is shown only when one can be built for this result code.
                    if(GooglePlayServicesUtil.getErrorDialog(resultCode, null,
                            PLAY_SERVICES_RESOLUTION_REQUEST) != null)
                        GooglePlayServicesUtil.getErrorDialog(resultCode, null,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();

                } else {
                    Log.i("Calravel", "This device is not supported.");
                }
                isOK = false;
            }
        }
        catch(NullPointerException e){
            // A NullPointerException anywhere in the check counts as services unavailable.
            isOK = false;
        }

        return isOK;
    }

    private void requestForSendGCM(String regId){
        RequestParams parms = new RequestParams();
        parms.put("gcm", regId);
        // SyncHttpClient runs the request on the calling thread, so the response handler has
        // finished before this method returns.
        CalravelRestClient.post(getApplicationContext().getString(R.string.calravel_service_me_setgcm), parms, new UpdateGCMAsyncResponse(), getApplicationContext(), new SyncHttpClient());
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    public void storeRegistrationId(String regId) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE, 0);
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REGISTRATION_ID, regId);
        // Records the version code that was current when this ID was saved.
        editor.putInt(GCM_APP_VERSION, appVersion);
        editor.commit();
        // The ID is committed before posting, so if the post fails it stays on disk until the
        // handler's setGCM(null) removes it.
        requestForSendGCM(regId);
    }

    public void setGCM(String gcm) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null removes the key, per SharedPreferences.Editor, which is how the failure
        // handlers forget the ID; GCM_APP_VERSION is left as it was.
        editor.putString(GCM_REGISTRATION_ID, gcm);
        editor.commit();
    }
    
    /**
     * Read from Http Response the status informations.
     */
    class UpdateGCMAsyncResponse extends JsonHttpResponseHandler {

        @Override
        public void onStart() {
            // Initiated the request
            Log.v(TAG, "send gcm");
            super.onStart();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Every failure overload clears the saved ID, whatever shape the error body took.
            setGCM(null);
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            setGCM(null);
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            setGCM(null);
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    }	


    /**
     * Keeps a weak reference to the running AlarmRingActivity.
     */
	private WeakReference<AlarmRingActivity> ringActivity;	
    public void setRingActivity(AlarmRingActivity ringActivity) {
		// A weak reference lets the activity be collected after it finishes, after which
		// setActualSong and setActualFriend do nothing.
		this.ringActivity = new WeakReference<AlarmRingActivity>(ringActivity);
	}

    public boolean isDebugMode() {
    	return mIsDebugMode;
    }
    
    /**
     * Return the facebook identification
     * @return facebook ID
     */
    public String getFacebookID() {
    	// Null means not loaded; the value read back is also written to preferences again through
    	// setFacebookID.
    	if(facebookID == null)
    		setFacebookID(getSharedPreferences(SHARED_PREFERENCE, 0).getString("facebookID", null));
        return facebookID;
    }

    /**
     * Set the facebook identification
     * @param fbID facebook ID
     */
    public void setFacebookID(String fbID) {
        this.facebookID = fbID;

        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putString("facebookID", facebookID);
        prefs_edit.commit();
    }

    /**
     * Set the state of the alarm. When the user has setup an alarlm and put it on ON, set the boolean as true.
     * @param alarmOn alarmON/alarmOFF
     */
    public void setAlarmOn(Boolean alarmOn) {
    	this.alarmOn = alarmOn;

    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
    	SharedPreferences.Editor prefs_edit = prefs.edit();
    	prefs_edit.putBoolean("alarmOn", alarmOn);
    	prefs_edit.commit();
    }

    /**
     * Return the state of the alarm. When the user has setup an alarlm and put it on ON, return TRUE else FALSE
     *
     * @return boolean alarmON/alarmOFF
     */
    public Boolean getAlarmOn() {
        if(alarmOn == null){
            SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
            // The read goes through the setter, so a missing key is stored as false on first
            // access.
            setAlarmOn(prefs.getBoolean("alarmOn", false));
        }

        return alarmOn;
    }

    /**
     * Save the alarm parameters and send them to mixpanel
     * @param alarmHour
     * @param alarmMinute
     * @param alamrOn
     */
    public void setAlarmParameters(int alarmHour, int alarmMinute, Boolean alamrOn) {

        // Persists hour, minute and state before tracking; mMixpanelInstance is used directly
        // below, so getMixpanel or storeMixpanel must have run first.
        setAlarmHour(alarmHour);
        setAlarmMinute(alarmMinute);
        setAlarmOn(alamrOn);
        //Send mixpanel details
		MixpanelAPI.People people = mMixpanelInstance.getPeople();
		// The minute is not padded: hour 7 with minute 5 is recorded as 7:5.
		people.set("Alarm_time", alarmHour + ":" + alarmMinute);
		try {
			// Each call sends two set_alarm events, one for the time and one for the on or off
			// state.
			JSONObject json = new JSONObject().put("action", "set_time");
			mMixpanelInstance.track("set_alarm", json);
			if(alamrOn) {
				json = new JSONObject().put("action", "set_alarm_on");
			}
			else {
				json = new JSONObject().put("action", "set_alarm_off");
			}
			mMixpanelInstance.track("set_alarm", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		people.set("alarm_ON", alamrOn);
		people.set("last_alarm_set_action", new Date());
        
    }
    
    public SharedPreferencesEntry getPreferences() {
        return mPreferences;
    }

    /**
     * Set the alarm hour this is a save method to share the hour among activities.
     * @param alarmHour
     */
    public void setAlarmHour(int alarmHour) {
        // Unlike the minute, the hour has no field cache and is read from preferences on every
        // getAlarmHour call.
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putInt("alarmHour", alarmHour);
        prefs_edit.commit();
    }

    /**
     * Get the alarm hour setted in the app, this is a save method to share the hour among activities.
     * @return the hour
     */
    public int getAlarmHour() {
    	return getSharedPreferences(SHARED_PREFERENCE, 0).getInt("alarmHour", 0);
    }

    /**
     * Get the alarm minute setted in the app. Minute is a global minute for alarm
     *
     * @return the minute
     */
    public int getAlarmMinute() {
        // -1 both marks the field as unloaded and is the default when the key is missing.
        if(alarmMinute == -1){
            // With no stored minute this writes -1 back to preferences and only the field then
            // becomes 0, so a fresh install reads 0 here while -1 stays on disk.
            setAlarmMinute(getSharedPreferences(SHARED_PREFERENCE, 0).getInt("alarmMinute", -1));

            if(alarmMinute == -1)
                alarmMinute = 0;
        }
        return alarmMinute;
    }

    /**
     * Set the alarm minute setted in the app. Minute is a global minute for alarm.
     *
     * @param alarmMinute
     */
    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putInt("alarmMinute", alarmMinute);
        prefs_edit.commit();
    }

    public int getAlarmID(){
    	// 0 counts as not loaded, so while no alarm ID exists every call reads and rewrites
    	// preferences and logs an update.
    	if(alarmID == 0){
    		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
    		
    		int tempAlarmID = 0;
    		
    		try{
    			// A value stored under another type throws ClassCastException; it is read as 0 and
    			// setAlarmID then overwrites it with an int 0.
    			tempAlarmID = prefs.getInt("alarmID", 0);
    		} catch (ClassCastException ce){}
    		
    		setAlarmID(tempAlarmID);    		
    	}
    	
    	return alarmID;
    }

    public void setAlarmID(int alarmID){
        this.alarmID = alarmID;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putInt("alarmID", alarmID);
        prefs_edit.commit();
        Log.v("Calravel", "Alarm id updated");
    }

    public void setActualSong(Song pSong){
    	// Does nothing when no ring activity was set or it has been collected; otherwise pSong
    	// must be non-null.
    	if(ringActivity != null && ringActivity.get() != null){
    		ringActivity.get().setSongInformations(pSong);
    		ringActivity.get().setSongCover(pSong.getCover());
    	}
    }

    public void setActualFriend(String friendName, String friendPicture){
    	if(ringActivity != null && ringActivity.get() != null){
    		// Each detail is pushed only when given, so passing null for one leaves the activity's
    		// current value in place.
    		if(friendPicture != null)
    			ringActivity.get().setLastAuthorPic(friendPicture);
    		if(friendName != null)
    			ringActivity.get().setFriendName(friendName);
    	}
    }
    

    public void setDefaultRadioID(int _defaultRadio){
        defaultRadioID = _defaultRadio;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCE, 0);
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putInt("defaultRadioID", defaultRadioID);
        prefs_edit.commit();
    }

    public int getDefaultRadioID(){
        // 0 means unset; a value read here is not cached, so the file is read on each call until
        // setDefaultRadioID stores a non-zero ID.
        return (defaultRadioID == 0) ? getSharedPreferences(SHARED_PREFERENCE, 0).getInt("defaultRadioID", 0) : defaultRadioID;
    }

    /**
     * Token derived from the user ID.
     * @return the token as a whole number string
     */
    public String getCalravelToken() {
        // Example: user ID 3 times 1.23456789E08 gives 370370367, while a signed-out user gives 0.
        Double encryptToken = (double) getUserID();
        encryptToken = encryptToken * 1.23456789E08;
        // The # pattern with zero fraction digits rounds to a whole number and adds no grouping
        // separators, so the result is plain digits.
        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(0);
        return df.format(encryptToken);
    }

    /* Method used to check if the user as already viewed a tooltip */
    public Boolean isConsumedTooltip(int pTooltipStringID) {
        // Flags live in a separate tooltip file keyed by resource ID, so ID 42 maps to tooltip42;
        // tooltips never marked count as unseen.
        SharedPreferences prefs = this.getSharedPreferences("tooltip", 0);
        Boolean set = prefs.getBoolean("tooltip"+pTooltipStringID, false);
        return set;
    }
    
    public void setConsumedTooltip(int pTooltipStringID) {
    	SharedPreferences prefs = this.getSharedPreferences("tooltip", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();      
        getBaseContext().getResources().getString(pTooltipStringID);
        prefsEditor.putBoolean("tooltip"+pTooltipStringID, true);
        // apply writes asynchronously, unlike the commit used elsewhere, so the flag is visible in
        // memory at once but may reach disk later.
        prefsEditor.apply();
    }
    
    public void debugMode() {
    	// Clearing the tooltip file makes every tooltip count as unseen again.
    	SharedPreferences prefs = this.getSharedPreferences("tooltip", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
        // Snooze drops to 1 minute, down from the default of 5 in
        // SharedPreferencesEntry.getSnooze.
        getPreferences().setSnooze(1);
        mIsDebugMode = true;
    }

    /**
     * Checking if user is logged
     * @return return true if user is connected
     */
    public boolean isConnected() {
        // True when either the Facebook session is open or both the user and alarm IDs are
        // non-zero; either condition alone is enough.
        Boolean isConnected = false;

        // looking into facebook session
        isConnected |= (Session.getActiveSession().isOpened()) ? true : false;

        // looking if the userID is valid and if the alarmID too
        isConnected |= (getUserID() != 0 && getAlarmID() != 0) ? true : false;

        return isConnected;
    }

    /**
     * Try to log out the user.
     */
    public void logOut() {
        // Removing cached informations
        friendList = null;

        // Closing session from facebook api
        Session.getActiveSession().close();
        // Zeroing the alarm and user IDs next makes the ID check in isConnected fail.
        Session.getActiveSession().closeAndClearTokenInformation();

        // Removing session key
        setAlarmID(0);
        
        //removing userID
        setUserID(0);
    }
}
