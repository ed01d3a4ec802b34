/*
 * Builds a wake-up message from three parts stored in the application's shared Equation: the
 * recipient friends, an optional voice record and a song. Each time the screen resumes it redraws
 * those parts from the Equation. If all friends are selected and no friend list is loaded yet, it
 * first fetches the friends from the server. Tapping a part opens the friend selection, recorder
 * or song search screen, and those screens change the Equation that the next onResume reads. The
 * validate button posts the Equation to the alarms messages service, and a successful post
 * finishes the screen with a toast.
 */
package com.calravel.wakemeup.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.customResponseHandlers.PopulateFriendsResponseHandler;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives mostly in the application's Equation. The fields only hold views looked up
 * once and the dialog of the current send.
 */
public class EditorActivity extends DefaultCalravelFragmentActivity {
    private ImageView _imageView_record;
    /**
     * Reassigned on every updatePicture call, so it holds the image view of the last friend
     * picture loaded.
     */
    private ImageView _imageView_friend;
    private ImageView _imageView_song;
    /**
     * Created anew on each validate click and dismissed by PostMessageResponseHandler.onFinish
     * once a request completes.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_editor);

        _imageView_record = (ImageView) findViewById(R.id.imageView_record);
        _imageView_song = (ImageView) findViewById(R.id.imageView_song);

        _imageView_record.setOnClickListener(new RecordOnClickListener());
        _imageView_song.setOnClickListener(new SongOnClickListener());
        findViewById(R.id.imageView_button_wakeme).setOnClickListener(new EditorActivity.ValidateOnClickListener());
        Fonts.set("fonts/Aleo-Light.otf", getApplicationContext(), (View) this.getWindow().getDecorView().findViewById(android.R.id.content));
        Fonts.set("fonts/Aleo-Bold.otf", this, (TextView) findViewById(R.id.textview_friendName));

        // The friend screen edits the shared Equation, and the change shows when onResume runs
        // again on return.
        findViewById(R.id.linearLayout_friendSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditorActivity.this, SelectionFriendsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateEquationFriends() {
        updateEquationFriends(CalravelApplication.get(this).getEquation());
    }

    /**
     * Handles only two cases. When all friends are selected it fills up to two picture slots from
     * the subscriber list. When exactly one friend is chosen it shows that friend's picture and
     * name. Any other friend count leaves the views as they are.
     */
    private void updateEquationFriends(Equation p_equation
    ) {
        if (p_equation.allSelected()) {
            View include_Picture = null;
            // Show at most two subscribers that have an alarm
            for (int number_friends_displayed = 0, num_friend = 0; number_friends_displayed < 2 && CalravelApplication.get(this).getSubscribersList().size() > num_friend; ) {
                Friend friend = CalravelApplication.get(this).getSubscribersList().get(num_friend++);

                // Subscribers with alarm ID 0 are skipped but still advance num_friend. For alarm
                // IDs [0, 5, 7, 9], index 0 is skipped, 5 fills slot 1, 7 fills slot 2, and the
                // loop stops with num_friend at 3.
                if (friend.getAlarmID() != 0) {
                    if (number_friends_displayed == 0) {
                        include_Picture = findViewById(R.id.include_friendPicture_1);
                    } else if (number_friends_displayed == 1) {
                        include_Picture = findViewById(R.id.include_friendPicture_2);
                    }

                    updatePicture(include_Picture, friend);
                    findViewById(R.id.textview_friendName).setVisibility(View.GONE);
                    number_friends_displayed++;
                }

                // Runs on every pass, including skipped subscribers. Its text depends only on the
                // list size, so each call writes the same value.
                updatePlusCircle(p_equation);
            }
        } else if (p_equation.getFriends().size() == 1) {
            Friend friend = p_equation.getFriends().get(0);
            updatePicture(findViewById(R.id.include_friendPicture_1), friend);
            findViewById(R.id.textview_friendName).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textview_friendName)).setText(friend.getUserName());
        }
    }

    /**
     * Shows the included picture layout and loads the friend's picture URI into its inner
     * imageView_friend.
     */
    private void updatePicture(View pView, Friend pFriend) {
        pView.setVisibility(View.VISIBLE);
        _imageView_friend = (ImageView) pView.findViewById(R.id.imageView_friend);
        URIBitmapWorkerTask.loadBitmap(this, pFriend.getPicture(), _imageView_friend, true);
    }

    /**
     * The count subtracts the two picture slots from the full subscriber count, whether or not
     * both slots were filled. With 5 subscribers the circle reads "+3".
     */
    private void updatePlusCircle(Equation pEquation) {
        if (pEquation.allSelected()) {
            findViewById(R.id.relativeLayout_friendText_more).setVisibility(View.VISIBLE);
            String plusText = "+" + (CalravelApplication.get(this).getSubscribersList().size() - 2);
            ((TextView) findViewById(R.id.textView_moreFriends)).setText(plusText);
        }
    }

    /**
     * A null record path shows the placeholder at half alpha with an empty duration. Otherwise it
     * shows the record image, hides the hint and prints the duration.
     */
    private void updateEquationRecord(Equation p_equation) {
        if (p_equation.getRecordPath() == null) {
            Picasso.with(this).load(R.drawable.image_record).into(_imageView_record);
            _imageView_record.setAlpha(0.5f);
            ((TextView) findViewById(R.id.textView_recordDuration)).setText("");
        } else {
            Picasso.with(this).load(R.drawable.image_editor_creneaux).into(_imageView_record);
            _imageView_record.setAlpha(255f);
            findViewById(R.id.textView_hintRecord).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView_recordDuration)).setText("" + p_equation.getRecordDuration());
        }

        // Rotates the record image around its own center, one full turn every 30 seconds,
        // repeating forever. startAnimation replaces any rotation begun on an earlier resume.
        RotateAnimation animationRecord = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animationRecord.setDuration(30 * 1000);
        animationRecord.setFillAfter(true);
        animationRecord.setRepeatCount(RotateAnimation.INFINITE);
        _imageView_record.startAnimation(animationRecord);
    }

    @Override
    public void onResume() {
        super.onResume();
        Equation equation = ((CalravelApplication) getApplicationContext()).getEquation();
        // && binds before ||. The friends are drawn at once when the friend list is non-empty or
        // when not all friends are selected. Only the all-selected case with a null or empty list
        // shows the loading overlay and requests the list first.
        if (CalravelApplication.get(this).getFriendList() != null && !CalravelApplication.get(this).getFriendList().isEmpty() || !equation.allSelected()) {
            updateEquationFriends(equation);
        } else {
            findViewById(R.id.linearLayout_loading).setVisibility(View.VISIBLE);
            CalravelRestClient.get(getString(R.string.calravel_service_me_calravelFriends), null, new FriendJsonHttpResponseHandler(this), this);
        }


        updateEquationRecord(equation);

        // The default cover is used when there is no song or its cover string is empty. Otherwise
        // the cover URL is loaded and the song hint is hidden.
        if (equation == null || equation.getSong() == null || "".equals(equation.getSong().getCover())) {
            Picasso.with(this).load(R.drawable.image_album_cover2).into(_imageView_song);
        } else {
            Picasso.with(this).load(equation.getSong().getCover()).into(_imageView_song);
            _imageView_song.setAlpha(255f);
            findViewById(R.id.textView_hintSong).setVisibility(View.INVISIBLE);
        }
    }

    class SongOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the song search with the flag false. The chosen song reaches this screen
            // through the Equation on resume.
            SearchSongActivity.start(EditorActivity.this, false);


        }
    }

    /**
     * Loads the friend list for the all-selected case. It also hides the loading overlay when a
     * request ends.
     */
    class FriendJsonHttpResponseHandler extends PopulateFriendsResponseHandler {

        @Override
        public void onFinish() {
            super.onFinish();
            findViewById(R.id.linearLayout_loading).setVisibility(View.GONE);

        }

        public FriendJsonHttpResponseHandler(Context pContext) {
            super(pContext);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            // super.onSuccess runs before getList() is read below, so whatever the parent handler
            // does with the response happens first.
            super.onSuccess(statusCode, headers, response);

            Analytics.SetUser(EditorActivity.this, "NbFollowers",
                    Integer.toString(getList().size())
            );
            // Stores a new ArrayList holding the received friends as the Equation's friends,
            // rather than the handler's own list object.
            CalravelApplication.get(EditorActivity.this).getEquation().setFriends(new ArrayList<Friend>(getList()));


            if (getList().isEmpty() || EditorActivity.this == null) {

                Toast.makeText(EditorActivity.this, R.string.toast_no_friends, Toast.LENGTH_SHORT).show();
                // Goes through the overridden finish, so the user lands back on the main screen.
                EditorActivity.this.finish();
            } else {
                updateEquationFriends();
            }
        }

        // Retries the friends request on failure
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            findViewById(R.id.linearLayout_loading).setVisibility(View.VISIBLE);
            CalravelRestClient.get(getString(R.string.calravel_service_me_calravelFriends), null, new FriendJsonHttpResponseHandler(EditorActivity.this), EditorActivity.this);
        }
    }

    /**
     * Handles the reply to the message post. Only a failure that carries a JSON object error body
     * shows the server error toast; the other failure forms go only to the parent handler.
     */
    class PostMessageResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Toast.makeText(EditorActivity.this, R.string.textView_error_no_server, Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFinish() {
            // progress is always set here, because the click handler creates the dialog before it
            // sends the post.
            progress.dismiss();
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            taskOnMessageSent.run();

        }
    }

    /**
     * Posts the finish and the sent toast to the UI thread. The toast uses the application
     * context, which stays valid after this activity finishes.
     */
    Runnable taskOnMessageSent = new Runnable() {
        @Override
        public void run() {
            EditorActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditorActivity.this.finish();
                    Toast.makeText(EditorActivity.this.getApplicationContext(), R.string.toast_msg_sent, Toast.LENGTH_LONG).show();

                }
            });

        }
    };

    // Goes back to the main screen as well as closing this activity
    @Override
    public void finish() {
        // Every finish of this screen, after a send or when no friends are found, starts
        // MainFragmentActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
        // instance of it.
        Intent intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.finish();
    }

    class ValidateOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The progress dialog opens before validation. PostMessageResponseHandler.onFinish
            // dismisses it on any server outcome.
            progress = new ProgressDialog(EditorActivity.this);
            progress.setMessage(EditorActivity.this.getResources().getString(R.string.loading_sending));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();

            Equation equation = ((CalravelApplication) EditorActivity.this.getApplicationContext()).getEquation();


            // A send needs a song plus either at least one chosen friend or all friends selected.
            if ((equation.getFriends().size() > 0 || equation.allSelected()) && equation.getSong() != null) {
                ((CalravelApplication) EditorActivity.this.getApplication()).getFriendList();
/////////// POST MESSAGE
                String paramString = "[";
                RequestParams params = new RequestParams();
                // The song is identified by its ID and its source, both sent as decimal strings.
                params.add("songID", Integer.toString(equation.getSong().getID()));
                params.add("sourceID", Integer.toString(equation.getSong().getSource()));

                // The record file is attached only when a path exists and the file is found.
                // Otherwise the request goes out without a Record part.
                try {
                    params.put("Record", new File(equation.getRecordPath()));
                } catch (FileNotFoundException PATH_NOT_FOUND) {

                } catch (NullPointerException nullPointerException) {

                }

                CheckBox checkBox_sendtoMe = (CheckBox) EditorActivity.this.findViewById(R.id.checkBox_sendtome);
                // sendToMe is sent only when the box is checked and is left out otherwise.
                if (checkBox_sendtoMe.isChecked())
                    params.add("sendToMe", "1");


                // Selecting everyone sends sendToAll instead of an alarms list.
                if (equation.allSelected()) {
                    params.add("sendToAll", "1");
                    Toast.makeText(EditorActivity.this, "all", Toast.LENGTH_SHORT);
                } else {
                    for (Friend f : equation.getFriends()) {
                        // A comma is added before every ID except the first. Friends with alarm
                        // IDs 12 and 40 give "[12,40]", and a single friend gives "[12]".
                        if (!paramString.equals("[")) {
                            paramString = paramString.concat(",");
                        }
                        paramString = paramString.concat(Integer.toString(f.getAlarmID()));
                    }
                    paramString = paramString.concat("]");
                    params.add("alarms", paramString);

                }
                // The user's Calravel token is formatted into the messages service path taken from
                // the string resources.
                CalravelRestClient.post(String.format(getString(R.string.calravel_service_alarms_messages), ((CalravelApplication) EditorActivity.this.
                                getApplicationContext()).
                                getCalravelToken())
                        , params,
                        new PostMessageResponseHandler(),
                        EditorActivity.this
                );

            } else {
                // Friends are checked first, so with neither friends nor a song only the no-friend
                // message shows, unless everyone is selected. On this path the dialog opened above
                // stays up, showing the reason.
                if (equation.getFriends().size() == 0 && !equation.allSelected()) {
                    progress.setMessage(getApplicationContext().getString(R.string.equation_msg_noFriendSelected));
                } else if (equation.getSong() == null) {
                    progress.setMessage(getApplicationContext().getString(R.string.equation_msg_noSongSelected));

                }
            }
        }
    }

    class RecordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The recorder stores its result in the Equation, and updateEquationRecord picks it up
            // on resume.
            Intent intent = new Intent(EditorActivity.this, RecorderActivity.class);
            EditorActivity.this.startActivity(intent);
        }
    }

    /**
     * Sets the friend on the Equation returned by getNewEquation before launching, so the first
     * onResume shows that friend alone.
     */
    public static void start(Context p_context, Friend p_friend) {
        ((CalravelApplication) p_context.getApplicationContext()).getNewEquation().setFriend(p_friend);
        EditorActivity.start(p_context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the screen from a context that is not an activity.
     */
    public static void start(Context p_context) {
        p_context.startActivity(
                new Intent(p_context, EditorActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
