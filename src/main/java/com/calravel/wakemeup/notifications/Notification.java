/*
 * Posts the app's status-bar notices through NotificationManager. The alarm and snooze notices are
 * sticky and go away only through the hide methods. The follower, follow-back, like and message
 * notices auto-cancel when tapped. Ids 0 and 1 belong to alarm and snooze. Id 2 is shared by the
 * follower, follow-back and message notices, so each replaces the last. Likes take increasing ids
 * from 4, so they stack. Followers accumulate in an instance map, so the follower text turns into
 * a count once it holds several.
 */
package com.calravel.wakemeup.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.RequestCalravel;
import com.calravel.wakemeup.activities.AlarmRingActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.broadcastReceiver.FollowBackBroadcastReceiver;
import com.calravel.wakemeup.broadcastReceiver.FollowerBroadcastReceiver;

import java.util.HashMap;

public class Notification {
	/**
	 * The ids also serve as PendingIntent request codes for the snooze and new-message intents.
	 */
	private final int NOTIF_ALARM_ON = 0;
	private final int NOTIF_SNOOZE_ON = 1;
	public static final String LOG_MESSAGE_NOTIFICATION_DISPLAY = "LOG_MESSAGE_NOTIFICATION_DISPLAY";

	private Context ctx;
	private NotificationManager notificationManager;

	public Notification(Context _ctx) {
		ctx = _ctx;
		notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	public void showNotifAlarmON() {
		Intent intent = new Intent(ctx, AlarmRingActivity.class);
		// With CLEAR_TOP plus SINGLE_TOP, an existing AlarmRingActivity receives the intent
		// through onNewIntent instead of a new instance being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("ctx", "ALARM_ON");
		// With request code 0 and no flags, a matching PendingIntent that already exists is reused
		// with its original extras.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(ctx.getString(R.string.notif_alarm_on_content)).setSmallIcon(R.drawable.icon_calravel_80_80).setContentIntent(pIntent)
				.setAutoCancel(false);
		android.app.Notification n = mBuilder.build();
		// FLAG_NO_CLEAR keeps the notice through "clear all", so hideNotifAlarmON is what removes
		// it.
		n.flags |= android.app.Notification.FLAG_NO_CLEAR;
		notificationManager.notify(NOTIF_ALARM_ON, n);
	}

	public void hideNotifAlarmON() {
		notificationManager.cancel(NOTIF_ALARM_ON);
	}

	public void showNotifSnoozeON() {
		Intent intent = new Intent(ctx, MainFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("ctx", "CANCEL_SNOOZE");
		// Its own request code keeps CANCEL_SNOOZE out of the other notifications' PendingIntents.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, NOTIF_SNOOZE_ON, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
		mBuilder.setContentTitle(ctx.getString(R.string.app_name));
		mBuilder.setContentText(ctx.getString(R.string.notif_snooze_on_content));
		mBuilder.setSmallIcon(R.drawable.icon_calravel_80_80);
		mBuilder.setContentIntent(pIntent);
		mBuilder.setAutoCancel(false);

		android.app.Notification n = mBuilder.build();

		// The snooze notice is sticky like the alarm one, so only hideNotifSnoozeON removes it.
		n.flags |= android.app.Notification.FLAG_NO_CLEAR;

		notificationManager.notify(NOTIF_SNOOZE_ON, n);
	}

	public void hideNotifSnoozeON() {
		notificationManager.cancel(NOTIF_SNOOZE_ON);
	}

	private final int NOTIF_NEW_MESSAGE = 2;
	/**
	 * This is a mutable counter, and the pre-increment in showNotifNewLike makes the first like
	 * use id 4.
	 */
	private int NOTIF_LIKE = 3;
	/**
	 * The map is created on the first follower and only grows, since nothing here removes entries.
	 */
	private HashMap<Integer, String> mMapFollowers;

	private PendingIntent getIntentFollowBack(int follower_id, String pFollowerName) {
		Intent intentFollowBack = new Intent(ctx, FollowBackBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("follower_id", follower_id);
		bundle.putString("follower_name", pFollowerName);
		intentFollowBack.putExtras(bundle);
		// FLAG_CANCEL_CURRENT with request code 0 cancels the previous follow-back PendingIntent,
		// because extras are not compared, so only the latest follower's action stays valid.
		PendingIntent returnValue = PendingIntent.getBroadcast(ctx, 0, intentFollowBack, PendingIntent.FLAG_CANCEL_CURRENT);
		return returnValue;
	}

	private PendingIntent getIntentWakeUpFollower(HashMap<Integer, String> pFollowerID) {
		Intent intentWakeUp = new Intent(ctx, FollowerBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		int i = 0;
		// Keys are copied in HashMap iteration order, which is unspecified.
		int[] params = new int[pFollowerID.size()];
		for (int followerId : pFollowerID.keySet()) {
			params[i] = followerId;
			i++;
		}
		bundle.putIntArray("followers_id", params);
		intentWakeUp.putExtras(bundle);
		PendingIntent returnValue = PendingIntent.getBroadcast(ctx, 0, intentWakeUp, PendingIntent.FLAG_CANCEL_CURRENT);
		return returnValue;
	}

	public void showNotifNewFollower(int follower_id, String follower_name, Boolean subscribing) {
		if (mMapFollowers == null)
			mMapFollowers = new HashMap<Integer, String>();

		// A repeated follower id overwrites the name without raising the count.
		mMapFollowers.put(follower_id, follower_name);

		PendingIntent pendingIntentWakeUp = getIntentWakeUpFollower(mMapFollowers);
		PendingIntent pendingIntentFollowBack = getIntentFollowBack(follower_id, follower_name);
		// construction de la notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_calravel_80_80)
				.setContentTitle(ctx.getString(R.string.notif_title_newfollower)).setAutoCancel(true);
		// For example, after followers 7 and 9 arrive the map holds 2 entries, so the plural text
		// is formatted with 2.
		if (mMapFollowers.size() == 1) {
			mBuilder.setContentText(String.format(ctx.getString(R.string.notif_text_newfollower), follower_name));
		} else {
			mBuilder.setContentText(String.format(ctx.getString(R.string.notif_text_newfollowers), mMapFollowers.size()));
		}

		// The Follow action appears only for a lone follower not already followed back, and a null
		// subscribing throws on unboxing.
		if ((!subscribing) && (mMapFollowers.size() == 1))
			mBuilder.addAction(R.drawable.icon_follow_notif, "Follow", pendingIntentFollowBack);

		mBuilder.setContentIntent(pendingIntentWakeUp);

		android.app.Notification n = mBuilder.build();
		n.defaults |= android.app.Notification.DEFAULT_VIBRATE;
		n.defaults |= android.app.Notification.DEFAULT_SOUND;

		// Id 2 replaces any follow-back or message notice already shown.
		notificationManager.notify(NOTIF_NEW_MESSAGE, n);
	}

	public void showNotifNewLike(final String follower_name, final String pSongName, final String pPictureURL) {
		// Building and posting happen on a new thread, so this method returns before the notice
		// appears.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				String message = String.format(ctx.getString(R.string.notif_text_newlike), follower_name, pSongName);
				Bitmap bitmap = RequestCalravel.getBitmapFromURL(pPictureURL);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_calravel_80_80)
						.setContentTitle(ctx.getString(R.string.notif_title_newlike))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setAutoCancel(true);
				// When no bitmap comes back, the notice simply has no large icon.
				if (bitmap != null) {
					mBuilder.setLargeIcon(bitmap);
				}
				android.app.Notification n = mBuilder.build();
				n.defaults |= android.app.Notification.DEFAULT_VIBRATE;
				n.defaults |= android.app.Notification.DEFAULT_SOUND;

				// The pre-increment gives each like its own id (4, 5, 6 and so on), so likes do
				// not replace each other.
				notificationManager.notify(++NOTIF_LIKE, n);

			}
		});
		thread.start();

	}

