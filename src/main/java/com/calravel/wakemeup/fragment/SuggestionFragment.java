/*
 * Fills SearchFriendFragment's screen with the server's subscription suggestions. It supplies the
 * layout, a plain SearchFriendAdapter and the request that loads the list.
 */
package com.calravel.wakemeup.fragment;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.adapter.SearchFriendAdapter;
import com.calravel.wakemeup.restclients.CalravelRestClient;

/**
 * People to subscribe to, as the server suggests them.
 */
public class SuggestionFragment extends SearchFriendFragment {

    @Override
    protected SearchFriendAdapter getAdapter() {
        return new SearchFriendAdapter(getActivity(), R.id.linearLayout_searchFriend);
    }

    @Override
    protected void requestForFeed() {
        // Passes the service path as a resolved string, where LogUserActivity passes the resource
        // id to CalravelRestClient.get.
        CalravelRestClient.get(getString(R.string.calravel_service_subscribe_suggest), null, new SuggestionResponseHandler(), getActivity());
    }

    @Override
    protected int getLayoutID() {
        return R.layout.layout_activity_search_friend;
    }
}
