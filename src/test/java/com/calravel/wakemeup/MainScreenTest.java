/*
 * Robolectric tests of the main screen and its related screens: the clock and alarm toggle, the
 * three-page pager, the history list with its paging, likes and playback, the suggestions and
 * followers lists, notifications, the update button, settings and friend selection. Most tests
 * start through main(), which creates and signs in a fresh account kept in mMe, builds the
 * activity and idles the looper once. Other accounts act through AppTestCase's server helpers.
 * Results are checked in the app's state and started intents, and on the stub server through
 * serverText or its request log. A system property set by one test is cleared after every test.
 */
package com.calravel.wakemeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.activities.LogUserActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.activities.PostAlarmActivity;
import com.calravel.wakemeup.activities.PreferencesActivity;
import com.calravel.wakemeup.activities.SelectionFriendsActivity;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.customResponseHandlers.MeInfoJsonResponseHandler;
import com.calravel.wakemeup.fragment.FollowersFragment;
import com.calravel.wakemeup.fragment.SuggestionFragment;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.services.StartAlarmService;
import com.calravel.wakemeup.structure.Friend;
import com.calravel.wakemeup.structure.Song;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import de.greenrobot.event.EventBus;

public class MainScreenTest extends AppTestCase {

    /**
     * Account that main() or a test signed in; its token is used to read that account's data back
     * from the server.
     */
    private JSONObject mMe;

    @After
    public void resetServerBuild() {
        // Set by the update-button test to make the server report a newer build; clearing it keeps
        // later tests on the default build.
        System.clearProperty("calravel.server.build");
    }

    private MainFragmentActivity main(Intent intent) throws Exception {
        // A new account per test, so history and friend lists start empty.
        mMe = newAccount("me");
        signIn(mMe);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // One idle pass, so work posted during setup, such as replies that already arrived, runs
        // before the test checks views.
        waitFor(() -> true);
        return activity;
    }

    private MainFragmentActivity main() throws Exception {
        return main(new Intent(app(), MainFragmentActivity.class));
    }

