/*
 * Shows message history rows, each pairing a song with an optional recorded message from its
 * author, and plays either stream in the row the user has picked. getView builds a new row for
 * each position, fills texts, fonts and pictures, and wires the like, unlike, forward and select
 * buttons. A row click marks only that message as selected and redraws the list; the selected row
 * is then expanded by updateSelectedView, whose play, stop, cover and message taps drive the
 * single shared MediaPlayer. _mediaPlayer and _isSongSelected are shared by every row, which works
 * because only one row is selected at a time.
 */
package com.calravel.wakemeup.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.customOnClickListener.LikeOnClickListener;
import com.calravel.wakemeup.customOnClickListener.UnLikeOnClickListener;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.structure.Friend;
import com.calravel.wakemeup.structure.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * ArrayAdapter of Message items; each item's selected flag decides which row gets drawn expanded.
 */
public class HistoryAdapter extends ArrayAdapter<Message> {

    private LayoutInflater _inflater;
    /**
     * The only player for the whole list; starting playback in any row first releases whatever it
     * held.
     */
    private MediaPlayer _mediaPlayer;
    /**
     * True plays the song's stream and false plays the record's stream. It is set by cover and
     * author-message taps in the selected row, and back to the song when a row is selected.
     */
    private boolean _isSongSelected = true;

