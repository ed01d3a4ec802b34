/*
 * Opens the editor on newly arrived followers. onReceive stores the follower ids from the intent,
 * then requests the user's friend list. When the list arrives, the handler adds each friend whose
 * user id is among those ids to a new equation and starts EditorActivity in a new task.
 */
package com.calravel.wakemeup.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.customResponseHandlers.PopulateFriendsResponseHandler;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;

import org.apache.http.Header;
import org.json.JSONArray;

public class FollowerBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = FollowerBroadcastReceiver.class.getSimpleName();
    /**
     * Written in onReceive and read later by the handler's callback; the intent must carry this
     * array, since onSuccess iterates it.
     */
    private int[] newFollower;

    @Override
    public void onReceive(Context context, Intent intent) {
        newFollower = intent.getIntArrayExtra("followers_id");
        CalravelRestClient.get(context.getString(R.string.calravel_service_me_calravelFriends), null, new WakeUpSelectionResponseHandler(context), context);
    }


    class WakeUpSelectionResponseHandler extends PopulateFriendsResponseHandler {
        Context mContext;

        public WakeUpSelectionResponseHandler(Context pContext) {
            super(pContext);
            this.mContext = pContext;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // The superclass fills getList() from the response, so it must run before the matching
            // loop.
            super.onSuccess(statusCode, headers, response);
            // The editor opens on the new followers alone.
            Equation equation = CalravelApplication.get(mContext).getNewEquation();
            for (Friend friend : getList()) {
                // A friend is added once per matching id, so an id repeated in the array adds that
                // friend twice.
                for (int followerId : newFollower) {
                    if (friend.getUserID() == followerId)
                        equation.addFriend(friend);
                }
            }
            equation.selectAll(false);
            Intent i = new Intent();
            i.setClassName(mContext, EditorActivity.class.getName());
            // Starting an activity from a receiver's context, outside any activity, requires a new
            // task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

}
