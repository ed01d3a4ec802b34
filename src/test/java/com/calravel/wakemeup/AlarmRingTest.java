/*
 * Robolectric tests of the alarm chain and the push handling. StartAlarmService arms the alarms,
 * firing one sends AlarmManagerBroadcastReceiver, LaunchAlarmService then opens AlarmRingActivity,
 * and that screen plays the stub server's playlist with the alarm ringtone as fallback.
 * Robolectric only records started services and activities, so the helpers pop those intents from
 * the shadow application's queues and build each component by hand. Each test starts signed in
 * with an alarm at 7:00 on radio 1 and with fake media that MediaPlayer can prepare. Other tests
 * cover snooze, the Wi-Fi pre-alarm and GCM pushes.
 */
package com.calravel.wakemeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calravel.wakemeup.activities.AlarmRingActivity;
import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.broadcastReceiver.AlarmManagerBroadcastReceiver;
import com.calravel.wakemeup.broadcastReceiver.WifiBroadcastReceiver;
import com.calravel.wakemeup.services.GcmIntentService;
import com.calravel.wakemeup.services.LaunchAlarmService;
import com.calravel.wakemeup.services.StartAlarmService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import stubserver.CalravelServer;

public class AlarmRingTest extends AppTestCase {

    /**
     * Base of the media URLs registered below; the app's stream URLs must match them for the
     * shadow player to prepare them.
     */
    private static final String SERVER = "http://127.0.0.1:8089";
    private JSONObject mMe;
    private ActivityController<AlarmRingActivity> mRing;

