/*
 * Wraps the app's main preferences file with typed getters and setters for alarm settings, warning
 * flags, subscription state and an A/B variant. Every call reopens the file through the
 * application and each setter commits synchronously, so nothing is cached here. It uses the same
 * file name as CalravelApplication, so keys such as alarmHour are shared by both classes.
 */
package com.calravel.wakemeup.application;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Class defining all the entries to the application's preferences.
 *
 */

public class SharedPreferencesEntry {

    /**
     * Must match CalravelApplication.SHARED_PREFERENCE, or the two classes would read and write
     * different files.
     */
    private static final String SHARED_PREFERENCE = "com.calravel.wakemeup";

    private String ABTesting;

    CalravelApplication mApp;

    /**
     * Constructor of the entry SharedPreferences.
     */
    public SharedPreferencesEntry(CalravelApplication app){
        // Only the reference is kept; preferences are fetched from it on each call.
        mApp = app;
    }

    public int getAlarmHour(){
        SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        return prefs.getInt("alarmHour", 0);
    }

    /**
     * Get how many minute this alarm can be snooze.
     * By default 5
     * @return integer
     */
    public int getSnooze(){
        SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        // 5 minutes when never set; debugMode in the application stores 1.
        return prefs.getInt("parameter_snooze", 5);
    }

    /**
     * How many minutes before your automatrically snooze your alarm?.
     * @param p_snooze
     */
    public void setSnooze(int p_snooze){
        SharedPreferences p = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        //Save the newly set prefernces
        SharedPreferences.Editor edit = p.edit();
        edit.putInt("parameter_snooze", p_snooze);
        edit.commit();
    }

    /**
     * From 0 to 10, give the percentage of sound depending of alarm max_sound.
     * By default 7
     * @return integer
     */
    public int getSoundLevel(){
        SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        // 7 when never set.
        return prefs.getInt("parameter_sound", 7);
    }

    /**
     * From 0 to 10, set the percentage of sound depending of alarm max_sound.
     * @param p_sound
     */
    public void setSoundLevel(int p_sound){
        SharedPreferences p = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        //Save the newly set prefernces
        SharedPreferences.Editor edit = p.edit();
        edit.putInt("parameter_sound", p_sound);
        edit.commit();
    }

    /**
     * Get every days this alarmWillring
     * @return list of day numbers "1" to "7", all days by default
     */
    public List<String> getDays(){
        SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        //Get the string set from preferences
        Set<String> st = new HashSet<>();
        // All seven days are the default, used only when the key is absent.
        st.add("1");
        st.add("2");
        st.add("3");
        st.add("4");
        st.add("5");
        st.add("6");
        st.add("7");

        // The stored set is copied into a new list, so callers can edit the result without
        // touching preferences; order follows the set and is not sorted.
        st = prefs.getStringSet("parameter_days", st);
        //Transform it into a list
        return st != null ? new ArrayList<String>(st) : new ArrayList<String>();
    }

    /**
     * Save the days this alarm will ring.
     * @param p_days
     */
    public void setDays(Set<String> p_days){
        SharedPreferences p = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        //Save the newly set prefernces
        SharedPreferences.Editor edit = p.edit();
        // The whole set replaces the stored one; an empty set means no ringing days, not the
        // all-days default.
        edit.putStringSet("parameter_days", p_days);
        edit.commit();
    }

    /**
     * Update the preferences and save the state of the wifi required.
     * @param pIsSet true if needed to be on.
     */
    public void setWifi(boolean pIsSet){
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        prefs_edit.putBoolean("WIFI_ENABLED", pIsSet);
        prefs_edit.commit();
    }

    /**
     * True if more than a day passed since the last sony warning display
     */
    public boolean canDisplaySonyWarning(long now){
        long mLastSonyWarning = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).getLong("LAST_SONY_WARNING", 0);
        // Requires strictly more than 24 hours since the stored time; with nothing stored the time
        // is 0, so any now above one day passes.
        return now > mLastSonyWarning + DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Set the time of the last Sony warning dialog
     */
    public void setLastSonyWarning(){
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        // Stores the device clock, so callers of canDisplaySonyWarning should pass now in the same
        // milliseconds.
        prefs_edit.putLong("LAST_SONY_WARNING", System.currentTimeMillis());
        prefs_edit.commit();
    }

    /**
     * Save whether the stamina warning was checked
     */
    public void warningStaminaChacked(boolean checked){
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        prefs_edit.putBoolean("STAMINA_WARNING_CHECKED", checked);
        prefs_edit.commit();
    }

    public boolean isWarningStaminaChacked(){
        return mApp.getSharedPreferences(SHARED_PREFERENCE, 0).getBoolean("STAMINA_WARNING_CHECKED", false);
    }

    /**
     * Get the state of the saved wifi state
     * @return boolean
     */
    public boolean getWifiState(){
        // Defaults to true, so wifi counts as required until setWifi(false) is called.
        return mApp.getSharedPreferences(SHARED_PREFERENCE, 0).getBoolean("WIFI_ENABLED", true);
    }

    public void setDescription(String description){
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        prefs_edit.putString("parameter_description", description);
        prefs_edit.commit();
    }

    public String getDescription(){
        return mApp.getSharedPreferences(SHARED_PREFERENCE, 0).getString("parameter_description", "");
    }

    public void isSubcribing() {
        // The no-argument form records a subscription as true.
        isSubcribing(true);
    }

    public void isSubcribing(boolean is){
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        prefs_edit.putBoolean("has_subscribe", is);
        prefs_edit.commit();
    }

    public boolean hasSubscribe(){
        SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCE, 0);
        Boolean bool = prefs.getBoolean("has_subscribe", false);
        // True only when has_subscribe is stored and set to true.
        return bool && prefs.contains("has_subscribe");
    }

    
    public void setABTesting(String ABTesting) {
        SharedPreferences.Editor prefs_edit = mApp.getSharedPreferences(SHARED_PREFERENCE, 0).edit();
        prefs_edit.putString("ab_testing", ABTesting);
        prefs_edit.commit();
    	
    }
    
    public String getABTesting() {
        // Users with no stored variant are treated as group A.
        return mApp.getSharedPreferences(SHARED_PREFERENCE, 0).getString("ab_testing", "A");
    }
}