    public HistoryAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        _inflater = LayoutInflater.from(context);
    }

    private void setFonts(View pView) {

        Fonts.set("fonts/Aleo-Light.otf", getContext(), pView, R.id.textView_songNameSmall);
        Fonts.set("fonts/Aleo-Light.otf", getContext(), pView, R.id.textView_messageDay);
        Fonts.set("fonts/Aleo-Light.otf", getContext(), pView, R.id.textView_songName);
        Fonts.set("fonts/Aleo-Light.otf", getContext(), pView, R.id.textView_songArtistName);

    }

    /**
     * Returns an empty string for a null date; otherwise the day and month come out zero-padded to
     * two digits and the year as four, separated by slashes.
     */
    private String formatDate(final Date pDate) {

        String myDate = "";

        if (pDate != null) {
            SimpleDateFormat mySdf = new SimpleDateFormat("dd/MM/yyyy");
            myDate = mySdf.format(pDate);
        }

        return myDate;
    }

    /**
     * Reports non-empty even with no items, so an AdapterView using this adapter never switches to
     * its empty view.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * The song name goes into both the small and the expanded title views, so either layout shows
     * it.
     */
    private void setTexts(View pView, int pPositon) {

        ((TextView) pView.findViewById(R.id.textView_songNameSmall)).setText(getItem(pPositon).getSong().getName());
        ((TextView) pView.findViewById(R.id.textView_messageDay)).setText(formatDate(getItem(pPositon).getLoadDate()));
        ((TextView) pView.findViewById(R.id.textView_songArtistName)).setText(getItem(pPositon).getSong().getAuthorName());
        ((TextView) pView.findViewById(R.id.textView_songName)).setText(getItem(pPositon).getSong().getName());
    }

    /**
     * The author picture is loaded into the picture view of both the small and the expanded
     * include, because each include has its own copy of that view id. The cover is requested only
     * when the song has one.
     */
    private void loadBitaps(View pView, int pPositon) {
        URIBitmapWorkerTask.loadBitmap(getContext(), getItem(pPositon).getAuthorPictureURI(),
                (ImageView) pView.findViewById(R.id.include_history_small).findViewById(R.id.imageView_friend), true);
        URIBitmapWorkerTask.loadBitmap(getContext(), getItem(pPositon).getAuthorPictureURI(),
                (ImageView) pView.findViewById(R.id.include_history_expand).findViewById(R.id.imageView_friend), true);
        if (getItem(pPositon).getSong().getCover() != null) {
            URIBitmapWorkerTask.loadBitmap(getContext(), getItem(pPositon).getSong().getCover(),
                    (ImageView) pView.findViewById(R.id.imageView_albumCover), false);
        }
    }

    /**
     * Public so the owning screen can silence playback. stop() can throw IllegalStateException
     * when the player was never prepared or started; that is ignored, and release plus nulling run
     * in the finally block anyway so the next start builds a fresh player.
     */
    public void stopPlayer() {

        if (_mediaPlayer != null)
            try {
                _mediaPlayer.stop();
            } catch (IllegalStateException e){
            } finally {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
    }

    /**
     * Same as stopPlayer() but also puts the row back into its idle look, with Play shown and Stop
     * gone; the null checks let it run on a row without these buttons.
     */
    private void stopPlayer(View view) {
        stopPlayer();
        if (view.findViewById(R.id.imageView_historyPlay) != null) {
            view.findViewById(R.id.imageView_historyPlay).setVisibility(View.VISIBLE);
        }
        if (view.findViewById(R.id.imageView_historyStop) != null) {
            view.findViewById(R.id.imageView_historyStop).setVisibility(View.GONE);
        }
    }

    /**
     * Preparation is asynchronous: the loader stays until onPrepared hides it and starts audio,
     * while the buttons switch to Stop right away. The runOnUiThread cast requires the adapter's
     * context to be an Activity.
     */
    private void startPlayer(String url, View pView) {
        stopPlayer();
        _mediaPlayer = new MediaPlayer();

        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                pView.findViewById(R.id.progressBar_playLoader).setVisibility(View.GONE);
                mp.start();
            }
        });

        try {
            _mediaPlayer.setDataSource(url);
            _mediaPlayer.prepareAsync();
            if (getContext() != null) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pView.findViewById(R.id.imageView_historyStop).setVisibility(View.VISIBLE);
                        pView.findViewById(R.id.imageView_historyPlay).setVisibility(View.GONE);
                    }
                });
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            stopPlayer(pView);
            pView.findViewById(R.id.progressBar_playLoader).setVisibility(View.GONE);
        }
    }

    /**
     * update the layout when the view is selected
     *
     * @param view
     * @param mPosition
     */
    public void updateSelectedView(final View view, final int mPosition) {

        // Only a row layout that holds the separation line is expanded; for any other view nothing
        // happens.
        if (view.findViewById(R.id.imageView_separation_line) != null) {
            view.findViewById(R.id.imageView_separation_line).animate().scaleX(-1).scaleX(1).setDuration(500);
            view.findViewById(R.id.include_history_small).setVisibility(View.GONE);
            view.findViewById(R.id.include_history_expand).setVisibility(View.VISIBLE);

            view.findViewById(R.id.imageView_historyPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.progressBar_playLoader).setVisibility(View.VISIBLE);
                    // The song stream is the default; with the message chosen, the record stream
                    // is played instead.
                    String mURL = getItem(mPosition).getSong().getStreamURL();
                    if (!_isSongSelected) {
                        mURL = getItem(mPosition).getRecord().getStreamURL();
                    }
                    startPlayer(mURL, view);
                }
            });

            view.findViewById(R.id.imageView_historyStop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayer(view);
                }
            });

            view.findViewById(R.id.imageView_albumCover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayer(view);
                    // The cover tap sets the line's final scale to 1 and the message tap to -1, so
                    // its direction shows which stream Play will use.
                    view.findViewById(R.id.imageView_separation_line).animate().scaleX(-1).scaleX(1).setDuration(500);
                    _isSongSelected = true;
                    view.findViewById(R.id.textView_songName).setVisibility(View.VISIBLE);
                }
            });

            view.findViewById(R.id.imageView_history_author_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayer(view);
                    view.findViewById(R.id.imageView_separation_line).animate().scaleX(1).scaleX(-1).setDuration(500);
                    _isSongSelected = false;
                    // INVISIBLE rather than GONE keeps the song title's space, so the layout does
                    // not shift when switching.
                    view.findViewById(R.id.textView_songName).setVisibility(View.INVISIBLE);

                }
            });
        }
    }

    /**
     * on click listeners
     *
     * @param vi
     * @param position
     */
    private void setOnClicklisteners(final View vi, final int position) {
        // Each listener captures the position or the Message for this row, since a new row is
        // built on every getView call.
        vi.findViewById(R.id.floatingActionButton_forward).setOnClickListener(new ForwardButtonOnClickListener(position));
        vi.findViewById(R.id.floatingActionButton_like).setOnClickListener(new LikeOnClickListener(getContext(), getItem(position)));
        vi.findViewById(R.id.floatingActionButton_unlike).setOnClickListener(new UnLikeOnClickListener(getContext(), getItem(position)));
        vi.setOnClickListener(new SelectItemOnClickListener(position));
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

        // A new row is inflated on every call and pConvertView is not reused, so all listeners and
        // visibility states start from the layout's defaults.
        View vi = _inflater.inflate(R.layout.layout_item_history, null);

        setTexts(vi, pPosition);

        setFonts(vi);

        loadBitaps(vi, pPosition);

        int color;

        // Rows alternate backgrounds: position 3 gives 3 % 2 = 1, the dark blue; position 4 gives
        // the light blue.
        if ((pPosition % 2) == 1) {
            color = R.color.calravel_blue_dark;
        } else {
            color = R.color.calravel_blue_light;
        }

        vi.findViewById(R.id.linearLayout_item_history).setBackgroundResource(color);

        // Visibility is set back explicitly before the record check hides the message icon and
        // plus sign for messages with no record.
        vi.findViewById(R.id.imageView_history_author_message).setVisibility(View.VISIBLE);

        if (getItem(pPosition).getRecord() == null) {
            vi.findViewById(R.id.imageView_history_author_message).setVisibility(View.INVISIBLE);
            vi.findViewById(R.id.mageView_equationPlus).setVisibility(View.INVISIBLE);
        }

        // A message not yet liked shows the like button; a liked one shows the unlike button.
        if (!getItem(pPosition).isLike()) {
            UnLikeOnClickListener.displayLikeButton(vi);
        } else {
            LikeOnClickListener.displayUnLikeButton(vi);
        }

        setOnClicklisteners(vi, pPosition);

        // Expansion runs last, after the default listeners are set, so the selected row's play,
        // stop, cover and message handlers are attached on top of a fully built row.
        if (getItem(pPosition).isSelected()) {
            updateSelectedView(vi, pPosition);
        }

        return vi;
    }

    /**
     * on click listeners
     */
    class ForwardButtonOnClickListener implements View.OnClickListener {
        private final int mPosition;

        public ForwardButtonOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {

            // The song goes into the application's new equation; the friend list is copied into
            // its current equation only when it holds at least one friend, then the editor opens.
            ArrayList<Friend> mList = ((CalravelApplication) getContext().getApplicationContext()).getFriendList();
            ((CalravelApplication) getContext().getApplicationContext()).getNewEquation().setSong(getItem(mPosition).getSong());
            if(mList != null && mList.size() != 0) {
                ((CalravelApplication) getContext().getApplicationContext()).getEquation().setFriends(mList);
            }
            EditorActivity.start(getContext());
        }
    }

    class SelectItemOnClickListener implements View.OnClickListener {
        private final int mPosition;

        public SelectItemOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Playback stops first, so audio from the previously expanded row does not continue
            // after it collapses. The new row starts on its song, as it is drawn.
            stopPlayer();
            // Deselection walks indices until getItem goes past the end: with 3 items, indices 0
            // to 2 are cleared and index 3 throws, which triggers selecting the clicked item.
            _isSongSelected = true;
            int i = 0;
            // deselect every item until the end of the list is reached, then select the clicked one
            do {
                try {
                    getItem(i++).isSelected(false);
                } catch (IndexOutOfBoundsException ioobe) {
                    getItem(mPosition).isSelected(true);
                    break;
                }
            } while (true);
            // Redrawing makes getView expand only the newly selected row and collapse the others.
            notifyDataSetChanged();
        }
    }
}
