/*
 * Shows the user's message history as a list that loads page by page as the user scrolls.
 * onCreateView resets paging to page 0, adds a loading footer and requests the first page.
 * LoadHistoryAsyncResponseHandler appends each page's messages to myList and copies the whole list
 * into the adapter. ListViewOnScrollListener asks for the next page only when the list is idle at
 * its end, the previous page has arrived (pageLoaded) and the end of the history has not been
 * reached (mAllHistoryLoaded). An empty page or a failed request removes the footer and stops
 * paging; the offline retry header clears the flag and requests the same page again.
 */
package com.calravel.wakemeup.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;
import com.calravel.wakemeup.activities.PostAlarmActivity;
import com.calravel.wakemeup.adapter.HistoryAdapter;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Message;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display user's history.
 */
public class HistoryFragment extends DefaultCalravelFragment {
    private static final String TAG = HistoryFragment.class.getSimpleName();
    private HistoryAdapter _adapter;
    private ListView _list;

    /**
     * Error header views added through the activity when a request fails; the start of each
     * request clears them from the list.
     */
    private List<View> mHeaders;
    /**
     * The loading footer that is currently attached; showListFooter inflates a new one each time
     * it adds one, so removeListFooter always removes the latest.
     */
    private View _footerView;


    public static final String LOG_FOOTER_DELETED = "LOG_FOOTER_DELETED";
    //variable for pagination
    private ArrayList<Message> myList ;
    /**
     * Zero-based page index sent as the "page" parameter; raised by one just before each
     * scroll-triggered request.
     */
    private int nbPages;
    /**
     * True only between a successful page response and the next scroll request, so at most one
     * scroll-triggered request runs at a time; it starts false, so scrolling cannot ask for more
     * before page 0 arrives.
     */
    private Boolean pageLoaded;
    /**
     * Root view kept for callbacks that run after onCreateView has returned.
     */
    private View view;
    /**
     * Set by removeListFooter. Once true, scrolling no longer requests pages, until a retry.
     */
    private boolean mAllHistoryLoaded = false;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHeaders = new ArrayList<>();

        view = inflater.inflate(R.layout.layout_fragment_history, container, false);

        // pagination state
        nbPages = 0;
        pageLoaded=false;

        _list = (ListView) view.findViewById(R.id.calravel_list_view);
        myList = new ArrayList<>();
        _adapter = new HistoryAdapter(getActivity(), R.id.history_item_view);
        // Add footer for progress bar
        showListFooter();

        _list.setAdapter(_adapter);
        _list.setOnScrollListener(new ListViewOnScrollListener());

        Fonts.set("fonts/Aleo-Light.otf", getActivity().getApplicationContext(), (TextView) view.findViewById(R.id.textView_loadingText));
        ((DefaultCalravelFragmentActivity) getActivity()).setLoader(view);


        myList.clear();
        // Requests page 0 because nbPages was just reset; the response fills myList and the
        // adapter later.
        loadHistory();

