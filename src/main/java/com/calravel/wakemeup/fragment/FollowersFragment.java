/*
 * Friends list screen built on SearchFriendFragment, which supplies its own layout, a
 * FollowerAdapter and the feed request. requestForFeed starts a REST call for the friend list and
 * shows any list already cached on the application. When the call succeeds, the list is read again
 * from the application and shown. populateList replaces the shared mFriendList, redraws through
 * updateList and hides the progress bar. The floating button opens the editor screen.
 */
package com.calravel.wakemeup.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.adapter.FollowerAdapter;
import com.calravel.wakemeup.adapter.SearchFriendAdapter;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.customResponseHandlers.PopulateFriendsResponseHandler;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersFragment extends SearchFriendFragment {

    /**
     * Log tag built from the class name.
     */
    private String TAG = FollowersFragment.class.getSimpleName();

    /**
     * A non-empty cached list is shown right away while the request runs. A null or empty cache
     * leaves the progress bar visible until the response arrives.
     */
    protected void requestForFeed() {
        CalravelRestClient.get(getString(R.string.calravel_service_me_calravelFriends), null, new FollowerResponseHandler(getActivity()), getActivity());

        if (CalravelApplication.get(getActivity()).getFriendList() != null && CalravelApplication.get(getActivity()).getFriendList().size() > 0) {
            populateList(CalravelApplication.get(getActivity()).getFriendList());
        }
    }

    /**
     * Hides the progress bar only after the list has been redrawn.
     */
    private void populateList(ArrayList<Friend> pFriends) {
        mFriendList = pFriends;
        updateList();
        // Checked because the response can arrive after the fragment has left its activity or when
        // the layout has no progress bar.
        if (getActivity() != null && getActivity().findViewById(R.id.progressBar_layout) != null)
            getActivity().findViewById(R.id.progressBar_layout).setVisibility(View.GONE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.floatingActionButton_wakeupAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditorActivity.start(getActivity());
            }
        });

        // Retourne la vue au container
        return view;
    }

    @Override
    protected SearchFriendAdapter getAdapter() {
        // The adapter gets this fragment as a callback target, together with the container id
        // linearLayout_searchFriend.
        return new FollowerAdapter(getActivity(), R.id.linearLayout_searchFriend, this);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.layout_activity_followers;
    }

    /**
     * Extends the shared friends handler; on success it redraws this screen from the application's
     * friend list.
     */
    class FollowerResponseHandler extends PopulateFriendsResponseHandler {

        public FollowerResponseHandler(Context pContext) {
            super(pContext);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // The parent handler runs first, and the list is then read back from the application.
            super.onSuccess(statusCode, headers, response);
            // Skips redrawing when no application object is returned for the current activity.
            if (CalravelApplication.get(getActivity()) != null) {

                populateList(CalravelApplication.get(getActivity()).getFriendList());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Failures get only the parent's handling; the progress bar stays as it was.
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    }

}
