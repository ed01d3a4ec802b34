/*
 * Shows the alarm screen over the lock screen and drives playback through the player manager held
 * by the application, with controls to snooze, stop, skip, like and unlike. onCreate wires up the
 * views and fonts, starts a clock thread that ticks once a second and registers a call-state
 * listener. It starts or resumes playback only when the launch intent asks for it and the launch
 * service's flag allows it; onDestroy ends the clock thread and the listener. Callbacks that
 * report playback (buffering, errors, song details, pictures) hand their view changes to
 * runOnUiThread. The static flags isAlarmRinging and isAlarmSnooze hold the ringing and snooze
 * state across the class.
 */
package com.calravel.wakemeup.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.broadcastReceiver.AlarmManagerBroadcastReceiver;
import com.calravel.wakemeup.customOnClickListener.LikeOnClickListener;
import com.calravel.wakemeup.customOnClickListener.UnLikeOnClickListener;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.notifications.Notification;
import com.calravel.wakemeup.player.CalravelPlayerManager;
import com.calravel.wakemeup.services.LaunchAlarmService;
import com.calravel.wakemeup.structure.Song;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmRingActivity extends DefaultCalravelFragmentActivity {

	private static final String TAG = AlarmRingActivity.class.getSimpleName();
	/**
	 * Boolean intent extras: PARAM_START asks onCreate and onNewIntent to begin playback, and
	 * PARAM_SNOOZE makes onCreate resume the paused track instead of starting a new one.
	 */
	public static final String PARAM_START = "PARAM_START";
	public static final String PARAM_SNOOZE = "PARAM_SNOOZE";

	public static final String LOG_START_ALARM = "LOG_START_ALARM";
	public static final String LOG_NEW_INTENT = "LOG_NEW_INTENT";
	public static final String LOG_SNOOZE_ON = "LOG_SNOOZE_ON";

	// Alarm views
	private TextView textViewMinuteClock;
	private TextView textViewArtistName;
	private TextView textViewSongName;
	private TextView textViewLastAuthor;
	private TextView textViewHourClock;
	private TextView textViewClockSeparator;
	private ImageView imageViewDisk;

	/**
	 * Shows and hides the "alarm on" and "snooze on" notifications; snoozeAlarm, stopAlarm and
	 * onResume switch them.
	 */
	private Notification _notif;

	/**
	 * Player manager taken from the application; every playback action (start, resume, pause,
	 * next, stop) in this class goes through it.
	 */
	CalravelPlayerManager _manager;

	/**
	 * Runs CountDownRunner; onDestroy interrupts it, which ends its loop.
	 */
	private Thread mClockThread;
	private CallStateListener mCallStateListener;

	/**
	 * isAlarmSnooze is set true by snoozeAlarm and reset by onResume; isAlarmRinging is set true
	 * in onCreate and false only in stopAlarm.
	 */
	public static boolean isAlarmSnooze = false;
	public static boolean isAlarmRinging = false;

	/**
	 * Start alarm
	 */
	private void start() {
		Log.v(TAG, LOG_START_ALARM);
		_manager.start();
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		Log.v(TAG, "Start Alarm Ring Activity");
		super.onCreate(savedInstance);

		_notif = new Notification(this);

		// Layout
		setContentView(R.layout.layout_activity_alarmring);

		// Fetched before the start/resume branch below and before onResume, both of which
		// dereference it.
		_manager = ((CalravelApplication) getApplicationContext()).getPlayerManager(this, this);

		// Must follow setContentView, or findViewById finds nothing, and must precede setFont,
		// which uses the fields this fills.
		updateViewsReferences();

		// Display above lockscreen
		Window win = getWindow();

		// Lets the window appear over the lock screen, dismiss the keyguard, wake the screen and
		// keep it on while this activity shows.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set current context in application data
		((CalravelApplication) getApplicationContext()).setRingActivity(this);

		// Set fonts for clock from assets
		setFont();

		// Update clock
		mClockThread = new Thread(new CountDownRunner());
		mClockThread.start();

		// Set on every creation, even when the branch below does not start playback.
		isAlarmRinging = true;

		// Trigger when start alarm
		if (getIntent().getBooleanExtra(PARAM_START, false) && LaunchAlarmService.CAN_CREATE_ACTIVITY) {
			// CAN_CREATE_ACTIVITY is cleared here, so a later onCreate skips this block until that
			// flag is set true again.
			_notif.showNotifAlarmON();
			LaunchAlarmService.CAN_CREATE_ACTIVITY = false;
			Log.v(TAG, PARAM_START + getIntent().getBooleanExtra(PARAM_START, false));
			// A snooze relaunch resumes the track that snoozeAlarm paused, instead of starting
			// from the top.
			if (getIntent().getBooleanExtra(PARAM_SNOOZE, false)) {
				_manager.resume();
			} else {
				start();
			}
		}

		// Tapping the author picture swaps it for the snooze/stop/next buttons; see
		// AuthorPictureOnClickListener.
		findViewById(R.id.relativeLayoutAuthorImage).setOnClickListener(new AuthorPictureOnClickListener());

		// Manage calls
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mCallStateListener = new CallStateListener();
		// onDestroy unregisters this listener by passing LISTEN_NONE with the same instance.
		tm.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		//Set onclickListeners
		setOnClickListeners();

		// Destroy intent from this activity
		setIntent(null);

		// Once the screen is up, the launch service is stopped if its intent was recorded.
		if (LaunchAlarmService.launchAlarmServiceIntent != null) {
			this.stopService(LaunchAlarmService.launchAlarmServiceIntent);
		}
	}

	@Override
	protected void onDestroy() {
		// Ends the clock and the call listening that onCreate started.
		mClockThread.interrupt();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Receives call-state changes but leaves every state unhandled.
	 */
	private class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}
	}

	/**
	 * Each listener extends ButtonActionOnClickListener, so the layout returns to its normal state
	 * before the button's action runs.
	 */
	private void setOnClickListeners(){
		findViewById(R.id.floatingActionButton_next).setOnClickListener(new NextOnClickListener());
		findViewById(R.id.floatingActionButton_snooze).setOnClickListener(new SnoozeOnClickListener());
		findViewById(R.id.floatingActionButton_stop).setOnClickListener(new StopOnClickListener());
	}

	/**
	 * The status strip shows only while pStatus is true and pPercent is below 100. The label shows
	 * the buffering text at 0 and the percentage otherwise. Example: (true, 45) shows the strip
	 * with "45%"; (true, 100) hides the strip but still sets "100%".
	 */
	public void isBuffering(final boolean pStatus,final int pPercent)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AlarmRingActivity.this != null)
				{
					// If is buffering
					if (pStatus && pPercent<100) {
						findViewById(R.id.linearLayout_playerStatus).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.linearLayout_playerStatus).setVisibility(View.GONE);
					}
					if ((pPercent==0))
					{
						((TextView)findViewById(R.id.textView_buffering)).setText(R.string.textView_buffering);
					}else{
						((TextView)findViewById(R.id.textView_buffering)).setText(pPercent+"%");
					}

				}
			}
		});
	}

	/**
	 * Buffering show and hide process
	 * @param pStatus
	 */
	public void isBuffering(final boolean pStatus) {

		// Passing 0 means a true status shows the strip with the generic buffering text rather
		// than a percentage.
		isBuffering(pStatus,0);

	}
	/**
	 * Come back to normal state
	 */
	private void normalState() {
		// Reverses AuthorPictureOnClickListener: hides the action buttons and shows the picture,
		// the name and the like button, with unlike hidden.
		findViewById(R.id.linearLayout_actionButtons).setVisibility(View.GONE);
		findViewById(R.id.relativeLayoutAuthorImage).setVisibility(View.VISIBLE);
		findViewById(R.id.textViewAuthorName).setVisibility(View.VISIBLE);
		findViewById(R.id.floatingActionButton_like).setVisibility(View.VISIBLE);
		findViewById(R.id.floatingActionButton_unlike).setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Snooze was off by choice of user
		_notif.hideNotifSnoozeON();
		// Any return to this screen counts as leaving snooze, so the snooze notification and flag
		// are both cleared.
		isAlarmSnooze = false;

		// Set song informations
		Song song = _manager.getActualSong();

		// With no current song, the views keep whatever they showed before.
		if (song != null) {
			setLastAuthorPic(song.getAuthorPicture());
			setSongCover(song.getCover());
			setSongInformations(song);
			setFriendName(song.getAuthorName());
		}

		// Display tooltip stop alarm
		setTooltip(findViewById(R.id.relativeLayoutAuthorImage).getRootView(), R.string.tooltip_text_stopalarm, R.id.relativeLayoutAuthorImage);
	}

	/**
	 * If activity has already open, his in the on pause state
	 * register the intent with the new values in the activity
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, LOG_NEW_INTENT);
		super.onNewIntent(intent);
		new Notification(getApplicationContext());

		// Update alarm
		if (intent.getBooleanExtra(PARAM_START, false)) {
			// Unlike onCreate, this path calls start() whenever PARAM_START is true, with no check
			// of PARAM_SNOOZE or CAN_CREATE_ACTIVITY.
			start();
		}

		// Update notifications
		Bundle extras = intent.getExtras();

		// The "ctx" extra names the notification that opened the screen; only "ALARM_ON" is
		// tracked.
		if (extras.getString("ctx") != null) {
			switch (extras.getString("ctx")) {
			case "ALARM_ON":
				Analytics.Track(this, "Click on notification 'Alarm On'", null);
				break;
			case "CANCEL_SNOOZE":
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Setup all views references
	 */
	private void updateViewsReferences() {
		textViewMinuteClock = (TextView) findViewById(R.id.textViewClockMinutes);
		textViewArtistName = (TextView) findViewById(R.id.textViewArtistName);
		textViewSongName = (TextView) findViewById(R.id.textViewSongName);
		textViewLastAuthor = (TextView) findViewById(R.id.textViewAuthorName);
		textViewHourClock = (TextView) findViewById(R.id.textViewSelectionClockHour);
		textViewClockSeparator = (TextView) findViewById(R.id.textViewClockSeparator);
		imageViewDisk = (ImageView) findViewById(R.id.imageViewDisk);
	}

	/**
	 * Set fonts for clock
	 */
	private void setFont() {
		// All three typefaces are loaded from assets each time onCreate runs.
		Typeface typeAleoBold = Typeface.createFromAsset(getAssets(), "fonts/Aleo-Bold.otf");
		Typeface typeAleoRegular = Typeface.createFromAsset(getAssets(), "fonts/Aleo-Regular.otf");
		Typeface typeAleoLight = Typeface.createFromAsset(getAssets(), "fonts/Aleo-Light.otf");

		textViewMinuteClock.setTypeface(typeAleoLight);
		textViewClockSeparator.setTypeface(typeAleoLight);
		textViewHourClock.setTypeface(typeAleoLight);
		textViewArtistName.setTypeface(typeAleoBold);
		textViewSongName.setTypeface(typeAleoRegular);
		textViewLastAuthor.setTypeface(typeAleoLight);

		//Set error textwiew
		Fonts.set("fonts/Aleo-Light.otf", AlarmRingActivity.this, ((TextView) findViewById(R.id.textView_error_ringtone)));
		Fonts.set("fonts/Aleo-Light.otf", AlarmRingActivity.this, ((TextView) findViewById(R.id.textView_buffering)));

	}

	/**
	 *Error displayer
	 */
	public void displayError(final String error_message)
	{
		// Posted to the UI thread so player code can report errors from any thread; nothing in
		// this class hides the error view again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AlarmRingActivity.this != null)
				{
					TextView textView_error_ringtone=((TextView)findViewById(R.id.textView_error_ringtone));
					textView_error_ringtone.setVisibility(View.VISIBLE);
					textView_error_ringtone.setText(error_message);
				}
			}
		});
	}




	/**
	 * Set song informations
	 */
	public void setSongInformations( final Song pSong) {

		//set like behaviour
		findViewById(R.id.floatingActionButton_like).setOnClickListener(new LikeOnClickListener(this, pSong));
		//set unlike behaviour
		findViewById(R.id.floatingActionButton_unlike).setOnClickListener(new UnLikeOnClickListener(this, pSong));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//update informations
				textViewSongName.setText(pSong.getName());

				// Fall back to the song name when the artist is unknown
				if ((pSong.getArtistName() != null) && !"null".equals(pSong.getArtistName())) {
					// An artist name that is null or the literal text "null" falls back to the
					// song name.
					textViewArtistName.setText(pSong.getArtistName());
				} else {
					textViewArtistName.setText(pSong.getName());
				}
				//display like
				findViewById(R.id.floatingActionButton_like).setVisibility(View.VISIBLE);
				// Each new song resets the buttons to "like shown, unlike hidden".
				findViewById(R.id.floatingActionButton_unlike).setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * Snooze alarm and finish activity
	 */
	public void snoozeAlarm() {
		Log.v(TAG, LOG_SNOOZE_ON);
		// Pausing rather than stopping keeps the track, so a snooze relaunch with PARAM_SNOOZE can
		// resume it.
		_manager.pause();
		AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
		alarm.setSnooze(getApplicationContext());

		_notif.hideNotifAlarmON();
		_notif.showNotifSnoozeON();

		// Log event in mixpanel
		MixpanelAPI mixpanel = (((CalravelApplication) getApplication()))
				.getMixpanel();
		try {
			JSONObject json = new JSONObject().put("action", "Snooze");
			mixpanel.track("Alarm_Ring", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set just before finishing; the next onResume clears it again.
		isAlarmSnooze = true;

		finish();
	}

	/**
	 * Stop alarm and leave activity
	 */
	private void stopAlarm() {
		isAlarmRinging=false;
		//Stop binding tooltip
		((CalravelApplication) getApplicationContext()).setConsumedTooltip(R.string.tooltip_text_stopalarm);

		// The playlist is reset before stopping, so the next alarm does not continue from this
		// one's position.
		_manager.resetPlaylist();
		_manager.stop();

		Log.v("Calravel", "RingtonePlayingService onStartCommand STOP_PLAYER");

		_notif.hideNotifAlarmON();

		// When the saved Wi-Fi state preference is false, Wi-Fi is switched off as the alarm ends.
		if (!((CalravelApplication) getApplication()).getPreferences()
				.getWifiState()) {
			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
		}

		// Log event in mixpanel
		MixpanelAPI mixpanel = (((CalravelApplication) getApplication()))
				.getMixpanel();
		try {
			JSONObject json = new JSONObject().put("action", "Stop");

			if (mixpanel != null) {
				mixpanel.track("Alarm_Ring", json);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// FLAG_ACTIVITY_SINGLE_TOP reuses the main activity if it is already on top, and the
		// "FINISH" ctx extra reaches it there.
		Intent intent = new Intent(AlarmRingActivity.this,
				MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("ctx", "FINISH");
		startActivity(intent);
		finish();
	}

	/**
	 * Update date on screen
	 */
	public void doWork() {
		// Shows the hour unpadded and the minutes as two digits via the "00" pattern, so 7:05
		// local time shows "7" and "05". Called once a second from CountDownRunner.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Date dt = new Date();
					int hours = dt.getHours();
					int minutes = dt.getMinutes();

					String pattern = "00";
					DecimalFormat myFormatter = new DecimalFormat(pattern);

					textViewMinuteClock.setText(myFormatter.format(minutes));
					textViewHourClock.setText("" + hours);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * If user want to play next song
	 */
	private void playNext() {
		// The buffering strip is shown right away and stays until the player reports otherwise
		// through isBuffering.
		_manager.playNext();
		isBuffering(true);

		// Log event in mixpanel
		MixpanelAPI mixpanel = ((CalravelApplication) getApplication())
				.getMixpanel();
		try {
			JSONObject json = new JSONObject().put("action", "Next");
			mixpanel.track("Alarm_Ring", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refresh clock
	 */
	class CountDownRunner implements Runnable {
		@Override
		public void run() {
			// An interrupt during sleep throws and clears the thread's interrupted flag, so the
			// catch sets it again to let the while condition end the loop; other exceptions are
			// swallowed and the loop goes on.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					doWork();
					Thread.sleep(1000); // Pause of 1 Second
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Display the last author picture
	 */
	public void setLastAuthorPic( final String friendPicURI) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Loads the picture into the author image view through URIBitmapWorkerTask;
				// setSongCover uses the same loader with false as the last argument.
				URIBitmapWorkerTask.loadBitmap(AlarmRingActivity.this, friendPicURI, ((ImageView) findViewById(R.id.imageViewAuthorImage)), true);
			}
		});
	}

	/**
	 * Set song cover by URL (smartphone or internet)
	 *
	 * @param songCoverURI
	 */
	public void setSongCover( final String songCoverURI) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				URIBitmapWorkerTask.loadBitmap(AlarmRingActivity.this, songCoverURI, imageViewDisk, false);
			}
		});
	}

	/**
	 * Display friend name
	 *
	 * @param friendName
	 */
	public void setFriendName( final String friendName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textViewLastAuthor.setText(friendName);
			}
		});

	}

	@Override
	public void finish() {
		Log.v(TAG, "Finish Alarmring activity");
		super.finish();
	}

	class AuthorPictureOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			findViewById(R.id.linearLayout_actionButtons).setVisibility(View.VISIBLE);
			findViewById(R.id.relativeLayoutAuthorImage).setVisibility(View.GONE);
			findViewById(R.id.textViewAuthorName).setVisibility(View.GONE);
			findViewById(R.id.floatingActionButton_like).setVisibility(View.GONE);
			findViewById(R.id.floatingActionButton_unlike).setVisibility(View.GONE);

			// :) Make a vibrate
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Gives a 50 ms vibration as feedback for the tap.
			v.vibrate(50);

			// Come back to normal state after 5 seconds
			Runnable task = new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							normalState();
						}
					});
				}
			};

			// Each tap makes its own executor and schedules its own reset, so quick repeated taps
			// each restore the normal state about five seconds after they happen. normalState is
			// posted back to the UI thread because it changes views.
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			executor.schedule(task, 5, TimeUnit.SECONDS);
			// The scheduled reset still runs, then the executor's thread ends.
			executor.shutdown();
		}

	}

	/**
	 * Restores the normal layout; its subclasses call this first and then run their own action.
	 */
	class ButtonActionOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			normalState();
		}
	}

	class SnoozeOnClickListener extends ButtonActionOnClickListener{
		@Override
		public void onClick(View view) {
			super.onClick(view);
			//click on snooze button
			snoozeAlarm();
		}

	}

	class StopOnClickListener extends ButtonActionOnClickListener{
		@Override
		public void onClick(View view) {
			super.onClick(view);
			//click on stop button
			stopAlarm();
		}

	}

	class NextOnClickListener extends ButtonActionOnClickListener{
		@Override
		public void onClick(View view) {
			super.onClick(view);
			//click on next button
			playNext();
		}

	}

}
