/*
 * Lists friends to choose from: it requests friends from the service and, when the application
 * already holds a friend list, fills the list at once. Each refresh reads the subscribers list
 * from CalravelApplication and replaces the adapter's contents on the UI thread. The floating
 * button selects everyone in the equation and opens the editor.
 */
package com.calravel.wakemeup.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.adapter.FollowerAdapter;
import com.calravel.wakemeup.adapter.SearchFriendAdapter;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.customResponseHandlers.PopulateFriendsResponseHandler;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class SelectionFriendsActivity extends DefaultCalravelFragmentActivity {
    /**
     * Declared as SearchFriendAdapter but holds a FollowerAdapter.
     */
    protected SearchFriendAdapter mSearchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_followers);

        mSearchAdapter = new FollowerAdapter(this, R.id.linearLayout_searchFriend);
        ((ListView) findViewById(R.id.listView_searchList)).setAdapter(mSearchAdapter);

        // The request starts before the cached-data check, so a later response refreshes the list
        // again.
        CalravelRestClient.get(
                getString(R.string.calravel_service_me_calravelFriends),
                null,
                new FollowerResponseHandler(this),
                this
        );

        // if we have an in memory friend list, update the ListView right away
        if (CalravelApplication.get(this).getFriendList() != null
                && !CalravelApplication.get(this).getFriendList().isEmpty()) {
            // The check reads getFriendList, while updateList shows getSubscribersList.
            updateList();
        }

        findViewById(R.id.floatingActionButton_wakeupAll).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selects every friend, then opens the editor without closing this screen.
                        CalravelApplication.get(SelectionFriendsActivity.this).getEquation().selectAll();
                        EditorActivity.start(SelectionFriendsActivity.this);
                    }
                }
        );
    }

    /**
     * May be called from a network callback, so the work is posted to the UI thread, where it
     * hides the progress layout and replaces the rows.
     */
    public void updateList() {
        if (this != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    List<Friend> friends = CalravelApplication.get(SelectionFriendsActivity.this).getSubscribersList();
                    findViewById(R.id.progressBar_layout).setVisibility(View.INVISIBLE);
                    mSearchAdapter.clear();
                    mSearchAdapter.addAll(friends);
                    mSearchAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    class FollowerResponseHandler extends PopulateFriendsResponseHandler {
        public FollowerResponseHandler(Context context) {
            super(context);
        }

        /**
         * The base handler runs before updateList. Keep that order if the base handler fills the
         * lists that updateList reads from CalravelApplication.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            super.onSuccess(statusCode, headers, response);
            updateList();
            // This runs right away, while updateList's runnable may run later and set the progress
            // layout to INVISIBLE.
            if (SelectionFriendsActivity.this != null && findViewById(R.id.progressBar_layout) != null) {
                findViewById(R.id.progressBar_layout).setVisibility(View.GONE);
            }
        }
    }
}
