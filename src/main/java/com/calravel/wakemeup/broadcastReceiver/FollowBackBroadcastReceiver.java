/*
 * Follows back a user when a broadcast asks it to. When the intent carries a nonzero follower_id,
 * it posts to the subscription-add service URL formatted with that id. On success it shows a
 * notification with the follower's id and name. An id of 0, the default for a missing extra, sends
 * nothing.
 */
package com.calravel.wakemeup.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.notifications.Notification;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class FollowBackBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = FollowBackBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("follower_id", 0) != 0) {
            CalravelRestClient.post(
                    String.format(context.getString(R.string.calravel_service_subscriptions_add), intent.getIntExtra("follower_id", 0)),
                    null,
                    new FollowBackJsonHttpResponseHandler(context, intent.getIntExtra("follower_id", 0), intent.getStringExtra("follower_name")),
                    context
            );
        }
    }

    /**
     * Holds the context, id and name until the asynchronous reply arrives; only success is
     * overridden, so a failed request shows nothing.
     */
    class FollowBackJsonHttpResponseHandler extends JsonHttpResponseHandler {
        Context mContext;
        int mfollower_id;
        String mSubscriptionName;

        public FollowBackJsonHttpResponseHandler(Context pContext, int follower_id, String subscriptionName) {
            this.mContext = pContext;
            this.mfollower_id = follower_id;
            this.mSubscriptionName = subscriptionName;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            new Notification(mContext).showNotifFollowBackOK(mfollower_id, mSubscriptionName);
            super.onSuccess(statusCode, headers, response);
        }
    }
}
