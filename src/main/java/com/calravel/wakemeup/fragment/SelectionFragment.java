/*
 * Drives the main alarm screen: it shows the stored wake-up time on an analog clock face and as
 * text, and lets the user pick a new time, switch the alarm on or off, share it, or start a
 * wake-up for friends. Each time or on/off change goes through setAlarmState. That method updates
 * the toggle icon and writes the on flag, then saveAlarm redraws the time text, stores the
 * parameters, restarts the alarm service and posts hour, minutes and active state to the REST
 * service. Hour, minute and on flag live in the application object, which the listeners read and
 * write, so the order of writes before a save matters. A Facebook lifecycle helper is created in
 * onCreate and fed each lifecycle callback.
 */
package com.calravel.wakemeup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.UiLifecycleHelper;
import com.gc.materialdesign.widgets.SnackBar;
import com.calravel.wakemeup.FacebookRequest;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.activities.PostAlarmActivity;
import com.calravel.wakemeup.activities.PreferencesActivity;
import com.calravel.wakemeup.activities.SearchSongActivity;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.json.JSONTools;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.services.StartAlarmService;
import com.calravel.wakemeup.structure.Friend;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectionFragment extends DefaultCalravelFragment {
	/**
	 * Tag logged on each tap of the clock area.
	 */
	public static final String LOG_CLICK_ON_CLOCK = "LOG_CLICK_ON_CLOCK";
	private CalravelApplication calravelApp;
	/**
	 * Filled with layoutClock by setFragmentElementReferences in onCreateView; both are null until
	 * then.
	 */
	private ImageView toggleAlarm;
	private RelativeLayout layoutClock;
	/**
	 * Root view kept so saveAlarm can update the time text; saveAlarm therefore works only after
	 * onCreateView has run.
	 */
	private View mView;
	/**
	 * Created in onCreate from a FacebookRequest; each lifecycle override below forwards to it, so
	 * it must exist before onResume, onPause and the rest.
	 */
	private UiLifecycleHelper uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookRequest fbRequest = new FacebookRequest(this);
		uiHelper = fbRequest.getUiLifecycleHelper();
		uiHelper.onCreate(savedInstanceState);

		// Application object shared with the listeners below; it holds the alarm hour, minute and
		// on flag.
		calravelApp = (CalravelApplication) getActivity().getApplication();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook re-authorization request code is forwarded to the Facebook lifecycle helper.
		// Other codes are handled below.
		if (requestCode == FacebookRequest.REAUTH_ACTIVITY_CODE) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}

		// Request code 1 is the one startPostActivity uses; a RESULT_OK from the post screen shows
		// a sent-message snackbar, and any other result is ignored.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				new SnackBar(getActivity(),
						getString(R.string.toast_msg_sent), null, null).show();
			}
			break;

		default:
			break;
		}

		Log.v("Calravel", requestCode + " " + resultCode + " " + data);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();

		// An external SET_ALARM intent overrides the stored time once. Missing extras default to 0,
		// and the alarm is switched on and saved.
		if (getActivity().getIntent() != null
				&& getActivity().getIntent().getAction() != null
				&& getActivity().getIntent().getAction()
						.equals("android.intent.action.SET_ALARM")) {
			// Action for set alarm, lets get the hours
			calravelApp.setAlarmHour(getActivity().getIntent().getIntExtra(
					"android.intent.extra.alarm.HOUR", 0));
			calravelApp.setAlarmMinute(getActivity().getIntent().getIntExtra(
					"android.intent.extra.alarm.MINUTES", 0));
			// Besides switching on, this redraws the time text and posts the new time, so it must
			// follow the two setters.
			this.setAlarmState(true);
			// Later resumes keep the time the user sets after this request.
			getActivity().getIntent().setAction(null);
		}

		// Start and end angles are both read from the stored values here, so the hands are placed
		// at the stored time rather than swept; fillAfter keeps them there.
		Rotate(((CalravelApplication) getActivity().getApplication())
				.getPreferences().getAlarmHour(), calravelApp.getAlarmMinute());
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		uiHelper.onSaveInstanceState(bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.layout_fragment_selection, container,
				false);
		// Must run before setAlarmStateUI and setOnClickListeners, which dereference toggleAlarm
		// and layoutClock.
		setFragmentElementReferences(mView);

		Fonts.set("fonts/Aleo-Light.otf", getActivity(), (TextView) mView
				.findViewById(R.id.textViewSelectionClockHour));
		Fonts.set("fonts/Aleo-Light.otf", getActivity(), (TextView) mView
				.findViewById(R.id.textViewClockLetterH));
		Fonts.set("fonts/Aleo-Light.otf", getActivity(), (TextView) mView
				.findViewById(R.id.textViewSelectionClockMinute));
		Fonts.set("fonts/Aleo-Bold.otf", getActivity(), (Button) mView
				.findViewById(R.id.button_wakeupall));

		((TextView) mView.findViewById(R.id.textViewSelectionClockHour))
				.setText(""
						+ calravelApp.getPreferences().getAlarmHour());
		((TextView) mView.findViewById(R.id.textViewSelectionClockMinute))
				.setText(new DecimalFormat("00").format(calravelApp
						.getAlarmMinute()));

		setAlarmStateUI(calravelApp.getAlarmOn());

		// A stored 0:00 is treated as no alarm chosen yet and shows the set-alarm tooltip on the
		// clock.
		if (calravelApp.getPreferences().getAlarmHour() == 0
				&& calravelApp.getAlarmMinute() == 0) {
			((MainFragmentActivity) getActivity()).setTooltip(mView,
					R.string.tooltip_text_setalarm, R.id.layout_clock);
		}

		configureUpdateButton(mView);

		configureParametersButton(mView);

		setOnClickListeners(mView);
		
		mView.findViewById(R.id.floatingActionButton_post_alarm)
        .setBackgroundColor(getResources().getColor(R.color.calravel_grey_white));

		return mView;
	}

	private void setOnClickListeners(View view) {
		view.findViewById(R.id.floatingActionButton_post_alarm)
				.setOnClickListener(new PostAlarmOnClickListener());

		view.findViewById(R.id.button_wakeupall).setOnClickListener(
				new ButtonWakeUpAllOnClickListener());

		layoutClock.setOnClickListener(getClockOnClickListener());
		toggleAlarm.setOnClickListener(new ToogleAlarmOnClickListener());
	}

	private void configureParametersButton(View view) {
		view.findViewById(R.id.floatingActionButton_parameters)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(),
								PreferencesActivity.class);
						startActivity(i);
					}
				});
	}

	private void configureUpdateButton(View view) {
		// The version request is sent before the click listener is attached; the handler hides the
		// button when the request starts and shows it again only if the server reports a newer
		// build.
		CalravelRestClient.get(
				getString(R.string.calravel_service_getversion),
				null,
				new ApkVersionJsonResponseHandler(view
						.findViewById(R.id.floatingActionButton_update_apk)),
				getActivity(), true);

		view.findViewById(R.id.floatingActionButton_update_apk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the store listing for this app's own package through a market URI.
						String appPackageName = getActivity().getPackageName();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + appPackageName)));
					}
				});
	}

	/**
	 * Maps a 24-hour value onto the 12-hour dial at 30 degrees per hour: 15 becomes 3 and gives
	 * 90; 0 gives 0 and 12 gives 360, the same position.
	 */
	private int getHourAngle(int hour) {
		if (hour > 12) {
			hour = hour - 12;
		}
		return hour * 360 / 12;
	}

	/**
	 * Six degrees per minute, so 45 gives 270.
	 */
	private int getMinuteAngle(int minute) {
		return minute * 360 / 60;
	}

	/**
	 * Animates both hands over one second from the angle of the currently stored time to the angle
	 * of the given time, pivoting on each image's centre; callers that want a visible sweep must
	 * call this before writing the new time to the application.
	 */
	private void Rotate(int hourOfDay, int minute) {
		// MOVE HOURS
		ImageView imageViewClockHour = (ImageView) getActivity().findViewById(
				R.id.imageView_clock_hour);

		int startHourAngle = getHourAngle(((CalravelApplication) getActivity()
				.getApplicationContext()).getPreferences().getAlarmHour());
		int endHourAngle = getHourAngle(hourOfDay);

		RotateAnimation hourAnimation = new RotateAnimation(startHourAngle, endHourAngle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		hourAnimation.setDuration(1000);
		hourAnimation.setFillAfter(true);
		imageViewClockHour.startAnimation(hourAnimation);

		// MOVE MINUTES
		ImageView imageViewClockMinute = (ImageView) getActivity().findViewById(
				R.id.imageView_clock_minute);

		int startMinuteAngle = getMinuteAngle(((CalravelApplication) getActivity()
				.getApplicationContext()).getAlarmMinute());
		int endMinuteAngle = getMinuteAngle(minute);

		RotateAnimation minuteAnimation = new RotateAnimation(startMinuteAngle, endMinuteAngle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		minuteAnimation.setDuration(1000);
		minuteAnimation.setFillAfter(true);
		imageViewClockMinute.startAnimation(minuteAnimation);
	}

	/**
	 * Request code 1 ties the result to the case in onActivityResult.
	 */
	private void startPostActivity() {
		Intent intent = new Intent(getActivity(), PostAlarmActivity.class);
		startActivityForResult(intent, 1);
	}

	private View.OnClickListener getClockOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(this.getClass().getName(), LOG_CLICK_ON_CLOCK);

				((CalravelApplication) getActivity()
						.getApplicationContext())
						.setConsumedTooltip(R.string.tooltip_text_setalarm);

				// 24-hour picker seeded with the stored time; ClockOnTimeSetListener handles the
				// chosen value.
				TimePickerDialog dialog = new TimePickerDialog(getActivity(),
						new ClockOnTimeSetListener(), calravelApp
								.getPreferences().getAlarmHour(), calravelApp
								.getAlarmMinute(), true);

				dialog.show();
			}
		};
	}

	private void setFragmentElementReferences(View view) {
		toggleAlarm = ((ImageView) view.findViewById(R.id.image_toogle_alarm));
		layoutClock = (RelativeLayout) view.findViewById(R.id.layout_clock);
	}

	/**
	 * Picks the on or off drawable; a null state would throw on unboxing.
	 */
	private void setAlarmStateUI(Boolean state) {
		if (state) {
			toggleAlarm.setImageResource(R.drawable.image_alarm_on);
		} else {
			toggleAlarm.setImageResource(R.drawable.image_alarm_off);
		}
	}

	/**
	 * Icon first, then flag, then save, because saveAlarm reads the flag from the application when
	 * building the request.
	 */
	private void setAlarmState(Boolean alarmState) {
		this.setAlarmStateUI(alarmState);
		calravelApp.setAlarmOn(alarmState);
		saveAlarm();
	}

	/**
	 * Reads hour and minute back from the application rather than taking them as arguments, so
	 * callers must store the new time first; returns true in every case.
	 */
	private boolean saveAlarm() {
		boolean returnValue = true;

		int hour = calravelApp.getPreferences().getAlarmHour();
		int minute = calravelApp.getAlarmMinute();

		DecimalFormat formatter = new DecimalFormat("00");

		((TextView) mView.findViewById(R.id.textViewSelectionClockHour))
				.setText("" + hour);
		((TextView) mView.findViewById(R.id.textViewSelectionClockMinute))
				.setText(formatter.format(minute));

		calravelApp.setAlarmParameters(hour, minute, calravelApp.getAlarmOn());

		// Flag set before startAlarm so it is already in place when the service is started.
		StartAlarmService.CanShowToast = true;
		StartAlarmService.startAlarm(getActivity());

		// Save the alarm in the REST
		RequestParams params = new RequestParams();
		params.put("hour", hour);
		params.put("minutes", minute);
		params.put("active", calravelApp.getAlarmOn());
		CalravelRestClient.post(getString(R.string.calravel_service_me_setalarm),
				params, new SaveAlarmJsonHttpResponseHandler(), getActivity());

		return returnValue;
	}

	class ToogleAlarmOnClickListener implements View.OnClickListener {

		/**
		 * Matches the manufacturer name case-insensitively, so "Sony" and "SONY" both count.
		 */
		private boolean isSonySmartPhone() {
			return Build.MANUFACTURER.toLowerCase().contains("sony");
		}

		@Override
		public void onClick(View v) {

			// The warning applies only on Sony devices, only when the preferences allow one at the
			// current time, and only when the alarm is off, that is, when this tap is about to
			// switch it on.
			if (isSonySmartPhone()) {

				if (calravelApp.getPreferences().canDisplaySonyWarning(
						System.currentTimeMillis())) {

					if (!calravelApp.getAlarmOn()) {

						AlertDialog.Builder adb = new AlertDialog.Builder(
								getActivity());
						LayoutInflater li = LayoutInflater.from(getActivity());
						View warningLayout = li.inflate(
								R.layout.dialog_sony_stamina, null);

						final CheckBox dontShowAgain = (CheckBox) warningLayout
								.findViewById(R.id.skip);
						adb.setView(warningLayout);

						adb.setTitle(R.string.dialog_title_warning);
						adb.setMessage(Html
								.fromHtml(getString(R.string.dialog_text_sonystaminaalert)));
						adb.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Stores the checkbox so later taps can skip the dialog.
										calravelApp.getPreferences()
												.warningStaminaChacked(
														dontShowAgain
																.isChecked());
									}
								});

						// The dialog is suppressed once the user ticked the box, but the
						// last-warning time below is recorded either way.
						if (!calravelApp.getPreferences()
								.isWarningStaminaChacked()) {
							adb.show();
						}

						calravelApp.getPreferences().setLastSonyWarning();
					}
				}
			}
			// Runs on every tap whether or not a dialog was shown; the dialog does not block, so
			// the alarm is toggled before the user answers it.
			setAlarmState(!calravelApp.getAlarmOn());
		}
	}

	class ClockOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Picking the same time as stored does nothing: no animation, no save, and the alarm
			// keeps whatever on or off state it had.
			if (calravelApp.getPreferences().getAlarmHour() != hourOfDay
					|| calravelApp.getAlarmMinute() != minute) {
				// Called before the setters so the hands sweep from the old time to the new; e.g.
				// 7:00 to 7:30 turns the minute hand from 0 to 180 degrees.
				Rotate(hourOfDay, minute);
				calravelApp.setAlarmHour(hourOfDay);
				calravelApp.setAlarmMinute(minute);
				// Choosing a new time always switches the alarm on, then the share tooltip points
				// at the post button.
				setAlarmState(true);
				((MainFragmentActivity) getActivity())
						.setTooltip(getView(), R.string.tooltip_text_share,
								R.id.floatingActionButton_post_alarm);
			}
		}
	}

	class PostAlarmOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			((CalravelApplication) getActivity()
					.getApplicationContext())
					.setConsumedTooltip(R.string.tooltip_text_share);

			startPostActivity();
		}
	}

	class ButtonWakeUpAllOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The friend list is copied into the new equation only when it has entries; an empty
			// or null list leaves the equation as it was.
			ArrayList<Friend> friends = ((CalravelApplication) getActivity()
					.getApplicationContext()).getFriendList();

			if (friends != null && friends.size() != 0) {
				((CalravelApplication) getActivity()
						.getApplicationContext()).getNewEquation()
						.setFriends(friends);
			}

			SearchSongActivity.start(getActivity(), true);
		}
	}

	/**
	 * Shows or hides the update button around the version request.
	 */
	class ApkVersionJsonResponseHandler extends JsonHttpResponseHandler {

		/**
		 * Hidden through this reference on start; the success path shows the button through the
		 * activity's view lookup instead.
		 */
		private View mUpdateButton = null;

		public ApkVersionJsonResponseHandler(View updateButton) {
			mUpdateButton = updateButton;
		}

		@Override
		public void onStart() {
			super.onStart();
			mUpdateButton.setVisibility(View.GONE);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Skips everything once the fragment is detached, since getActivity then returns null.
			if (getActivity() != null) {
				int lastVersion = JSONTools.getInt(response, "build");
				int version = ((CalravelApplication) getActivity().getApplication())
						.getAppVersion();
				// Only a strictly newer server build shows the button: app 12 against server 14
				// shows it, 14 against 14 keeps it hidden.
				if (version < lastVersion) {
					getActivity()
							.findViewById(R.id.floatingActionButton_update_apk)
							.setVisibility(View.VISIBLE);
				}
				super.onSuccess(statusCode, headers, response);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * Every override only delegates to the library, so save results and failures have no effect on
	 * the screen.
	 */
	class SaveAlarmJsonHttpResponseHandler extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONArray response) {
			super.onSuccess(statusCode, headers, response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			super.onSuccess(statusCode, headers, responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

	}
}
