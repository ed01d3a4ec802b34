/*
 * Tests the message-sending side of the app against the test server: picking a song, recording a
 * voice note, sending through the editor to friends, sharing on Facebook and the RequestCalravel
 * calls. Most tests first create accounts and sign one in, then set up the app's current Equation
 * (friend, song, record) before starting the screen that reads it. Results are checked on the
 * server through playlistOf and serverText rather than on screen. Facebook sessions are opened
 * from made-up test tokens, and the server is told of them, so publishing can run without the
 * SDK's login screen.
 */
package com.calravel.wakemeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.activities.PostAlarmActivity;
import com.calravel.wakemeup.activities.RecorderActivity;
import com.calravel.wakemeup.activities.SearchSongActivity;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.structure.Friend;
import com.calravel.wakemeup.structure.Song;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class WakeUpTest extends AppTestCase {

    /**
     * Reads the account's playlist from the server with the account's token, as a JSON array whose
     * entries tests check by index.
     */
    private static JSONArray playlistOf(JSONObject account) throws Exception {
        return new JSONArray(serverText("/service/alarm/index.php/me/playlist", "calravelToken", token(account), "defaultRadio", "1"));
    }

    @Test
    public void songIsSearchedPreviewedAndPicked() throws Exception {
        signIn(newAccount("me"));
        ActivityController<SearchSongActivity> controller = Robolectric.buildActivity(SearchSongActivity.class,
                new Intent(app(), SearchSongActivity.class).putExtra("IsSearchSelected", false)).setup();
        SearchSongActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listView_new_list);
        // The unfiltered list shows six songs before any search.
        waitFor(() -> list.getAdapter().getCount() == 6);

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "early birds"));
        // The search narrows the list to two rows, one of them Coffee Time, and the title takes
        // the query.
        waitFor(() -> list.getAdapter().getCount() == 2 && findRow(list, "Coffee Time") != null);
        assertEquals("Search for early birds", activity.getTitle().toString());

        // Gives the second song's stream a duration of 1000 ms and a preparation delay of 2000 ms,
        // so a play click that blocked on preparing would take at least 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/media/songs/3.wav"), new ShadowMediaPlayer.MediaInfo(1000, 2000));
        idle();
        android.view.View row = list.getChildAt(1);
        list.performItemClick(row, 1, 1);
        long clicked = SystemClock.uptimeMillis();
        row.findViewById(R.id.imageView_play).performClick();
        waitFor(() -> row.findViewById(R.id.imageView_stop).getVisibility() == android.view.View.VISIBLE);
        // The screen was not held while the stream prepared
        assertTrue(SystemClock.uptimeMillis() - clicked < 2000);

        row.findViewById(R.id.imageView_check).performClick();
        // Checking a row stores that song in the app's Equation and opens the editor, started from
        // the application context.
        assertEquals("Coffee Time", app().getEquation().getSong().getName());
        assertEquals(EditorActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchThatLaunchesTheScreenIsShown() throws Exception {
        signIn(newAccount("me"));
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app(), SearchSongActivity.class)
                .putExtra("IsSearchSelected", false).putExtra(SearchManager.QUERY, "early birds");
        SearchSongActivity activity = Robolectric.buildActivity(SearchSongActivity.class, search).setup().get();
        // The query in the launching intent is applied at creation, not only through a later new
        // intent.
        assertEquals("Search for early birds", activity.getTitle().toString());
    }

    @Test
    public void editorSendsTheSongAndTheRecordToTheChosenFriend() throws Exception {
        JSONObject me = newAccount("me");
        JSONObject friend = newAccount("friend");
        subscribe(friend, me);
        signIn(me);
        File record = File.createTempFile("record", ".3gp");
        record.deleteOnExit();
        // Four known bytes, so the download below can prove the record reached the server intact.
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        Equation equation = app().getNewEquation();
        equation.setFriend(asFriend(friend));
        // Clears the other selections, so the chosen friend is the only recipient.
        equation.selectAll(false);
        equation.setSong(new Song(new JSONObject().put("id", 4).put("Source", 1).put("Name", "Wake Me Up Gently")));
        equation.setRecord(record.getPath());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.imageView_button_wakeme).performClick();
        // The friend's playlist grows to three entries, and the editor finishes once sending is
        // done.
        waitFor(() -> playlistOf(friend).length() == 3);
        assertTrue(editor.isFinishing());
        JSONArray playlist = playlistOf(friend);
        // The record comes first in the playlist and the song second.
        String recordUrl = playlist.getJSONObject(0).getString("StreamURL");
        assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, download(recordUrl)));
        assertEquals("Wake Me Up Gently", playlist.getJSONObject(1).getString("Name"));
        assertEquals(me.getString("name"), playlist.getJSONObject(1).getString("AuthorName"));
        JSONObject received = new JSONArray(serverText("/service/alarm/index.php/history", "calravelToken", token(friend))).getJSONObject(0);
        assertEquals(recordUrl, received.getJSONObject("Record").getString("StreamURL"));
        // The sender's own playlist stays at one entry, since "send to me" is not checked here.
        assertEquals(1, playlistOf(me).length());
    }

    @Test
    public void editorSendsToAllFollowersAndToMe() throws Exception {
        JSONObject me = newAccount("me");
        JSONObject first = newAccount("first");
        JSONObject second = newAccount("second");
        subscribe(first, me);
        subscribe(second, me);
        signIn(me);
        Equation equation = app().getNewEquation();
        // Only the song ID is given; the name asserted below, Morning Light, comes from the
        // server.
        equation.setSong(new Song(new JSONObject().put("id", 1).put("Source", 1)));

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // The friend list has to be loaded before sending, so both followers are known as
        // recipients.
        waitFor(() -> app().getFriendList() != null);
        editor.findViewById(R.id.checkBox_sendtome).performClick();
        editor.findViewById(R.id.imageView_button_wakeme).performClick();
        waitFor(() -> playlistOf(me).length() == 2);
        assertEquals("Morning Light", playlistOf(first).getJSONObject(0).getString("Name"));
        assertEquals("Morning Light", playlistOf(second).getJSONObject(0).getString("Name"));
    }

    @Test
    public void editorSaysWhenNoFriendOrNoSongIsChosen() throws Exception {
        signIn(newAccount("me"));
        Equation equation = app().getNewEquation();
        equation.selectAll(false);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.imageView_button_wakeme).performClick();
        // With no friend selected, the editor reports that first, before looking at the song.
        assertEquals(editor.getString(R.string.equation_msg_noFriendSelected), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A friend is now set but still no song, so the song message comes next.
        equation.setFriend(new Friend(new JSONObject().put("UserID", 1).put("AlarmID", 1001)));
        editor.findViewById(R.id.imageView_button_wakeme).performClick();
        assertEquals(editor.getString(R.string.equation_msg_noSongSelected), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void recorderKeepsTheVoiceRecordForTheEditor() throws Exception {
        signIn(newAccount("me"));
        app().getNewEquation();
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        recorder.findViewById(R.id.imageView_button_rec).performClick();
        recorder.findViewById(R.id.imageView_button_stop).performClick();
        recorder.findViewById(R.id.imageView_button_check).performClick();
        // Check stores the recording's path in the Equation before opening the editor.
        assertNotNull(app().getEquation().getRecordPath());
        assertEquals(EditorActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableRecordLeavesTheRecorderFreeToRecord() throws Exception {
        signIn(newAccount("me"));
        app().getNewEquation();
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // Reads the recorder's private path so that playing that file can be made to throw an
        // IOException.
        String path = ReflectionHelpers.getField(recorder, "_recordPath");
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        recorder.findViewById(R.id.imageView_button_play).performClick();
        recorder.findViewById(R.id.imageView_button_rec).performClick();
        // Recording still starts after the failed playback.
        assertTrue(ReflectionHelpers.<Boolean>getField(recorder, "_isRecording"));
    }

    /** A Facebook session, open with publish permission, whose token the server has seen with the user's. */
    private static void openFacebookSession(String token) throws Exception {
        // The token is valid for one hour (3600000 ms) and carries publish permission, then the
        // server is told of it with the user's own token.
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000),
                new Date(), AccessTokenSource.TEST_USER, Arrays.asList("publish_actions"));
        Session.openActiveSessionWithAccessToken(app(), accessToken, null);
        idle();
        serverText("/service/user/index.php/me/calravelFriends", "calravelToken", app().getCalravelToken(), "facebookToken", token);
    }

    @Test
    public void sharedAlarmIsPostedAndTheAlarmScreenSaysSent() throws Exception {
        JSONObject me = newAccount("me");
        signIn(me);
        openFacebookSession("token-" + me.getString("name"));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.findViewById(R.id.floatingActionButton_post_alarm).performClick();
        Intent post = shadowOf(main).getNextStartedActivityForResult().intent;

        PostAlarmActivity activity = Robolectric.buildActivity(PostAlarmActivity.class, post).setup().get();
        ((EditText) activity.findViewById(R.id.editText_message)).setText("Réveille-moi à 7h \u2600");
        activity.findViewById(R.id.button_publishFB).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Reads the server's in-memory user by reflection; its posts list must hold exactly the
        // message, with its accents and sun sign intact.
        Object user = ReflectionHelpers.<java.util.Map<Integer, Object>>getField(sServer, "mUsers").get(me.getInt("UID"));
        assertEquals(Collections.singletonList("Réveille-moi à 7h \u2600"), ReflectionHelpers.getField(user, "posts"));

        // Feeding RESULT_OK back to the main screen is what makes it show the sent text.
        shadowOf(main).receiveResult(post, Activity.RESULT_OK, null);
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.toast_msg_sent)));
    }

    @Test
    public void publishPermissionIsAskedAgainAfterACancel() throws Exception {
        signIn(newAccount("me"));
        // The session only has the email permission, so publishing needs a new permission request.
        Session.openActiveSessionWithAccessToken(app(), AccessToken.createFromExistingAccessToken("token-read",
                new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.TEST_USER, Arrays.asList("email")), null);
        idle();
        PostAlarmActivity activity = Robolectric.buildActivity(PostAlarmActivity.class).setup().get();
        FacebookRequest.requestPublishPermissions(Session.getActiveSession(), activity);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The request is cancelled; asking again must still start the permission screen.
        Session.getActiveSession().onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null);
        idle();
        FacebookRequest.requestPublishPermissions(Session.getActiveSession(), activity);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sharingWithoutAFacebookSessionRunsUpToTheSdkLoginRequest() throws Exception {
        signIn(newAccount("me"));
        PostAlarmActivity activity = Robolectric.buildActivity(PostAlarmActivity.class).setup().get();
        activity.findViewById(R.id.button_publishFB).performClick();
        // With no open session, sharing starts the SDK's login screen.
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void publicCallsForwardAMessageAndFetchThePicture() throws Exception {
        JSONObject me = newAccount("me");
        JSONObject friend = newAccount("friend");
        JSONObject other = newAccount("other");
        sendMessage(friend, me, 5);
        signIn(me);
        openFacebookSession("token-" + me.getString("name"));
        int messageId = new JSONArray(serverText("/service/alarm/index.php/history", "calravelToken", token(me))).getJSONObject(0).getInt("id");

        RequestCalravel request = new RequestCalravel(app());
        // Forwards the received message to the other account by its alarm ID; its playlist reaches
        // two entries.
        request.executeValidateMessage(other.getInt("AlarmID"), messageId, null);
        waitFor(() -> playlistOf(other).length() == 2);
        // The same friend is listed twice; the test waits for that friend's playlist to reach
        // three entries.
        request.executeValidateMessage(Arrays.asList(asFriend(friend), asFriend(friend)), messageId, null);
        waitFor(() -> playlistOf(friend).length() == 3);

        // A one-element array lets the callback hand the response body back to the test thread.
        String[] picture = new String[1];
        request.executeGetMyPicture(response -> picture[0] = org.apache.http.util.EntityUtils.toString(response.getEntity()));
        waitFor(() -> picture[0] != null);
        picture[0] = new JSONObject(picture[0]).getString("Picture");
        Bitmap circle = RequestCalravel.getCircleBitmapFromURL(picture[0]);
        // The round picture comes back 64 pixels wide.
        assertEquals(64, circle.getWidth());
        ImageView empty = new ImageView(app());
        URIBitmapWorkerTask.loadBitmap(app(), picture[0], empty, true);
        // The worker task loads the picture asynchronously, so the test waits until the view holds
        // a bitmap.
        waitFor(() -> empty.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) empty.getDrawable()).getBitmap() != null);

        new com.calravel.wakemeup.notifications.Notification(app()).showNotifWaitintMessage(3);
        android.app.NotificationManager notifications = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The count of three appears in the text of the notification with ID 2.
        assertEquals("3 messages waiting for you", shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());
    }

    /**
     * Builds a Friend from the user ID, alarm ID and name that newAccount returned.
     */
    private static Friend asFriend(JSONObject account) throws Exception {
        return new Friend(new JSONObject().put("UserID", account.getInt("UID")).put("AlarmID", account.getInt("AlarmID"))
                .put("UserName", account.getString("name")));
    }
}