    private static void drawer(MainFragmentActivity activity, int item) {
        ListView menu = (ListView) activity.findViewById(R.id.listView_navigationMenu);
        // Builds the menu row from the adapter and passes the position as the id too; the idle
        // lets the resulting page change or fragment transaction apply.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTheAlarmTabAmongThreeAndTheDrawer() throws Exception {
        MainFragmentActivity activity = main();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager_presentation);
        // Three pages, History at 0 and Radios at 2; the screen opens on page 1, the one holding
        // the clock.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("History", pager.getAdapter().getPageTitle(0));
        assertEquals("Radios", pager.getAdapter().getPageTitle(2));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.layout_clock).isShown());
        assertEquals(5, ((ListView) activity.findViewById(R.id.listView_navigationMenu)).getAdapter().getCount());

        // Drawer entry 2 switches the pager to History rather than replacing the content.
        drawer(activity, 2);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void settingTheTimeStoresItAndArmsTheAlarms() throws Exception {
        MainFragmentActivity activity = main();
        activity.findViewById(R.id.layout_clock).performClick();
        // Clicking the clock opens a TimePickerDialog, which is the latest dialog shadowed.
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        assertEquals(7, app().getAlarmHour());
        assertEquals(30, app().getAlarmMinute());
        assertTrue(app().getAlarmOn());
        // Robolectric records started services without running them, so the service is built and
        // started by hand below.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(StartAlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(StartAlarmService.class, service).create().startCommand(0, 1);

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Expected ring time is today at 7:30:00.000, moved to tomorrow when that moment has
        // passed; at 08:00 it is the next day's 7:30.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 7);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.getTimeInMillis() <= System.currentTimeMillis()) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        long ring = expected.getTimeInMillis();
        boolean ringArmed = false;
        boolean wifiArmed = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Two alarms must exist: one at the ring time and one 40000 ms (40 s) earlier, which
            // the test calls the wifi alarm.
            ringArmed |= alarm.getTriggerAtMs() == ring;
            wifiArmed |= alarm.getTriggerAtMs() == ring - 40000;
        }
        assertTrue(ringArmed && wifiArmed);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The new time must also reach the server.
        waitFor(() -> sServer.requestLog().contains("/service/alarm/index.php/me/setalarm"));
    }

    @Test
    public void setAlarmRequestSetsTheTimeOnce() throws Exception {
        mMe = newAccount("me");
        signIn(mMe);
        // A SET_ALARM intent with hour and minute extras sets the time while the activity is
        // created.
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent("android.intent.action.SET_ALARM").setClass(app(), MainFragmentActivity.class)
                        .putExtra("android.intent.extra.alarm.HOUR", 6).putExtra("android.intent.extra.alarm.MINUTES", 45)).setup();
        assertEquals(6, app().getAlarmHour());
        assertEquals(45, app().getAlarmMinute());
        // After the hour is changed and the activity paused and resumed, it is still 8, so the
        // intent's extras were applied only once.
        app().setAlarmHour(8);
        controller.pause().resume();
        assertEquals(8, app().getAlarmHour());
    }

    @Test
    public void toggleSwitchesTheAlarmAndWarnsOnSonyDevices() throws Exception {
        // The warning dialog appears only for this manufacturer; the finally block restores the
        // default value so later tests do not see it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Sony");
        try {
            MainFragmentActivity activity = main();
            activity.findViewById(R.id.image_toogle_alarm).performClick();
            assertTrue(app().getAlarmOn());
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.dialog_title_warning), shadowOf(warning).getTitle().toString());

            // A second click turns the alarm off again.
            activity.findViewById(R.id.image_toogle_alarm).performClick();
            assertFalse(app().getAlarmOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        }
    }

    @Test
    public void radiosListTheServersAndATapMakesOneTheDefault() throws Exception {
        MainFragmentActivity activity = main();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The radios come from the server; the wait ends once the grid holds three.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // A click at position 1 with no view makes the radio with id 2 the default.
        grid.performItemClick(null, 1, 1);
        int radioId = app().getDefaultRadioID();
        assertEquals(2, radioId);
        waitFor(() -> {
            // Polls the server's playlist until its last entry carries the chosen radio.
            JSONArray playlist = new JSONArray(serverText("/service/alarm/index.php/me/playlist", "calravelToken", token(mMe), "defaultRadio", "0"));
            return playlist.getJSONObject(playlist.length() - 1).getInt("RadioID") == radioId;
        });
    }

    @Test
    public void historyShowsAMessageThatCanBeLikedAndForwarded() throws Exception {
        JSONObject friend = newAccount("friend");
        MainFragmentActivity activity = main();
        // The signed-in account subscribes to the friend, so the friend's message below is
        // accepted.
        subscribe(mMe, friend);
        sendMessage(friend, mMe, 2);
        activity.finish();
        // A new activity is built so the history is loaded after the message exists.
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.calravel_list_view);
        waitFor(() -> findRow(list, "Rise and Shine") != null);

        View row = row(list, "Rise and Shine");
        // A click expands the row; it is fetched again because only a newly built view reflects
        // the expanded state.
        row.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View expanded = row(list, "Rise and Shine");
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.include_history_expand).getVisibility());

        // Like and then unlike, each confirmed by polling the history the server returns for this
        // account.
        expanded.findViewById(R.id.floatingActionButton_like).performClick();
        waitFor(() -> serverText("/service/alarm/index.php/history", "calravelToken", token(mMe)).contains("\"IsLiked\":1"));
        expanded.findViewById(R.id.floatingActionButton_unlike).performClick();
        waitFor(() -> serverText("/service/alarm/index.php/history", "calravelToken", token(mMe)).contains("\"IsLiked\":0"));

        // Forwarding opens the editor with the message's song already in the equation.
        expanded.findViewById(R.id.floatingActionButton_forward).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Rise and Shine", app().getEquation().getSong().getName());
    }

    @Test
    public void historyLoadsPageAfterPageUntilItsEnd() throws Exception {
        JSONObject friend = newAccount("friend");
        MainFragmentActivity activity = main();
        // Twelve messages with songs 1 to 6 twice (i % 6).
        for (int i = 0; i < 12; i++) {
            sendMessage(friend, mMe, 1 + i % 6);
        }
        activity.finish();
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.calravel_list_view);
        // The first page gives 10 rows, plus one for the footer, since the list's adapter counts
        // footers.
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);

        scrollToEnd(list);
        // Scrolling to the end loads the last 2 rows, giving 12 plus the footer.
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        scrollToEnd(list);
        // A further scroll finds no more pages and the footer goes, so the count drops to exactly
        // 12.
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void historyRetriedAfterAFailedPageGoesOnPaging() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network and a user id no account has: the history shows its no-internet row.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().setUserID(Integer.MAX_VALUE);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.calravel_list_view);
        String noInternet = activity.getString(R.string.textView_error_nointernet);
        waitFor(() -> findRow(list, noInternet) != null);

        // The network comes back and a real account is signed in with 12 messages waiting, so the
        // retry can load real pages.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        JSONObject friend = newAccount("friend");
        mMe = newAccount("me");
        signIn(mMe);
        for (int i = 0; i < 12; i++) {
            sendMessage(friend, mMe, 1 + i % 6);
        }
        // A tap on the error row retries; paging must then go on as usual, 10 rows then 12.
        row(list, noInternet).performClick();
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
    }

    @Test
    public void historyPlaysTheSongOfARowSelectedAfterAnotherRowsRecord() throws Exception {
        JSONObject friend = newAccount("friend");
        MainFragmentActivity activity = main();
        // First message, song 2, from the friend; the second is sent below by the app itself while
        // signed in as the friend.
        sendMessage(friend, mMe, 2);
        signIn(friend);
        File record = File.createTempFile("record", ".3gp");
        record.deleteOnExit();
        Equation equation = app().getNewEquation();
        // The friend entry is built from the JSON fields UserID and AlarmID, pointing at mMe's
        // account and alarm.
        equation.setFriend(new Friend(new JSONObject().put("UserID", mMe.getInt("UID")).put("AlarmID", mMe.getInt("AlarmID"))));
        // selectAll(false) is called before the message is sent, so the message goes to the single
        // friend set above, with song 4 and a temporary record file.
        equation.selectAll(false);
        equation.setSong(new Song(new JSONObject().put("id", 4).put("Source", 1)));
        equation.setRecord(record.getPath());
        Robolectric.buildActivity(EditorActivity.class).setup().get().findViewById(R.id.imageView_button_wakeme).performClick();
        // Waits until the server holds both messages in mMe's history before signing back in as
        // mMe.
        waitFor(() -> new JSONArray(serverText("/service/alarm/index.php/history", "calravelToken", token(mMe))).length() == 2);
        signIn(mMe);
        activity.finish();
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.calravel_list_view);
        waitFor(() -> findRow(list, "Wake Me Up Gently") != null && findRow(list, "Rise and Shine") != null);

        // Selects the row with the record and presses its author-message button, then selects the
        // other row.
        row(list, "Wake Me Up Gently").performClick();
        row(list, "Wake Me Up Gently").findViewById(R.id.imageView_history_author_message).performClick();
        row(list, "Rise and Shine").performClick();
        // Gives the shadow player a duration of 1000 ms and no preparation delay for song 2's
        // address; without registered info it cannot play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/media/songs/2.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View song = row(list, "Rise and Shine");
        song.findViewById(R.id.imageView_historyPlay).performClick();
        // The stop button becoming visible shows that playback of the second row started.
        waitFor(() -> song.findViewById(R.id.imageView_historyStop).getVisibility() == View.VISIBLE);
    }

    private static void scrollToEnd(ListView list) {
        android.widget.AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        int total = list.getAdapter().getCount();
        // Reports the last 5 of total rows as visible, as in (11 - 5, 5, 11), and then the idle
        // scroll state, so the listener sees the end of the list being reached.
        listener.onScroll(list, total - 5, 5, total);
        listener.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void emptyHistoryOffersToShareTheAlarm() throws Exception {
        MainFragmentActivity activity = main();
        View footer = activity.findViewById(R.id.relativeLayout_visiblefooter);
        // With no messages, the footer shows the empty-history text, and a tap opens the screen
        // that shares the alarm.
        assertTrue(shows(footer, activity.getString(R.string.history_empty_msg)));
        footer.performClick();
        assertEquals(PostAlarmActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void suggestionsSubscribeThenUnsubscribeOnceConfirmed() throws Exception {
        JSONObject friend = newAccount("friend");
        MainFragmentActivity activity = main();
        // Drawer entry 3 puts the suggestion fragment in the content frame.
        drawer(activity, 3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SuggestionFragment);
        ListView list = (ListView) activity.findViewById(R.id.listView_searchList);
        waitFor(() -> findRow(list, friend.getString("name")) != null);

        row(list, friend.getString("name")).findViewById(R.id.button_subscribe).performClick();
        // The server's friend list must show the subscription.
        waitFor(() -> friends().toString().contains("\"Subscribing\":1"));

        row(list, friend.getString("name")).findViewById(R.id.button_unsubscribe).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation leaves the subscription; it is checked at once, since no
        // request is expected.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(friends().toString().contains("\"Subscribing\":1"));
        row(list, friend.getString("name")).findViewById(R.id.button_unsubscribe).performClick();
        // Confirming removes it, which empties the server's friend list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> friends().length() == 0);

        // Its view made again, as the back stack does
        Fragment suggestions = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // executePendingTransactions applies each commit at once, so the view is destroyed before
        // it is recreated.
        activity.getSupportFragmentManager().beginTransaction().detach(suggestions).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().beginTransaction().attach(suggestions).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // After the view is made again, the fragment must still be registered on the default
        // EventBus.
        assertTrue(EventBus.getDefault().isRegistered(suggestions));
    }

    @Test
    public void followersAreListedAndATapWritesToThem() throws Exception {
        JSONObject follower = newAccount("follower");
        MainFragmentActivity activity = main();
        // The follower subscribes to mMe, so it appears under drawer entry 4.
        subscribe(follower, mMe);
        drawer(activity, 4);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FollowersFragment);
        ListView list = (ListView) activity.findViewById(R.id.listView_searchList);
        waitFor(() -> findRow(list, follower.getString("name")) != null);

        row(list, follower.getString("name")).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The tapped follower becomes the first friend of the equation and not everyone is
        // selected.
        assertEquals(follower.getInt("AlarmID"), app().getEquation().getFriends().get(0).getAlarmID());
        assertFalse(app().getEquation().allSelected());
    }

    @Test
    public void notificationTapsCancelTheSnoozeOrCloseTheScreen() throws Exception {
        signIn(newAccount("me"));
        // Shows the snooze notification, which the test expects under id 1.
        new com.calravel.wakemeup.notifications.Notification(app()).showNotifSnoozeON();
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app(), MainFragmentActivity.class).putExtra("ctx", "CANCEL_SNOOZE")).setup();
        assertFalse(controller.get().isFinishing());
        android.app.NotificationManager notifications = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));

        // A later FINISH extra, delivered through newIntent, makes the activity finish.
        controller.newIntent(new Intent(app(), MainFragmentActivity.class).putExtra("ctx", "FINISH"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void updateButtonShowsOnlyForANewerServerBuild() throws Exception {
        MainFragmentActivity activity = main();
        // Waits for the version request, then idles once more so its reply is handled before the
        // button is checked.
        waitFor(() -> sServer.requestLog().contains("/debug/service/version/index.php/getversion"));
        waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.floatingActionButton_update_apk).getVisibility());

        // With the property at "2", a new activity must show the update button.
        System.setProperty("calravel.server.build", "2");
        MainFragmentActivity newer = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(() -> newer.findViewById(R.id.floatingActionButton_update_apk).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logOutGoesBackToSignIn() throws Exception {
        MainFragmentActivity activity = main();
        activity.findViewById(R.id.menu_item_logout).performClick();
        // Logging out resets the user id to 0, marks the app disconnected and opens the sign-in
        // screen.
        assertEquals(0, app().getUserID());
        assertFalse(app().isConnected());
        assertEquals(LogUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileGivesTheAbGroup() throws Exception {
        JSONObject account = newAccount("odd");
        // Creates accounts until the UID is odd, so UID 8 is skipped and UID 9 used; the test
        // expects an odd UID to give group B.
        while (account.getInt("UID") % 2 == 0) {
            account = newAccount("odd");
        }
        signIn(account);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Requests the profile directly with the response handler that stores the group in the
        // preferences.
        CalravelRestClient.get(R.string.calravel_service_user_me_info, null, new MeInfoJsonResponseHandler(activity), activity);
        waitFor(() -> "B".equals(app().getPreferences().getABTesting()));
    }

    @Test
    public void debugModeUsesTheAlternateServerAndResetsTooltips() throws Exception {
        // A consumed tooltip must be forgotten by debugMode, which also sets the snooze to 1.
        app().setConsumedTooltip(R.string.tooltip_text_setalarm);
        app().debugMode();
        assertEquals(1, app().getPreferences().getSnooze());
        assertFalse(app().isConsumedTooltip(R.string.tooltip_text_setalarm));
        main();
        // After that, requests go under the /debug prefix, as the history request shows.
        waitFor(() -> sServer.requestLog().contains("/debug/service/alarm/index.php/history"));
    }

    @Test
    public void tooltipAndPopUpShowUntilConsumed() throws Exception {
        MainFragmentActivity activity = main();
        View decor = activity.getWindow().getDecorView();
        // A first launch shows both the clock tooltip and the history popup.
        assertTrue(shows(decor, activity.getString(R.string.tooltip_text_setalarm)));
        assertTrue(shows(decor, activity.getString(R.string.textView_popup_text_history)));
        activity.findViewById(R.id.layout_clock).performClick();
        // Clicking the clock and then the got-it button consumes both, so a second activity shows
        // neither.
        activity.findViewById(R.id.button_gotit).performClick();

        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        View decorAgain = again.getWindow().getDecorView();
        assertFalse(shows(decorAgain, activity.getString(R.string.tooltip_text_setalarm)));
        assertFalse(shows(decorAgain, activity.getString(R.string.textView_popup_text_history)));
    }

    @Test
    public void feedbackOpensHockeyAppsScreen() throws Exception {
        MainFragmentActivity activity = main();
        activity.findViewById(R.id.feedback).performClick();
        // The feedback button starts the feedback activity of the HockeyApp library.
        assertEquals("net.hockeyapp.android.FeedbackActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static PreferencesActivity.MyPreferenceFragment settings(PreferencesActivity activity) {
        // The settings fragment uses the framework FragmentManager, not the support one, and is
        // hosted in android.R.id.content.
        return (PreferencesActivity.MyPreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsStoreTheSnoozeAndSendTheDescription() throws Exception {
        JSONObject follower = newAccount("follower");
        signIn(mMe = newAccount("me"));
        subscribe(follower, mMe);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceScreen screen = settings(activity).getPreferenceScreen();

        // Positions index the preference screen's list; position 1 opens the snooze dialog.
        screen.onItemClick(null, null, 1, 0);
        AlertDialog snooze = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) snooze.findViewById(R.id.numberPicker_snoozeLenght);
        // The change from 5 to 12 is delivered by calling the picker's listener, since the dialog
        // acts on the listener's value.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 12);
        snooze.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12, app().getPreferences().getSnooze());
        // The summary is rebuilt from the stored value, 12 giving "12 minutes".
        assertEquals("12 minutes", settings(activity).findPreference("parameter_snooze").getSummary());

        // Position 4 opens the description dialog; the text must reach the server, where the
        // follower sees it in its friend list.
        screen.onItemClick(null, null, 4, 0);
        AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) description.findViewById(R.id.editText_profilDescription)).setText("Early bird");
        description.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Early bird", app().getPreferences().getDescription());
        waitFor(() -> serverText("/service/user/index.php/me/calravelFriends", "calravelToken", token(follower)).contains("Early bird"));
    }

    @Test
    public void pickedPictureIsUploadedAndBecomesTheIcon() throws Exception {
        signIn(mMe = newAccount("me"));
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesActivity.MyPreferenceFragment settings = settings(activity);
        Preference picture = settings.findPreference("parameter_profilpicture");
        // Choosing the existing-photo option starts a GET_CONTENT picker.
        picture.getOnPreferenceChangeListener().onPreferenceChange(picture, "Choose a existing photo");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served by the shadow content resolver under a media URI, standing as
        // the picked photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));

        // The pick is delivered with request code 2 and RESULT_OK; the server must then hand out
        // the same bytes at the account's picture address, and the preference gets an icon.
        settings.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo));
        String url = "http://127.0.0.1:8089/media/pictures/" + mMe.getInt("UID") + ".png";
        waitFor(() -> Arrays.equals(png.toByteArray(), download(url)));
        waitFor(() -> picture.getIcon() != null);
    }

    @Test
    public void friendSelectionWakesAllFollowers() throws Exception {
        JSONObject follower = newAccount("follower");
        signIn(mMe = newAccount("me"));
        subscribe(follower, mMe);
        SelectionFriendsActivity activity = Robolectric.buildActivity(SelectionFriendsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView_searchList);
        waitFor(() -> findRow(list, follower.getString("name")) != null);

        // Deselecting first makes the wake-all button's effect visible: afterwards everyone is
        // selected and the editor is started.
        app().getEquation().selectAll(false);
        activity.findViewById(R.id.floatingActionButton_wakeupAll).performClick();
        assertTrue(app().getEquation().allSelected());
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
