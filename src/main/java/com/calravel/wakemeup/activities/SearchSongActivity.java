/*
 * Shows a list of songs from a search service. It starts with suggestions and replaces them with a
 * query's results whenever the activity receives a search intent, on launch or later. Tapping a
 * row highlights it and shows player controls. Play fetches a stream record by the song's source
 * and ID and previews it through one shared MediaPlayer, while check stores the song in the
 * application's equation and opens the editor. The click handlers index _songs by list position,
 * so _songs must match the adapter rows. The player is released on stop, before each preview and
 * when a different row is tapped.
 */
package com.calravel.wakemeup.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.adapter.SongAdapter;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Song;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongActivity extends DefaultCalravelFragmentActivity {

    private final String TAG = SearchSongActivity.class.getSimpleName();
    public static final String LOG_ERROR_PREVIEW_SONG = "LOG_ERROR_PREVIEW_SONG";
    /**
     * Extra key that start() writes and onCreate reads; it decides whether the search field is
     * expanded when the menu is built.
     */
    private static final String PARAM_SEARCH_SELECTED = "IsSearchSelected";

    private ListView _list;
    private SongAdapter _adapter;
    private List<Song> _songs;
    /**
     * Row view that was clicked last. Its text colors are restored on the next click, and the
     * stream handler swaps its loader for the stop icon.
     */
    private View _previousSelectedView;
    /**
     * Holds at most one live player, or null when none exists; stopPlayer releases it and clears
     * the field.
     */
    private MediaPlayer _mediaPlayer;
    private SearchView searchView;
    private Boolean mIsSearchSelected = false;
    /**
     * Error header views added to the list; they are cleared before each request starts and when a
     * new search arrives.
     */
    private ArrayList<View> mHeaders = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. This assumes the launching intent carries extras, as intents
        // from start() and search intents do.
        mIsSearchSelected = getIntent().getExtras().getBoolean(PARAM_SEARCH_SELECTED);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.new_calravel_list);
            _list = (ListView) findViewById(R.id.listView_new_list);
            _adapter = new SongAdapter(this, R.id.new_item_small);
            _list.setAdapter(_adapter);
            _list.setOnItemClickListener(new ListViewOnItemClickListener());

            // Suggestions load first; if the intent is a search, handleIntent starts a second
            // request through the same handler, and each success replaces _songs.
            loadSuggestions();

            setTitle(getResources().getString(R.string.title_top_song));
            // Once the list exists, a launch by a search shows that search.
            handleIntent(getIntent());

        } catch (InflateException e) {
            // If the layout cannot be inflated, the activity closes instead of running without a
            // list.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            // searchView stays null until the menu is created, so the field is refocused only
            // after it exists.
            searchView.requestFocusFromTouch();
        }
    }

    /**
     * The flag is carried as an extra and is applied in onCreateOptionsMenu.
     */
    public static void start(Context c, boolean startWithSearch) {
        Intent intent = new Intent(c, SearchSongActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(PARAM_SEARCH_SELECTED, startWithSearch);
        intent.putExtras(b);
        c.startActivity(intent);
    }

    /**
     * stop() can throw IllegalStateException, for example while the player is still preparing. The
     * finally block still releases the player and sets the field to null, so the next preview
     * always gets a new player.
     */
    private void stopPlayer() {
        if (_mediaPlayer != null) {
            try {
                _mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // don't care
            } finally {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        }
    }

    @Override
    protected void onStop() {
        // Ends any preview before the activity leaves the screen.
        stopPlayer();
        super.onStop();
    }

    /**
     * Playback starts once the source is prepared, off the UI thread. Read and state errors become
     * a toast posted to the UI thread, since this runs from a network callback.
     */
    private void playSongPreview(String url) throws IllegalArgumentException, SecurityException {
        try {
            // Replaces the field without releasing the old player; the play button calls
            // stopPlayer first.
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setDataSource(url);
            _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            _mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.v(TAG, LOG_ERROR_PREVIEW_SONG);
                    Toast.makeText(SearchSongActivity.this, getResources().getString(R.string.error_read_song),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } catch (IOException e1) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.v(TAG, LOG_ERROR_PREVIEW_SONG);
                    Toast.makeText(SearchSongActivity.this, getResources().getString(R.string.error_read_song),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent() in step with the newest search.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents without the search action leave the current list as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            loadSearch(query);

            if (this != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Clears old rows and headers at once, so they don't show while the new
                        // request runs.
                        clearHeaders(mHeaders, _list);
                        _adapter.clear();
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Links the field to this activity's searchable configuration, so a submitted query comes
        // back as an ACTION_SEARCH intent handled by handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        if (mIsSearchSelected) {
            MenuItem searchMenuItem = menu.findItem(R.id.search);
            searchMenuItem.expandActionView();
        }

        return true;
    }

    private void loadSuggestions() {
        CalravelRestClient.get(getString(R.string.calravel_service_search_suggestions), null,
                new SearchResponseHandler(), this);
    }

    private void loadSearch(String query) {
        // The query fills the service format's placeholder, encoded, and is also shown in the
        // title.
        String url = String.format(getResources().getString(R.string.calravel_service_search_search), Uri.encode(query));
        // The title shows the raw query, while the URL carries the encoded form: for "a b" the URL
        // gets a%20b and the title shows a b.
        setTitle(String.format(getString(R.string.activity_search_for), query));

        CalravelRestClient.get(url, null, new SearchResponseHandler(), this);

    }

    /**
     * Called from network callbacks, so the adapter update is posted to the UI thread. It copies
     * whatever _songs holds when the runnable runs.
     */
    public void updateList() {
        if (this != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    _adapter.clear();
                    _adapter.addAll(_songs);
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shared by suggestion and search requests. A success replaces the whole song list, and each
     * failure type shows its own error header.
     */
    class SearchResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onStart() {
            // Removes error headers left by an earlier request before a new one starts.
            clearHeaders(mHeaders, _list);
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            _songs = new ArrayList<Song>();

            // An empty result shows a header with no retry action; updateList still runs and
            // empties the adapter.
            if (response.length() == 0) {
                addHeaderUnvailableError(
                        getString(R.string.textView_error_no_result_found),
                        mHeaders,
                        _list,
                        null
                );
            }

            for (int i = 0; i < response.length(); i++) {
                // Each entry is parsed on its own, and malformed entries are skipped, so _songs
                // can be shorter than the response.
                try {

                    JSONObject o = response.getJSONObject(i);
                    Song newSong = new Song(o);
                    _songs.add(newSong);
                } catch (JSONException e) {
                }
            }

            updateList();

            super.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Could not reach service
            addHeaderUnvailableError(
                    getString(R.string.textView_error_no_server),
                    mHeaders,
                    _list,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retrying reloads suggestions, not the last search query.
                            loadSuggestions();
                        }
                    }
            );

            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Probably no internet connection
            addHeaderUnvailableError(
                    getString(R.string.textView_error_nointernet),
                    mHeaders,
                    _list,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadSuggestions();
                        }
                    }
            );

            super.onFailure(statusCode, headers, throwable, errorResponse);
        }


        /**
         * A failure with a JSON array body adds no header and gets only the base handling.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    }

    /**
     * Allows one highlighted row at a time: it resets the visible rows, then highlights the tapped
     * one and wires its play, stop and check buttons.
     */
    class ListViewOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            if (_previousSelectedView != null) {
                if (_previousSelectedView.findViewById(R.id.textView_songName) != null) {
                    ((TextView) _previousSelectedView.findViewById(R.id.textView_songName)).setTextColor(getResources()
                            .getColor(
                                    R.color.calravel_brown_dark));
                    ((TextView) _previousSelectedView.findViewById(R.id.textView_artistName)).setTextColor(
                            getResources()
                                    .getColor(R.color.calravel_blue_dark));
                }
            }

            // Tapping the same row again keeps the current preview playing.
            if (_previousSelectedView != view)
                stopPlayer();

            _previousSelectedView = view;

            // Child i maps to adapter position getFirstVisiblePosition() + i. If the first visible
            // position is 5, child 2 takes its background from _songs.get(7).
            for (int i = 0; i < _list.getChildCount(); i++) {
                if (_list.getChildAt(i).findViewById(R.id.linearLayout_player_selector) != null)
                    _list.getChildAt(i).findViewById(R.id.linearLayout_player_selector).setVisibility(View.GONE);

                // With no songs, backgrounds are left alone, since there are no entries to read.
                if (_songs.size() > 0)
                    _list.getChildAt(i).setBackgroundResource(_songs.get(_list.getFirstVisiblePosition() + i).getBackgroundID());
            }
            try {
                setClickViewSate(view, position);
            } catch (NullPointerException e) {
            }
        }

        /**
         * Rows without a player selector return early. Otherwise each button's listener captures
         * this row's view and position.
         */
        private void setClickViewSate(final View view, final int position) {
            if (view.findViewById(R.id.linearLayout_player_selector) == null)
                return;

            view.findViewById(R.id.linearLayout_player_selector).setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.color.calravel_brown_dark);

            ((TextView) view.findViewById(R.id.textView_songName)).setTextColor(getResources().getColor(
                    R.color.calravel_orange));
            ((TextView) view.findViewById(R.id.textView_artistName)).setTextColor(getResources().getColor(
                    R.color.calravel_white));

            // Stops any preview, shows the loader, and fills the stream service format with this
            // song's source and ID.
            view.findViewById(R.id.imageView_play).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopPlayer();
                    view.findViewById(R.id.progressBar_playLoader).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.imageView_play).setVisibility(View.INVISIBLE);

                    CalravelRestClient.get(String.format(getResources().getString(
                            R.string.calravel_service_song_stream_node), _songs.get(position).getSource(), _songs.get(
                            position).getID()), null, new GetStreamResponseHandler(), SearchSongActivity.this);
                }
            });

            view.findViewById(R.id.imageView_stop).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopPlayer();
                    view.findViewById(R.id.imageView_play).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.imageView_stop).setVisibility(View.INVISIBLE);
                }
            });

            // Stores the chosen song in the application's equation, closes this screen, then opens
            // the editor.
            view.findViewById(R.id.imageView_check).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopPlayer();

                    ((CalravelApplication) getApplicationContext()).getEquation().setSong(_songs.get(position));

                    finish();

                    EditorActivity.start(SearchSongActivity.this);
                }
            });
        }
    }

    /**
     * Turns the stream record into a preview, then swaps the loader for the stop icon on
     * _previousSelectedView. Any failure releases the player.
     */
    class GetStreamResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Song songToStream = new Song(response);
            // Playback begins once prepareAsync completes; read errors show a toast instead.
            playSongPreview(songToStream.getStreamURL());
            if (SearchSongActivity.this != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Updates the row clicked last, which is not necessarily the row whose
                        // play button started this request.
                        _previousSelectedView.findViewById(R.id.progressBar_playLoader).setVisibility(View.INVISIBLE);
                        _previousSelectedView.findViewById(R.id.imageView_stop).setVisibility(View.VISIBLE);
                    }
                });
            }

            super.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            stopPlayer();

            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            stopPlayer();

            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            stopPlayer();

            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

    }
}