        // show pop up tuto
        ((DefaultCalravelFragmentActivity) getActivity()).showPopUp(R.string.textView_popup_title_history, R.string.textView_popup_text_history, view);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The empty-history message appears whenever myList is still empty on resume, including
        // before the first page has arrived; updateHistoryList hides it once any message exists.
        if (myList != null && myList.isEmpty() && view != null) {
            ((DefaultCalravelFragmentActivity) getActivity()).setFooter(R.string.history_empty_msg, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(getActivity(), PostAlarmActivity.class);
                    startActivity(intent);
                }
            }, view);
        }
    }

    @Override
    public void onDestroy() {
        _adapter.stopPlayer();
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        _adapter.stopPlayer();
        super.finalize();
    }

    /**
     * Load history.
     */
    private void loadHistory() {
        // Reads nbPages when called, so callers must change it first; each request gets a new
        // handler.
        RequestParams params = new RequestParams();
        params.put("page", nbPages);
        CalravelRestClient.get(getString(R.string.calravel_service_history_all), params, new LoadHistoryAsyncResponseHandler(), getActivity());
    }

    private void removeListFooter() {
        // The flag is set at once on the calling thread, while the view removal is posted to the
        // UI thread; if the fragment is detached the flag is still set but the footer stays.
        mAllHistoryLoaded = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Guarded because removal can be asked for more than once, for example by an
                    // empty page followed by a failure, and the footer may already be gone.
                    if (_list.getFooterViewsCount() > 0) {
                        _list.removeFooterView(_footerView);
                        Log.v(TAG, LOG_FOOTER_DELETED);
                    }
                }
            });
        }
    }

    private void showListFooter() {
        // Adds a footer only when none is attached, so the onStart of every request can call this
        // without stacking footers; the footer is not selectable and also becomes the activity's
        // loader view.
        if (_list.getFooterViewsCount() == 0) {
            _footerView = LayoutInflater.from(getActivity()).inflate(R.layout.calravel_loading_item, null);
            _list.addFooterView(_footerView, null, false);
            ((DefaultCalravelFragmentActivity) getActivity()).setLoader(_footerView);
        }
    }


    /**
     * Replaces the adapter's contents with all of myList rather than appending, so the adapter
     * mirrors myList: with 20 messages held and a page of 10 arriving, all 30 are added again.
     * Skipped when the fragment is detached.
     */
    private void updateHistoryList(){
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _adapter.clear();
                    _adapter.addAll(myList);
                    _adapter.notifyDataSetChanged();
                    if (myList.size() > 0) {
                        ((DefaultCalravelFragmentActivity) getActivity()).hideFooter(view);
                    }
                }
            });
        }
    }


    /**
     * Keeps the latest values from onScroll so that, when the scroll state changes,
     * isScrollCompleted can tell whether the list stopped at its end.
     */
    class ListViewOnScrollListener implements AbsListView.OnScrollListener
    {
        private int currentVisibleItemCount;
        private int currentScrollState;
        private int currentFirstVisibleItem;
        private int currentTotalItemCount;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState)
        {
            this.currentScrollState = scrollState;
            this.isScrollCompleted();
        }


        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
            this.currentVisibleItemCount = visibleItemCount;
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentTotalItemCount = totalItemCount;
        }


        /**
         * Loads the next page once the list is scrolled to its end and idle.
         */
        private void isScrollCompleted()
        {

            // totalItemCount counts the loading footer as well: with 9 messages plus the footer, a
            // first visible position of 3 and 7 visible items give 10, which equals the total. The
            // visible count must be above 0 because an empty list would also match, as 0 + 0 == 0.
            if (currentVisibleItemCount > 0 && this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount
                    && this.currentScrollState ==SCROLL_STATE_IDLE && !mAllHistoryLoaded
                    && pageLoaded) {
                 // pageLoaded is cleared before the request so that further idle events cannot
                 // start a second one, and nbPages is raised before loadHistory reads it.
                 pageLoaded = false;
                nbPages +=1;
                loadHistory();
            }
        }
    }

    /**
     * Load history response handler.
     */
    class LoadHistoryAsyncResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onStart() {
            // Each request first clears earlier error headers and makes sure the loading footer is
            // shown again.
            if (getActivity() != null) {
                ((DefaultCalravelFragmentActivity) getActivity()).clearHeaders((ArrayList<View>) mHeaders, _list);
            }
            showListFooter();
            super.onStart();
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
            // A JSON object body adds no messages and leaves pageLoaded unchanged.
            super.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            // A body that is not JSON fails the page as any other failure does.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        /**
         * Display an error message.
         */
        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
            if(HistoryFragment.this != null && HistoryFragment.this.getActivity() != null) {
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active; both null and not
                // connected count as offline.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    ((DefaultCalravelFragmentActivity) getActivity()).addHeaderUnvailableError(getString(R.string.textView_error_nointernet), mHeaders, _list, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                             // The failure marked the history as loaded; the retry pages on.
                             mAllHistoryLoaded = false;
                             loadHistory();
                        }
                    });
                }

                // Both paths remove the footer, which sets mAllHistoryLoaded and stops scroll
                // paging, then show whatever messages are already held.
                removeListFooter();
                updateHistoryList();
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONArray errorResponse) {
            // An error whose body is a JSON array only reaches super; the footer and the paging
            // flags stay as they were.
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
            try {
                // The size before parsing shows whether this page added anything: 20 before and an
                // empty page leaves 20, so the footer is removed and paging stops.
                final int beforeUpdate = myList.size();

                // A JSONException on any entry ends the loop; entries parsed before it stay in
                // myList.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject messageJSON = response.getJSONObject(i);
                    Message message = new Message(messageJSON);
                    myList.add(message);
                }

                if (beforeUpdate == myList.size()) {
                      removeListFooter();
                }
                if (myList.size() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view.findViewById(R.id.calravel_list_view) != null)
                                view.findViewById(R.id.calravel_list_view).setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (JSONException e) {
            }
            // allow the next page to be requested
            pageLoaded=true;
            // An empty page skips the adapter refresh because myList did not change.
            if(response.length()>0)
                updateHistoryList();
            super.onSuccess(statusCode, headers, response);
        }
    }
}
