/*
 * Plays an alarm by streaming the tracks of a playlist through one MediaPlayer, and falls back to
 * the default alarm sound on a second MediaPlayer when there is no network, no playlist, no track
 * left or a playback error. start() chooses between streaming and the ringtone. play() and
 * playNext() set a stream URL and prepare it asynchronously. The inner listeners carry the flow
 * on: onPrepared starts sound, stops the ringtone and reports the track as read, and onCompletion
 * and onError move to the next track. The playlist, the current track index and the activity
 * reference are state shared by the public methods and these callbacks.
 */
package com.calravel.wakemeup.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.AlarmRingActivity;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.exceptions.EndPlaylistException;
import com.calravel.wakemeup.exceptions.NullPlaylistException;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Playlist;
import com.calravel.wakemeup.structure.Song;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.hockeyapp.android.ExceptionHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalravelPlayerManager {

	public static final String LOG_MANAGER_PLAY = "LOG_MANAGER_PLAY";
	public static final String LOG_IS_PREPARED = "LOG_IS_PREPARED";
	public static final String LOG_PLAY = "LOG_PLAY";
	public static final String LOG_RINGTONE_NO_CONNECTION = "LOG_RINGTONE_NO_CONNECTION";
	public static final String LOG_RINGTONE_PLAY = "LOG_RINGTONE_PLAY";
	public static final String LOG_PLAYER_COMPLETE = "LOG_PLAYER_COMPLETE";
	public static final String LOG_PLAY_NEXT = "LOG_PLAY_NEXT";
	public static final String LOG_RESUME = "LOG_RESUME";
	
	private static final String TAG = CalravelPlayerManager.class.getSimpleName();
	private MediaPlayer _mediaPlayer;
	/**
	 * Fallback player, created on the first startRingtone call and reused afterwards; null until
	 * then.
	 */
	private MediaPlayer _ringtone;
	/**
	 * May be null; every use checks it before calling the activity.
	 */
	private AlarmRingActivity mAlarmRingActivity;
	private Playlist _playlist = null;
	/**
	 * When true, start() goes straight to the ringtone without checking the network.
	 */
	private boolean _isForceNoConnection = false;
	/**
	 * Index into _playlist of the track being played; only playNext moves it forward, and neither
	 * stop() nor setPlaylist() sets it back to 0.
	 */
	private int _actualTrack = 0;
	private Context _context;
	
	
	public Context getContext() {
		return _context;
	}
	
	/**
	 * The streaming player and its listeners are built before the activity is stored, so callbacks
	 * can run with a null activity only if they fire before this returns.
	 */
	public CalravelPlayerManager(Context p_context, AlarmRingActivity pAlarmRingActivity){
		_context = p_context;
		Log.v(TAG,"Constructor");
		configurePlayer();
		setAlarmRingActivity(pAlarmRingActivity);
		
	}
	
	public boolean isPlaying() {
		return (_mediaPlayer != null && _mediaPlayer.isPlaying()) || (_ringtone != null && _ringtone.isPlaying());		
	}
	
	//TODO: Change this type by enum with string values
	private void startRingtone(final String pRingCause) {
		if(_ringtone == null) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			_ringtone = MediaPlayer.create(_context, defaultUri);
			_ringtone.setVolume(1.0f, 1.0f);
			
			JSONObject property = Analytics.CreateProperty("Ringtone cause", pRingCause);
			Analytics.Track(this.getContext(),_context.getResources().getString(R.string.MIXPANEL_TACK_Ringtone_Play), property);
	        		if(mAlarmRingActivity != null){
	          //TODO: if this string are constantly useful, find best way to manage cause ringtone 
	          if("No player created" == pRingCause)
	            mAlarmRingActivity.displayError(getContext().getString(R.string.Err_NoPlayer));
	          else if("No playlist loads" == pRingCause)
	            mAlarmRingActivity.displayError(getContext().getString(R.string.Err_NoPlaylist));
	          else
	            mAlarmRingActivity.displayError(pRingCause);
	        		}
		}
		
		// Overrides the preference volume set in start() with 70% of the music stream's maximum.
		setRingToneVolume();
		
		// A ringtone stopped by pause(), stop() or a prepared stream has to be prepared again
		// before it can start; a prepared or playing one refuses prepare().
		try {
			_ringtone.prepare();
		} catch (IllegalStateException e) {
		} catch (IOException e) {
			// An IOException is recorded, but start() is still attempted on the ringtone.
			managePlayError(e);
		}
		_ringtone.start();
	}

	/**
	 * Builds a fresh player each time; playNext releases the old one first, so the listeners must
	 * be attached again to every new instance.
	 */
	private void configurePlayer() {
		_mediaPlayer = new MediaPlayer();
		
		_mediaPlayer.setOnPreparedListener(new MediaPlayerOnPreparedListener());
		_mediaPlayer.setOnCompletionListener(new MediaPlayerOnCompletionListener());
		_mediaPlayer.setOnErrorListener(new MediaPlayerOnErrorListener());
		_mediaPlayer.setOnBufferingUpdateListener(new MediaPlayerOnBufferingListener()); //To update progressBar

	}


	public void setAlarmRingActivity(AlarmRingActivity pAlarmRingActivity){
		mAlarmRingActivity = pAlarmRingActivity;
	}

	public void setPlaylist(Playlist p_playlist){
		_playlist = p_playlist;
	}
	
	/**
	 * The application's resetManager does the actual reset; nothing in this object is cleared
	 * here.
	 */
	public void resetPlaylist() {
		((CalravelApplication)_context.getApplicationContext()).resetManager();
	}

	/**
	 * A network that is still connecting counts as online.
	 */
	private boolean isOnline() {
		Boolean result = false;
		ConnectivityManager cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			result = true;
		}
		return result;
	}

	/**
	 * The volume from preferences is applied before either path, so the streamed track plays at
	 * the user's level.
	 */
	public void start() {
		Log.v(TAG, "CalravelPlayerManager is starting");
		setStreamVolume();
		if (_isForceNoConnection == false && isOnline()) {
			play();	
		} else {
			Log.v(TAG, CalravelPlayerManager.LOG_RINGTONE_NO_CONNECTION);
			startRingtone("No Internet");
		}
	}

	private void setStreamVolume() {		
		AudioManager audio = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		// The stored sound level is used directly as a STREAM_MUSIC volume index.
		int volumeMax = ((CalravelApplication)getContext().getApplicationContext()).getPreferences().getSoundLevel();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, AudioManager.FLAG_PLAY_SOUND);

	}


	/**
	 * If the player cannot start from its current state, the IllegalStateException leads to a full
	 * start(), which checks the network again and prepares the current track anew.
	 */
	public void resume() {
		Log.v(TAG, CalravelPlayerManager.LOG_RESUME);
		try {
			_mediaPlayer.start();
		} catch (IllegalStateException e) {
			start();
		}
	}

	/**
	 * Each call records an alarm-start event with today's date as yyyy-MM-dd and increments the
	 * user's ring counter, before any playback is attempted.
	 */
	@SuppressLint("SimpleDateFormat")
  private void play() {
		Log.v(TAG, CalravelPlayerManager.LOG_MANAGER_PLAY);
		Log.v(TAG, "CalravelPlayerManager play");

		JSONObject properties = Analytics.CreateProperty(_context.getResources().getString(R.string.MIXPANEL_PROPERTY_Alarm_Started),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		Analytics.Track(getContext(), _context.getResources().getString(R.string.MIXPANEL_TACK_Ringtone_Play), properties);

		Analytics.incrementUser(getContext(), "Number Alarm ring");

		try{
			// A missing playlist and a missing track each fall back to the ringtone with their own
			// cause. The other exceptions below are recorded and logged, then fall back too.
			if(_playlist != null){
				if(_playlist.get(_actualTrack) != null){
					String streamURL = _playlist.get(_actualTrack).getStreamURL();
					// reset() returns the player to the idle state, the only one in which
					// setDataSource is accepted.
					_mediaPlayer.reset();
					_mediaPlayer.setDataSource(streamURL);
					_mediaPlayer.prepareAsync();
					// On success, control continues in MediaPlayerOnPreparedListener once the
					// stream is ready.
					return;
				}else{
					throw new EndPlaylistException();
				}			
			}else{
				throw new NullPlaylistException();
			}
			

		}catch (SecurityException e) {
			managePlayError(e);
		} catch (IllegalStateException e) {
			managePlayError(e);
		} catch (IllegalArgumentException e) {
			managePlayError(e);
		} catch (NullPointerException e) {
			managePlayError(e);
		} catch (IOException e) {
			managePlayError(e);
		} catch (NullPlaylistException e) {
			startRingtone("No playlist loads"); //TODO: find best way to trace same "causes"
			return;
		} catch (EndPlaylistException e){
			startRingtone("End of playlist");
			return;
		}

		// Reached only after one of the recorded exceptions above.
		startRingtone("No player created");

	}

	/**
	 * Saves the exception through HockeyApp's ExceptionHandler and logs its message. A null
	 * message makes Log.e throw NullPointerException, which is ignored here.
	 */
	private void managePlayError(Exception ex) {
		ExceptionHandler.saveException(ex, null);
		try{
			Log.e(TAG,ex.getMessage());
		}catch(NullPointerException e){	
		}
	}

	/**
	 * Stopping the ringtone means the next startRingtone call has to prepare it again.
	 */
	public void pause() {
		_mediaPlayer.pause();
		
		if(_ringtone != null) {
			_ringtone.stop();
		}
	}


	/**
	 * Clearing the playlist makes later getActualSong calls return null and keeps onError from
	 * advancing.
	 */
	public void stop() {
		_playlist = null;		
		try {
			_mediaPlayer.stop();
		} catch (IllegalStateException e) {
		}
		
		if(_ringtone != null) {
			_ringtone.stop();
		}
		
		
	}

	/**
	 * Releases the current player and builds a new one, then moves the index forward. With 3
	 * tracks and the index at 2, it becomes 3, which is not below 3, so the ringtone plays.
	 * Errors, including a NullPointerException from a null playlist, fall back to the ringtone
	 * only while AlarmRingActivity.isAlarmRinging is set.
	 */
	public void playNext() {
		Log.v(TAG, CalravelPlayerManager.LOG_PLAY_NEXT);
		try	{
			_mediaPlayer.stop();
			_mediaPlayer.reset();
			_mediaPlayer.release();
			configurePlayer();
			_actualTrack++;
			if(_actualTrack < _playlist.size()) {				
				Song nextSong = _playlist.get(_actualTrack);
				Log.v(TAG,"prepare next with stream : " + nextSong.getStreamURL());				
				_mediaPlayer.setDataSource(nextSong.getStreamURL());
				_mediaPlayer.prepareAsync();				
			} else {

				startRingtone("End of playlist"); // We don't have any more songs to play. 
				
			}
		} catch (IllegalArgumentException e) {
			//TODO : we need to trace streamUrl of message that throw exception + username + IdUser
			e.printStackTrace();
			Log.v(TAG,CalravelPlayerManager.LOG_RINGTONE_PLAY);
			if(AlarmRingActivity.isAlarmRinging) {
				startRingtone("Error in next");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			Log.v(TAG,CalravelPlayerManager.LOG_RINGTONE_PLAY);
			if(AlarmRingActivity.isAlarmRinging) {
				startRingtone("Error in next");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.v(TAG,CalravelPlayerManager.LOG_RINGTONE_PLAY);
			if(AlarmRingActivity.isAlarmRinging) {
				startRingtone("Error in next");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG,CalravelPlayerManager.LOG_RINGTONE_PLAY);
			if(AlarmRingActivity.isAlarmRinging) {
				startRingtone("Error in next");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.v(TAG,CalravelPlayerManager.LOG_RINGTONE_PLAY);
			if(AlarmRingActivity.isAlarmRinging) {
				startRingtone("Error in next");
			}
		}

	}



	/**
	 * Forwards the buffering percentage to the activity so it can update its progress display.
	 */
	class MediaPlayerOnBufferingListener implements MediaPlayer.OnBufferingUpdateListener{

		@Override
		public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				if(CalravelPlayerManager.this != null && CalravelPlayerManager.this.mAlarmRingActivity != null)
						CalravelPlayerManager.this.mAlarmRingActivity.isBuffering(true,percent);
		}

	}

	/**
	 * Advances to the next track first, then counts one message as read and puts the activity back
	 * into its buffering state while the next stream prepares.
	 */
	class MediaPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.v(TAG,CalravelPlayerManager.LOG_PLAYER_COMPLETE);
			playNext();
			
			MixpanelAPI mixpanel = ((CalravelApplication)CalravelPlayerManager.this.getContext().getApplicationContext()).getMixpanel();
			mixpanel.getPeople().increment("nb_msg_read", 1);
			
			if(CalravelPlayerManager.this.mAlarmRingActivity != null)
					CalravelPlayerManager.this.mAlarmRingActivity.isBuffering(true);
		}

	}
	 
	/**
	 * Starts the prepared player and silences a ringtone that may have begun as a fallback in the
	 * meantime.
	 */
	class MediaPlayerOnPreparedListener implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.v(TAG,CalravelPlayerManager.LOG_IS_PREPARED);
			mp.start();
			Log.v(TAG,CalravelPlayerManager.LOG_PLAY);


			// Counts a radio play only when the current song's source is Song.SOURCE_RADIO.
			if(_playlist != null && _playlist.get(_actualTrack) != null
			   && _playlist.get(_actualTrack).getSource() == Song.SOURCE_RADIO) {

				MixpanelAPI mixpanel = ((CalravelApplication)getContext().getApplicationContext()).getMixpanel();
				mixpanel.getPeople().increment("nb_radio_played", 1);
			}

			if(_ringtone != null) {
				_ringtone.stop();
			}

			//True because we know song is starting
			isRead(_actualTrack,true);
			
			if(CalravelPlayerManager.this.mAlarmRingActivity != null)
					CalravelPlayerManager.this.mAlarmRingActivity.isBuffering(false);

		}

	}

	/**
	 * Marks the current track as failed and skips to the next one; a cleared playlist or an index
	 * past its end stops the skipping here.
	 */
	class MediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(_playlist != null && _actualTrack < _playlist.size()){				
				Song song = _playlist.get(_actualTrack);
				if(song != null)
						isRead(_actualTrack,false);
				playNext();
			}
			return false;
		}
	}
	
	/**
	 * The target is a share of the stream's own maximum: with a maximum of 15, 15 * 0.7 = 10.5
	 * rounds to 11.
	 */
	private void setRingToneVolume() {
		AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int volumeMax = (int) Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, AudioManager.FLAG_PLAY_SOUND);
	}

	/*Call Webservice for a vocal message here*/
	public void isRead(int p_songIndex, Boolean p_isRead) {
		Song song = _playlist.get(p_songIndex);
		if(p_isRead) {
			((CalravelApplication)_context.getApplicationContext()).setActualSong(song);
			((CalravelApplication)_context.getApplicationContext()).setActualFriend(song.getAuthorName(),song.getAuthorPicture());
		}
		if(song.getMessageID() != 0){
			String url = String.format(this.getContext().getString(R.string.calravel_service_message_read), song.getMessageID());
			RequestParams params = new RequestParams();
			if(p_isRead)
				params.add("success", "1");
			else
				params.add("success", "0");
			CalravelRestClient.post(url, params,new MessageReadResponseHandler(), this.getContext());
		}

	}

	/**
	 * Each failure is passed to the base handler without extra handling, and success responses are
	 * not handled here.
	 */
	class MessageReadResponseHandler extends JsonHttpResponseHandler {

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
	
	/**
	 * Returns null when there is no playlist; otherwise it returns whatever the playlist holds at
	 * the current index.
	 */
	public Song getActualSong(){
		Song song = null;
		if(_playlist != null)
			song = _playlist.get(_actualTrack);
		
		return song;
	}

	/**
	 * Null until the first fallback to the ringtone.
	 */
	public MediaPlayer getRingtone() {
	  return _ringtone;
  }

}
