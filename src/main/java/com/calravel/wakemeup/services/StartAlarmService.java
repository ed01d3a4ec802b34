/*
 * Schedules the next wake-up with the system AlarmManager from the alarm time and on/off state
 * held by CalravelApplication. Each start reads that state, broadcasts an alarm-changed intent so
 * the status-bar icon matches, and calls SetAndroidAlarm. SetAndroidAlarm either registers two
 * RTC_WAKEUP alarms, the ring alarm and a WiFi broadcast 40 seconds earlier, or cancels the ring
 * alarm. When the static CanShowToast flag is set, a toast says how many days away the next
 * selected day is. Other components trigger all this through startAlarm.
 */
package com.calravel.wakemeup.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.broadcastReceiver.AlarmManagerBroadcastReceiver;
import com.calravel.wakemeup.broadcastReceiver.WifiBroadcastReceiver;

import java.util.Calendar;

public class StartAlarmService extends Service {

    private static String TAG = StartAlarmService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "StartAlarmService onStartCommand : START_ALARM");
        // The hour is read from the preferences object, while the minute and the on/off state come
        // from the application itself.
        displayIconAlarm(CalravelApplication.get(getApplication()).getAlarmOn());
        SetAndroidAlarm(this,CalravelApplication.get(getApplication()).getPreferences().getAlarmHour(),
                CalravelApplication.get(getApplication()).getAlarmMinute(),
                CalravelApplication.get(getApplication()).getAlarmOn());
        // START_NOT_STICKY: if killed, the service is not recreated until startService is called
        // again; each start finishes its work synchronously.
        return START_NOT_STICKY;
    }

    /**
     * A null context is ignored; otherwise the service is started with a bare intent, since
     * onStartCommand reads everything from application state.
     */
    public static void startAlarm(Context context) {
        if (context != null) {
            Log.v(TAG, "Create intent to launch alarm service and start");
            Intent serviceIntent = new Intent(context, StartAlarmService.class);
            context.startService(serviceIntent);
        }
    }


    //parameters for the toast to set a message when the alarm is setted.
    public static boolean CanShowToast = false;

    /**
     * Walks forward one day at a time from the scheduled alarm until isDaySelected accepts a day,
     * reporting the offset: 0 gives toast_alarm_today, 1 toast_alarm_tomorrow, larger values the
     * toast_next_alarm_in count. Example: the alarm is tomorrow (dayIncrement 1), tomorrow is
     * unselected and the day after is selected, so the second pass shows the count 2.
     */
    private void displayToast(long alarmInMillis, int dayIncrement)
    {
        if (CanShowToast) {
            //if the toast arrive here it needs to show an information.
            boolean isToastShow = false;
            long nextAlarm = alarmInMillis;
            do {
                if (AlarmManagerBroadcastReceiver.isDaySelected(getApplicationContext(), nextAlarm)) {
                    isToastShow = true;
                    if (dayIncrement == 0) {
                        Toast.makeText(getApplicationContext(), R.string.toast_alarm_today, Toast.LENGTH_SHORT).show();
                    } else {
                        if (dayIncrement == 1) {
                            Toast.makeText(getApplicationContext(), R.string.toast_alarm_tomorrow, Toast.LENGTH_SHORT).show();
                        } else {
                            String toastMessage = String.format(getApplicationContext().getString(R.string.toast_next_alarm_in), Integer.toString(dayIncrement));
                            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Bounds the search when no day is selected: the loop ends on the pass where
                // dayIncrement reaches 9, after ten passes from 0 or nine from 1.
                if (dayIncrement > 8) {
                    Toast.makeText(getApplicationContext(), R.string.toast_configure_day, Toast.LENGTH_SHORT).show();
                    isToastShow = true;
                }
                nextAlarm += DateUtils.DAY_IN_MILLIS;
                dayIncrement++;
            } while (!isToastShow);
        }
        CanShowToast = false;
    }


    //here it is to set the android alarm and the wifi alarm.
    @SuppressWarnings("deprecation")
    public void SetAndroidAlarm(Context context, int hour, int minute, Boolean isON)
    {
        Log.v(TAG, "Start set android alarm");

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        Intent intentWifi = new Intent(context, WifiBroadcastReceiver.class);

        // Request codes 0 and 1 keep the ring and WiFi PendingIntents apart; the ring one is
        // updated in place, while the WiFi one is recreated, replacing any earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piWifi = PendingIntent.getBroadcast(context, 1, intentWifi, PendingIntent.FLAG_CANCEL_CURRENT);

        Log.v(TAG, "Creation of the intents before link with the alarm manager");

        if (isON) {
            int dayIncrement = 0;
            // Starts from today at the configured hour and minute with seconds and milliseconds
            // zeroed.
            Calendar timeOff = Calendar.getInstance();
            timeOff.setTimeInMillis(System.currentTimeMillis());

            timeOff.set(Calendar.HOUR_OF_DAY, hour);
            timeOff.set(Calendar.MINUTE, minute);
            timeOff.set(Calendar.SECOND, 0);
            timeOff.set(Calendar.MILLISECOND, 0);

            long alarmInMillis = timeOff.getTimeInMillis();

            // A time already reached today moves to tomorrow. Example: at 08:30 with the alarm at
            // 07:00, one day is added and dayIncrement becomes 1; at 06:00 it stays today with 0.
            if (alarmInMillis <= System.currentTimeMillis()) {
                dayIncrement++;
                alarmInMillis += 1000 * 60 * 60 * 24;
            }

            //Here we set the wifi 40 seconds less than the alarm.
            long alarmSetWifiInMillis = alarmInMillis - 40000;
            // Runs before scheduling and shows something only when CanShowToast is set.
            displayToast(alarmInMillis, dayIncrement);

            Log.v(getClass().getName(), alarmInMillis + "");

            // From API 19 AlarmManager.set may deliver late, so setExact is used to fire at the
            // exact time; on older versions set is already exact.
            if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.RTC_WAKEUP, alarmInMillis, pi);
                Log.v(TAG, "start alarm manager with set exact");
                am.setExact(AlarmManager.RTC_WAKEUP, alarmSetWifiInMillis, piWifi);
            }
            else {
                am.set(AlarmManager.RTC_WAKEUP, alarmInMillis, pi);
                Log.v(TAG, "start alarm manager with set");
                am.set(AlarmManager.RTC_WAKEUP, alarmSetWifiInMillis, piWifi);
            }
        }
        else {
            // Cancels the ring PendingIntent, matched by its receiver class and request code 0.
            am.cancel(pi);
        }
    }

    private void displayIconAlarm(Boolean isDisplay)
    {
        // The system alarm-changed action; alarmSet says whether the status-bar icon should show,
        // and fromCalravel marks the sender.
        Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
        intent.putExtra("alarmSet", isDisplay);
        intent.putExtra("fromCalravel", true);
        sendBroadcast(intent);
    }
}
