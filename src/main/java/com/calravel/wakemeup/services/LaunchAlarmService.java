/*
 * Rings the alarm when the scheduled broadcast starts this service. While holding a partial wake
 * lock, the service reschedules the next alarm and decides how to open AlarmRingActivity. A snooze
 * request opens the activity at once; otherwise the playlist of the default radio is requested
 * first. The response handler stores that playlist in the player manager and then opens the
 * activity, and opens it on failure too. The static launchAlarmServiceIntent and
 * CAN_CREATE_ACTIVITY, together with AlarmManagerBroadcastReceiver.IS_SENDING_INTENT, carry state
 * between the receiver, this service and the activity.
 */
package com.calravel.wakemeup.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.AlarmRingActivity;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.broadcastReceiver.AlarmManagerBroadcastReceiver;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Playlist;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchAlarmService extends Service {

    private static final String TAG = LaunchAlarmService.class.getSimpleName();

    public static final String LOG_BROADCAST_RECEIVE_ALARM = "LOG_BROADCAST_RECEIVE_ALARM";
    public static final String LOG_END_LAUNCHALARM = "LOG_END_LAUNCHALARM";

    /**
     * Holds the last intent built by startAlarmActivity; static, so it is shared by every call and
     * by the handler.
     */
    public static Intent launchAlarmServiceIntent = null;

    /**
     * Raised just before AlarmRingActivity is started; nothing in this class lowers it again.
     */
    public static boolean CAN_CREATE_ACTIVITY = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Start Service");
        // Without an Application nothing is done, but the default onStartCommand result is still
        // returned.
        if (getApplication() != null) {
            PowerManager pm = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while launchAlarm reschedules and dispatches;
            // it is released as soon as launchAlarm returns.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ACQUIRE_CAUSES_WAKEUP");
            wakeLock.acquire();
            launchAlarm(intent, getApplication());
            wakeLock.release();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any intent stored earlier in the static field is passed to stopService before a new activity
     * intent replaces it.
     */
    private static void startAlarmActivity(Context context, Boolean snooze) {
        if (launchAlarmServiceIntent != null) {
            context.stopService(launchAlarmServiceIntent);
        }
        launchAlarmServiceIntent = new Intent(context, AlarmRingActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the context here is a service or application
        // context, not an activity.
        launchAlarmServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PARAM_START marks the launch as an alarm start, and PARAM_SNOOZE carries the snooze
        // state into AlarmRingActivity.
        launchAlarmServiceIntent.putExtra("PARAM_START", true);
        launchAlarmServiceIntent.putExtra("PARAM_SNOOZE", snooze);

        CAN_CREATE_ACTIVITY = true;
        context.startActivity(launchAlarmServiceIntent);
    }

    private void launchAlarm(Intent intent, Context context) {
        Log.v(getClass().getName(), LOG_BROADCAST_RECEIVE_ALARM);

        // Reschedules the following alarm through StartAlarmService before handling this one, so
        // the next wake-up is set even if opening the activity goes wrong.
        StartAlarmService.startAlarm(context);

        // The receiver raises IS_SENDING_INTENT when it sends an alarm here; clearing it means a
        // later start without a new broadcast only reschedules.
        if (AlarmManagerBroadcastReceiver.IS_SENDING_INTENT) {
            AlarmManagerBroadcastReceiver.IS_SENDING_INTENT = false;
            // Example: an intent with PARAM_SNOOZE=true opens the activity straight away with
            // snooze true and makes no playlist request.
            if (intent != null && intent.getBooleanExtra("PARAM_SNOOZE", false)) {
                startAlarmActivity(context, intent.getExtras().getBoolean("PARAM_SNOOZE", false));
            } else {
                // Fetch the playlist first, the alarm activity is started from the response handler
                if (context != null) {
                    // The default radio ID goes out as the defaultRadio parameter, and
                    // CalravelRestClient adds the authentication tokens.
                    String radioID = Integer.toString(((CalravelApplication) context.getApplicationContext()).getDefaultRadioID());
                    RequestParams params = new RequestParams();
                    params.add("defaultRadio", radioID);
                    String url = context.getResources().getString(R.string.calravel_service_me_playlist);
                    CalravelRestClient.get(url, params, new PlaylistJsonHttpResponseHandler(context, intent), context);
                }
            }
        }

        Log.v(TAG, LOG_END_LAUNCHALARM);

    }

    /**
     * Carries the context and original intent from launchAlarm into the asynchronous callbacks,
     * which have to open the alarm activity themselves.
     */
    class PlaylistJsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
        Context _context = null;
        Intent _intent = null;

        public PlaylistJsonHttpResponseHandler(Context context, Intent intent) {
            _context = context;
            _intent = intent;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A null array keeps the current playlist and the activity still opens.
            if (response != null) {
                Playlist playlist = new Playlist(response);
                ((CalravelApplication) _context.getApplicationContext()).getPlayerManager(_context, null).setPlaylist(playlist);
            }
            // When the alarm intent is null, snooze defaults to false.
            if (_intent != null) {
                Log.v(TAG, "Intent is not null");
                startAlarmActivity(_context, _intent.getExtras().getBoolean("PARAM_SNOOZE", false));
            }
            else {
                Log.v(TAG, "Intent is null");
                startAlarmActivity(_context, false);
            }
        }

        /**
         * Each failure path also opens the activity, so the alarm rings with whatever playlist the
         * player already holds.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String
                responseString, Throwable throwable) {
            if (_intent != null) {
                startAlarmActivity(_context, _intent.getExtras().getBoolean("PARAM_SNOOZE", false));
            }
            else {
                startAlarmActivity(_context, false);
            }
            super.onFailure(statusCode, headers, responseString, throwable);

        }

        /**
         * The JSON-error variant does the same as the text-error one above.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (_intent != null) {
                startAlarmActivity(_context, _intent.getExtras().getBoolean("PARAM_SNOOZE", false));
            }
            else {
                startAlarmActivity(_context, false);
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);

        }
    }

}