	public void showNotifFollowBackOK(int pFollower_id, String pFollower_name) {
		// This one-entry map is separate from mMapFollowers, so the tap's broadcast carries only
		// this follower's id and the accumulated list is left as it is.
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(pFollower_id, pFollower_name);
		PendingIntent pendingIntentWakeUp = getIntentWakeUpFollower(map);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_calravel_80_80)
				.setContentTitle(ctx.getString(R.string.notif_title_newsubscribe))
				.setContentText(String.format(ctx.getString(R.string.notif_text_followback),pFollower_name)).setAutoCancel(true);
		
		mBuilder.setContentIntent(pendingIntentWakeUp);

		android.app.Notification n = mBuilder.build();
		notificationManager.notify(NOTIF_NEW_MESSAGE, n);
	}

	public void showNotifNewMessage(String msg) {

		Intent i = new Intent(ctx, MainFragmentActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ctx", "CLICK_NOTIF_NEW_MSG");
		// Request code 2 keeps this PendingIntent apart from the one in showNotifWaitintMessage.
		// Both target MainFragmentActivity, and extras alone would not distinguish them.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIF_NEW_MESSAGE, i, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_calravel_80_80)
				.setContentTitle(ctx.getString(R.string.notif_new_msg_title)).setContentText(msg).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);

		android.app.Notification n = mBuilder.build();

		notificationManager.notify(NOTIF_NEW_MESSAGE, n);
	}

	public void showNotifWaitintMessage(int pNumber) {
		Intent i = new Intent(ctx, MainFragmentActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, i, 0);
		// For example, pNumber 3 formats "3" and "s" into nbMess, while 1 or less leaves the
		// suffix empty.
		String pluriel = "";
		if (pNumber > 1) {
			pluriel = "s";
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_calravel_80_80)
				.setContentTitle(ctx.getString(R.string.notif_new_msg_title))
				.setContentText(String.format(ctx.getResources().getString(R.string.nbMess), Integer.toString(pNumber), pluriel)).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);

		android.app.Notification n = mBuilder.build();
		n.defaults |= android.app.Notification.DEFAULT_VIBRATE;
		n.defaults |= android.app.Notification.DEFAULT_SOUND;
		// Shares id 2, so it replaces a displayed new-message or follower notice.
		notificationManager.notify(NOTIF_NEW_MESSAGE, n);
	}

}