    /** The media a device could play: the server's streams and the alarm ringtone, a second each. */
    @Before
    public void playableMedia() throws Exception {
        // Six songs and three radios, each 1000 ms long with no prepare delay, so 1500 ms of
        // looper time moves past exactly one item.
        for (int i = 1; i <= 6; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "/media/songs/" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "/media/radios/" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The default alarm ringtone is registered too, so the fallback player can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        mMe = newAccount("sleeper");
        signIn(mMe);
        app().setDefaultRadioID(1);
        app().setAlarmHour(7);
        app().setAlarmMinute(0);
        app().setAlarmOn(true);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Arms the alarms as the app does, through StartAlarmService. */
    private static void arm() {
        StartAlarmService.startAlarm(app());
        // Takes the service intent that startAlarm recorded and runs onStartCommand with flags 0
        // and startId 1.
        Robolectric.buildService(StartAlarmService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The armed alarm whose intent goes to the receiver. */
    private static PendingIntent armed(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the class named in the saved intent and returns the first scheduled
            // match.
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** Fires the armed alarm whose intent goes to the receiver, as the device does: with the alarm count. */
    private static void fire(Class<?> receiver) throws Exception {
        // Adds EXTRA_ALARM_COUNT as the system does when it delivers an alarm.
        armed(receiver).send(app(), 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        // Runs the work the receiver queued on the main looper.
        idle();
    }

    /** Runs LaunchAlarmService as started by the alarm, then the ring screen it opens. */
    private AlarmRingActivity ring() throws Exception {
        Intent service = nextService(LaunchAlarmService.class);
        Robolectric.buildService(LaunchAlarmService.class, service).create().startCommand(0, 1);
        Intent[] screen = new Intent[1];
        // The ring screen may be started from background work, so this polls. The one-cell array
        // lets the lambda hand the intent out.
        waitFor(() -> (screen[0] = nextActivity(AlarmRingActivity.class)) != null);
        // setup takes the activity through create, start, resume and visible.
        mRing = Robolectric.buildActivity(AlarmRingActivity.class, screen[0]).setup();
        idle();
        return mRing.get();
    }

    private static Intent nextService(Class<?> service) {
        Intent next;
        // Drains the queue: services of other classes are dropped and later calls will not see
        // them.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static Intent nextActivity(Class<?> activity) {
        Intent next;
        // Returns null instead of failing so that waitFor can keep polling.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(activity.getName())) {
                return next;
            }
        }
        return null;
    }

    private static void play(Duration duration) {
        // Advances the main looper's clock and runs the delayed tasks due in that time, such as a
        // track's completion after its 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static MediaPlayer player() {
        // Reads the private _mediaPlayer field by reflection, so it depends on that field name.
        return ReflectionHelpers.getField(app().getPlayerManager(), "_mediaPlayer");
    }

    private static String text(AlarmRingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONArray playlist() throws Exception {
        // Fetches the same playlist the alarm gets, to see the messages leave it once they are
        // read.
        return new JSONArray(serverText("/service/alarm/index.php/me/playlist", "calravelToken", token(mMe), "defaultRadio", "1"));
    }

    @Test
    public void alarmPlaysTheMessagesThenTheRadioAndMarksThemRead() throws Exception {
        JSONObject friend = newAccount("friend");
        sendMessage(friend, mMe, 2);
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();

        // The first item shown is the friend's message, with its song, artist and author.
        assertEquals("Rise and Shine", text(activity, R.id.textViewSongName));
        assertEquals("Sunny Days", text(activity, R.id.textViewArtistName));
        waitFor(() -> friend.getString("name").equals(text(activity, R.id.textViewAuthorName)));
        assertTrue(app().getPlayerManager().isPlaying());
        // The playlist shrinks to one entry, the radio, once the message is marked read.
        waitFor(() -> playlist().length() == 1);
        // The app-titled notification reopens the ring screen with "ctx" set to "ALARM_ON".
        Intent alarmOn = shadowOf(notification(app().getString(R.string.app_name)).contentIntent).getSavedIntent();
        assertEquals(AlarmRingActivity.class.getName(), alarmOn.getComponent().getClassName());
        assertEquals("ALARM_ON", alarmOn.getStringExtra("ctx"));

        // 1500 ms passes the message's 1000 ms end, so the radio is shown.
        play(Duration.ofMillis(1500));
        assertEquals("Morning FM", text(activity, R.id.textViewSongName));
    }

    @Test
    public void unselectedDayReArmsInsteadOfRinging() throws Exception {
        // With no selected days, firing does not ring: the receiver restarts StartAlarmService to
        // re-arm, and no other service may follow.
        app().getPreferences().setDays(Collections.<String>emptySet());
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        assertNotNull(nextService(StartAlarmService.class));
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void endOfThePlaylistFallsBackToTheRingtone() throws Exception {
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();
        assertEquals("Morning FM", text(activity, R.id.textViewSongName));
        // The radio ends after 1000 ms with nothing left, so the ringtone takes over.
        play(Duration.ofMillis(1500));
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
        assertEquals("End of playlist", text(activity, R.id.textView_error_ringtone));

        // Paused as a snooze does, then started again past the playlist's end.
        app().getPlayerManager().pause();
        // ASSERT makes any call the shadow ringtone player finds invalid for its state fail the
        // test, so start after pause must be a proper resume.
        shadowOf(app().getPlayerManager().getRingtone()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        app().getPlayerManager().start();
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
    }

    @Test
    public void unreadableStreamFallsBackToTheRingtone() throws Exception {
        // Makes setting radio 1 as a data source throw, so the player cannot be built.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SERVER + "/media/radios/1.wav"), new IOException("unreadable"));
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
        assertEquals(activity.getString(R.string.Err_NoPlayer), text(activity, R.id.textView_error_ringtone));
    }

    @Test
    public void streamErrorFallsBackToTheRingtone() throws Exception {
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();
        // Reports a platform playback error while the stream is playing.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_error_ringtone).getVisibility());
    }

    @Test
    public void alarmWithoutAPlaylistRingsTheRingtone() throws Exception {
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        // The server is down only while LaunchAlarmService fetches the playlist; finally starts it
        // again because sServer is shared by later tests.
        sServer.stop();
        AlarmRingActivity activity;
        try {
            activity = ring();
        } finally {
            sServer = new CalravelServer(CalravelServer.PORT);
        }
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
        assertEquals(activity.getString(R.string.Err_NoPlaylist), text(activity, R.id.textView_error_ringtone));
    }

    @Test
    public void offlineAlarmRingsTheRingtone() throws Exception {
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        Intent service = nextService(LaunchAlarmService.class);
        // A null active network reads as offline; it is set after the alarm fires but before the
        // service runs.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(LaunchAlarmService.class, service).create().startCommand(0, 1);
        Intent[] screen = new Intent[1];
        waitFor(() -> (screen[0] = nextActivity(AlarmRingActivity.class)) != null);
        AlarmRingActivity activity = Robolectric.buildActivity(AlarmRingActivity.class, screen[0]).setup().get();
        idle();
        assertTrue(app().getPlayerManager().getRingtone().isPlaying());
        assertEquals("No Internet", text(activity, R.id.textView_error_ringtone));
    }

    @Test
    public void ringingScreenLikesGoesNextAndStops() throws Exception {
        JSONObject friend = newAccount("friend");
        sendMessage(friend, mMe, 3);
        // With this Wi-Fi preference off, stopping the alarm is expected to leave Wi-Fi disabled
        // below.
        app().getPreferences().setWifi(false);
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();

        activity.findViewById(R.id.floatingActionButton_like).performClick();
        // Likes reach the server asynchronously, so the history is polled until IsLiked flips.
        waitFor(() -> serverText("/service/alarm/index.php/history", "calravelToken", token(mMe)).contains("\"IsLiked\":1"));
        activity.findViewById(R.id.floatingActionButton_unlike).performClick();
        waitFor(() -> serverText("/service/alarm/index.php/history", "calravelToken", token(mMe)).contains("\"IsLiked\":0"));

        // Tapping the author image shows the action buttons that next, stop and snooze live in.
        activity.findViewById(R.id.relativeLayoutAuthorImage).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_actionButtons).getVisibility());
        // Next skips the message and moves to the radio.
        activity.findViewById(R.id.floatingActionButton_next).performClick();
        idle();
        assertEquals("Morning FM", text(activity, R.id.textViewSongName));

        activity.findViewById(R.id.floatingActionButton_stop).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        Intent main = nextActivity(MainFragmentActivity.class);
        assertEquals("FINISH", main.getStringExtra("ctx"));
        assertFalse(app().getPlayerManager() != null && app().getPlayerManager().isPlaying());

        // The clock thread is taken before destroy; it must end within 3 s of the activity being
        // destroyed.
        Thread clock = ReflectionHelpers.getField(activity, "mClockThread");
        mRing.pause().stop().destroy();
        clock.join(3000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void snoozeRingsAgainAfterItsMinutesAndResumes() throws Exception {
        JSONObject friend = newAccount("friend");
        sendMessage(friend, mMe, 4);
        arm();
        fire(AlarmManagerBroadcastReceiver.class);
        AlarmRingActivity activity = ring();
        activity.findViewById(R.id.floatingActionButton_snooze).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(app().getPlayerManager().isPlaying());

        ShadowAlarmManager.ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();
        // Rounds the delay to whole minutes: 299800 ms gives 4.997, which rounds to 5.
        long minutes = Math.round((snooze.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
        assertEquals(5, minutes);
        assertTrue(shadowOf(snooze.operation).getSavedIntent().getBooleanExtra("PARAM_SNOOZE", false));

        // Fires the snooze alarm the way the system delivers it.
        snooze.operation.send(app(), 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        idle();
        AlarmRingActivity again = ring();
        assertTrue(app().getPlayerManager().isPlaying());
        assertEquals("Wake Me Up Gently", text(again, R.id.textViewSongName));
    }

    @Test
    public void cancellingTheSnoozeKeepsTheDailyAlarm() throws Exception {
        arm();
        PendingIntent daily = armed(AlarmManagerBroadcastReceiver.class);
        // setSnooze adds a second alarm aimed at the same receiver.
        new AlarmManagerBroadcastReceiver().setSnooze(app());
        PendingIntent snooze = armed(AlarmManagerBroadcastReceiver.class);
        AlarmManagerBroadcastReceiver.stopSnoozeIntent(app());
        // Cancelling must hit only the snooze intent; the daily one stays live and carries no
        // PARAM_SNOOZE.
        assertTrue(shadowOf(snooze).isCanceled());
        assertFalse(shadowOf(daily).isCanceled());
        assertFalse(shadowOf(daily).getSavedIntent().getBooleanExtra("PARAM_SNOOZE", false));
    }

    @Test
    public void wifiPreAlarmTurnsWifiOnAndKeepsItWhenTheServerAnswers() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        arm();
        // Firing the Wi-Fi pre-alarm turns Wi-Fi on at once.
        fire(WifiBroadcastReceiver.class);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(app().getPreferences().getWifiState());

        // Pings are counted before the wait, so only new ones count.
        int pings = Collections.frequency(sServer.requestLog(), "/service/ping");
        // 20 s of looper time lets the scheduled ping run.
        play(Duration.ofSeconds(20));
        waitFor(() -> Collections.frequency(sServer.requestLog(), "/service/ping") > pings);
        // A short real pause lets any reaction to the ping's answer land before Wi-Fi is checked.
        Thread.sleep(200);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiPreAlarmTurnsWifiOffWhenTheServerIsUnreachable() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        arm();
        fire(WifiBroadcastReceiver.class);
        assertTrue(wifi.isWifiEnabled());
        sServer.stop();
        try {
            play(Duration.ofSeconds(20));
            // With the server unreachable, the ping fails and Wi-Fi must be switched back off.
            waitFor(() -> !wifi.isWifiEnabled());
        } finally {
            sServer = new CalravelServer(CalravelServer.PORT);
        }
    }

    @Test
    public void pushRegistrationSendsTheIdToTheServer() throws Exception {
        int sent = Collections.frequency(sServer.requestLog(), "/service/user/index.php/me/setgcm");
        app().updateRegistrationID();
        waitFor(() -> Collections.frequency(sServer.requestLog(), "/service/user/index.php/me/setgcm") > sent);
        // The registration id is kept in the app's shared preferences under GCM_REGISTRATION_ID.
        assertNotNull(app().getSharedPreferences("com.calravel.wakemeup", 0).getString("GCM_REGISTRATION_ID", null));
    }

    /** Delivers a GCM push as the device does, and runs the service the app hands it to. */
    private static void push(Intent push) throws Exception {
        // Sends the GCM action with the package as category, as a real push arrives;
        // GcmBroadcastReceiver then records a GcmIntentService start, which is run here.
        app().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()));
        idle();
        Intent service = nextService(GcmIntentService.class);
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    private static Notification notification(CharSequence title) throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        // Polls until a notification with this title is posted; with several matches the last one
        // wins.
        waitFor(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (title.equals(shadowOf(notification).getContentTitle())) {
                    found[0] = notification;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pushedMessageIsNotified() throws Exception {
        // The snooze notification is shown first, so the new-message notification has to be picked
        // out among several.
        new com.calravel.wakemeup.notifications.Notification(app()).showNotifSnoozeON();
        push(new Intent().putExtra("type", "NEW_MESSAGE").putExtra("user_name", "Bob"));
        Notification notification = notification(app().getString(R.string.notif_new_msg_title));
        assertEquals("Bob sent you a message", shadowOf(notification).getContentText().toString());
        assertEquals("CLICK_NOTIF_NEW_MSG", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ctx"));
    }

    @Test
    public void pushedFollowerIsFollowedBackThenWrittenTo() throws Exception {
        JSONObject follower = newAccount("follower");
        subscribe(follower, mMe);
        // "subscribing" is "0": the new follower is not yet followed back.
        push(new Intent().putExtra("type", "NEW_FOLLOWER").putExtra("follower_ID", Integer.toString(follower.getInt("UID")))
                .putExtra("follower_name", follower.getString("name")).putExtra("subscribing", "0"));
        Notification notification = notification(app().getString(R.string.notif_title_newfollower));

        // The first action follows back; the friends list is polled until the server shows
        // Subscribing 1, and then the "new subscribe" notification appears.
        notification.actions[0].actionIntent.send();
        idle();
        waitFor(() -> friends().toString().contains("\"Subscribing\":1"));
        Notification followedBack = notification(app().getString(R.string.notif_title_newsubscribe));

        // Its content intent opens EditorActivity with the follower as the only friend and the
        // selection not complete.
        followedBack.contentIntent.send();
        Intent[] editor = new Intent[1];
        waitFor(() -> (editor[0] = nextActivity(EditorActivity.class)) != null);
        assertEquals(1, app().getFriendList().size());
        assertEquals(follower.getInt("UID"), app().getEquation().getFriends().get(0).getUserID());
        assertFalse(app().getEquation().allSelected());
    }
}
