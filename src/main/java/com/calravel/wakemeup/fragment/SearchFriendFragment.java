/*
 * Abstract base for friend lists, where a subclass supplies the layout, the adapter and the
 * request that fetches friends. onCreateView binds the adapter, adds either a Facebook sign-up
 * prompt or an invite row depending on the session, calls requestForFeed and registers with
 * EventBus, which onDestroyView undoes. SuggestionResponseHandler turns a JSON array into
 * mFriendList and calls updateList. On an IOException it posts an IOExceptionEvent whose retry
 * posts ReloadFriendsEvent, and onEvent answers that by calling requestForFeed again.
 */
package com.calravel.wakemeup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;
import com.calravel.wakemeup.adapter.SearchFriendAdapter;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.event.IOExceptionEvent;
import com.calravel.wakemeup.event.ReloadFriendsEvent;
import com.calravel.wakemeup.structure.Friend;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to find friends.
 */
public abstract class SearchFriendFragment extends DefaultCalravelFragment {
    private View mFragmentView;
    protected SearchFriendAdapter mSearchAdapter;
    /**
     * Replaced by each response rather than appended to; null until the first response arrives.
     */
    protected ArrayList<Friend> mFriendList;
    private ListView mListView;

    protected ListView getListView() {
        return mListView;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The subclass layout must contain listView_searchList and progressBar_layout, which are
        // looked up by id here and in updateList.
        mFragmentView = inflater.inflate(getLayoutID(), container, false);
        mListView = (ListView) mFragmentView.findViewById(R.id.listView_searchList);
        mSearchAdapter = getAdapter();
        mListView.setAdapter(mSearchAdapter);

        // set header if not connected with FB
        setHeader();

        // set footer to invite friends
        setFooter();
        requestForFeed();


        EventBus.getDefault().register(this);
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        // Registered again by the next onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }



    /**
     * Called once per onCreateView; the result becomes the list's adapter.
     */
    protected abstract SearchFriendAdapter getAdapter();

    /**
     * Called when the view is created and again for every ReloadFriendsEvent.
     */
    protected abstract void requestForFeed();

    protected abstract int getLayoutID();


    /**
     * EventBus delivers events by the onEvent method name; any posted ReloadFriendsEvent reaches
     * every registered instance.
     */
    public void onEvent(final ReloadFriendsEvent pEvent) {
        requestForFeed();
    }



    /**
     * Opens Facebook's request dialog for the active session. Only a send that completes with no
     * error and returns a request id is counted in analytics, as one event plus a per-user counter
     * raised by 1.
     */
    private void showFacebookWebRequest() {
        Bundle params = new Bundle();
        params.putString("message", "Install Calravel ! The social alarm for your wake up !");
        params.putString("redirect_uri", "https://play.google.com/store/apps/details?id=com.calravel.wakemeup");

        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(getActivity(), Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(final Bundle values, final FacebookException error) {
                        if (error == null) {
                            // request id returned by Facebook when the request was sent
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Analytics.Track(getActivity(), "Facebook Request send with success", null);
                                Analytics.incrementUser(getActivity(), "Number of facebook request", 1);
                            }
                        }
                    }
                })
                .build();
        requestsDialog.show();
    }

    /**
     * Uses the activity's footer despite its name. Its condition is the exact opposite of
     * setFooter's, so each view gets either the sign-up prompt or the invite row, never both.
     */
    private void setHeader() {
        // if not connected to facebook display a button to connect it

        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            ((DefaultCalravelFragmentActivity) getActivity()).setFooter(R.string.get_more_friends, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ((DefaultCalravelFragmentActivity) getActivity()).facebookSignUp();
                }
            });
        }
    }

    private void setFooter() {
        // An open session adds a row at the end of the list; tapping it opens the request dialog.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View findMoreFriendsView = inflater.inflate(R.layout.calravel_find_more_friends_item, null);
            findMoreFriendsView.setBackgroundResource(R.color.calravel_grey_brown);
            mListView.addFooterView(findMoreFriendsView);

            findMoreFriendsView.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(final View v) {
                                             showFacebookWebRequest();
                                         }
                                     });
        }
    }

    /**
     * Posted to the UI thread and skipped when the fragment is detached. It hides the progress
     * layout, then replaces the adapter's contents with mFriendList, so mFriendList must be
     * assigned before this runs.
     */
    public void updateList() {
        if (this != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //to hide the loader
                    SearchFriendFragment.this.mFragmentView.findViewById(R.id.progressBar_layout).setVisibility(View.INVISIBLE);

                    mSearchAdapter.clear();
                    mSearchAdapter.addAll(mFriendList);
                    mSearchAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Response handler for suggestion list.
     */
    class SuggestionResponseHandler extends JsonHttpResponseHandler {


        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
            // Init list of friends
            mFriendList = new ArrayList<Friend>();
            // The try sits inside the loop, so an entry that fails to parse is skipped and the
            // remaining entries are still added.
            for (int indice = 0; indice < response.length(); indice++) {
                try {
                    mFriendList.add(new Friend((JSONObject) response.get(indice)));
                } catch (JSONException e) {
                }
            }


            // Update the list
            SearchFriendFragment.this.updateList();

            super.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        /**
         * Display an error message.
         */
        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
            // Only IOException failures post the event; its click listener posts
            // ReloadFriendsEvent, which leads back to requestForFeed through onEvent.
            if (throwable instanceof IOException) {
                EventBus.getDefault().post(new IOExceptionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        EventBus.getDefault().post(new ReloadFriendsEvent());
                    }
                }));
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    }
}
