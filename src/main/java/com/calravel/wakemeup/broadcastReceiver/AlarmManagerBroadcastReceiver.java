/*
 * Receives alarm broadcasts, including its own snooze broadcasts, and decides whether the alarm
 * rings today. isDaySelected compares the weekday with the day numbers stored in user preferences.
 * On a selected day the intent's extras go to LaunchAlarmService under a wake lock; otherwise
 * StartAlarmService.startAlarm is called. setSnooze schedules a one-shot broadcast back to this
 * receiver after the snooze length, and stopSnoozeIntent cancels it through an identical
 * PendingIntent.
 */
package com.calravel.wakemeup.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.services.LaunchAlarmService;
import com.calravel.wakemeup.services.StartAlarmService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmManagerBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = AlarmManagerBroadcastReceiver.class.getSimpleName();
    /**
     * Set to true each time a ringing intent is sent; nothing in this class clears it.
     */
    public static boolean IS_SENDING_INTENT = false;


    public static boolean isDaySelected(Context context) {
        return isDaySelected(context, new Date().getTime());
    }

    /*
        Check if the day of the given timestamp is set in user preferences
     */
    public static boolean isDaySelected(Context context, long Timestamp) {

        // Days are stored as strings of Calendar day numbers. Integer.valueOf throws on a
        // non-numeric entry, and an empty list leaves every day unselected.
        List<String> dayList = ((CalravelApplication) context.getApplicationContext()).getPreferences().getDays();
        List<Integer> dayNumber = new ArrayList<Integer>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Timestamp);
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so a Monday timestamp gives 2 and
        // is selected only if the list holds "2".
        int actualDay = cal.get(Calendar.DAY_OF_WEEK);
        for (String s : dayList) {
            dayNumber.add(Integer.valueOf(s));
        }
        return dayNumber.contains(actualDay);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.v(TAG, "onReceive");
        if (isDaySelected(context)) {
            IS_SENDING_INTENT = true;
            Intent newIntent = new Intent(context, LaunchAlarmService.class);
            newIntent.putExtras(bundle);
            // startWakefulService holds a wake lock until the service completes the wakeful
            // intent, so the device cannot sleep before the alarm starts.
            startWakefulService(context, newIntent);
        }
        else {
            StartAlarmService.startAlarm(context);
        }
    }

    /*
        Build a new Intent containing the extra used to identify snoozing
     */
    private static Intent getSnoozeIntent(Context p_context) {
        Intent intent = new Intent(p_context, AlarmManagerBroadcastReceiver.class);
        Bundle extras = new Bundle();
        // The only extra a snooze broadcast carries; onReceive copies it into the service intent
        // along with any others.
        extras.putBoolean("PARAM_SNOOZE", true);
        intent.putExtras(extras);
        return intent;
    }
    public static void stopSnoozeIntent(Context p_context) {
        AlarmManager am = (AlarmManager) p_context.getSystemService(p_context.ALARM_SERVICE);
        Intent i = getSnoozeIntent(p_context);
        // The same intent, request code 0 and FLAG_ONE_SHOT match the PendingIntent made in
        // setSnooze, so cancelling here removes a pending snooze.
        PendingIntent pi = PendingIntent.getBroadcast(p_context, 0, i, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(pi);
        pi.cancel();
        Log.v(TAG, "canceled snooze");
        ((CalravelApplication) p_context.getApplicationContext()).resetManager();
    }

    /*
        Schedule the snooze alarm using the snooze length (in minutes) from user preferences
     */
    public void setSnooze(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        Intent intent = getSnoozeIntent(context);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        int snoozeLenght = ((CalravelApplication) context.getApplicationContext()).getPreferences().getSnooze();
        // Minutes become milliseconds in int arithmetic before the addition: a 5 minute snooze
        // gives 300000 ms.
        long alarmInMillis = System.currentTimeMillis() + snoozeLenght * 60 * 1000;
        // RTC_WAKEUP fires on wall-clock time and wakes the device; the broadcast returns to
        // onReceive, which checks the day again.
        am.set(AlarmManager.RTC_WAKEUP, alarmInMillis, pi);
        Toast toastAlarmON = Toast.makeText(context, "Snooze ON", Toast.LENGTH_SHORT);
        toastAlarmON.show();
    }

}
