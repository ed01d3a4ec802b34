/*
 * Runs the launcher screen end to end against the test server for the sign-in flows: the intro
 * pages, account creation, logging in, the Facebook button and the first-subscription step. Each
 * test starts the activity through launch(), and most move it to the connection page and drive its
 * alert dialogs through dialog(), type() and the form helpers. mController keeps the running
 * activity so a test can later recreate or destroy it. Names built with System.nanoTime() stay
 * distinct from accounts other tests leave on the same server.
 */
package com.calravel.wakemeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.calravel.wakemeup.activities.LogUserActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.fragment.ConnectionFragment;
import com.calravel.wakemeup.fragment.FirstSubscriptionFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

public class SignInTest extends AppTestCase {

    /**
     * Set by every launch(), so recreate() and destroy() act on the activity the current test
     * started.
     */
    private ActivityController<LogUserActivity> mController;

    /**
     * Uses the package's own launch intent, so the activity starts as it would from the home
     * screen, and setup() takes it through create, start and resume before returning it.
     */
    private LogUserActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        mController = Robolectric.buildActivity(LogUserActivity.class, launcher).setup();
        return mController.get();
    }

    /** The launcher, on its connection page. */
    private LogUserActivity connectionPage() throws Exception {
        LogUserActivity activity = launch();
        ((ViewPager) activity.findViewById(R.id.ViewPager_presentation)).setCurrentItem(4);
        waitFor(() -> activity.findViewById(R.id.buttonView_LogIn) != null);
        return activity;
    }

    /**
     * Returns the most recent alert dialog the app showed, which may already be dismissed, or null
     * before any dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /**
     * Fills and submits the sign-up form without waiting for the reply, so each caller checks the
     * outcome itself.
     */
    private static void createAccount(LogUserActivity activity, String mail, String name, String password) throws Exception {
        activity.findViewById(R.id.buttonView_LogIn).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        AlertDialog dialog = dialog();
        type(dialog, R.id.editText_email, mail);
        type(dialog, R.id.editText_username, name);
        type(dialog, R.id.editText_password, password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a dialog other than the given one, showing the error. */
    private static void assertReopenedWith(AlertDialog previous, int error) throws Exception {
        // A null previous accepts whichever dialog is latest and showing, so the proof then rests
        // on the error text being in its window.
        waitFor(() -> dialog() != previous && dialog().isShowing());
        assertTrue(shows(dialog().getWindow().getDecorView(), dialog().getContext().getString(error)));
    }

    @Test
    public void launcherShowsTheIntroPagesToNobody() throws Exception {
        LogUserActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager_presentation);
        // Five intro pages, the first of which is the one shown.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.presentation_part_1)));
    }

    @Test
    public void launcherOpensTheMainScreenToASignedInUser() throws Exception {
        // With a stored user and alarm ID, the launcher skips the intro, starts the main screen
        // and finishes itself.
        app().setUserID(1);
        app().setAlarmID(1001);
        LogUserActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createdAccountIsSignedInAndOffersFirstSubscriptions() throws Exception {
        // Another account has to exist for the subscription list to have a row to wait for.
        JSONObject other = newAccount("other");
        LogUserActivity activity = connectionPage();
        String name = "newbie" + System.nanoTime();
        createAccount(activity, name + "@example.com", name, "secret");

        // A non-zero user ID is the first sign the server accepted the new account.
        waitFor(() -> app().getUserID() != 0);
        ListView list = (ListView) activity.findViewById(R.id.listView_searchList);
        waitFor(() -> findRow(list, other.getString("name")) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FirstSubscriptionFragment);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.textView_popup_text_subscribeisfun)));
        assertTrue(app().isConnected());
    }

    @Test
    public void invalidAccountFormReopensWithItsError() throws Exception {
        LogUserActivity activity = connectionPage();
        createAccount(activity, "not an email", "longname", "secret");
        // The malformed address is the first error reported, although the user name and password
        // are valid.
        assertReopenedWith(null, R.string.textView_error_mail_invalid);

        AlertDialog reopened = dialog();
        type(reopened, R.id.editText_email, "short@example.com");
        // A four-letter name gets past the email check but is rejected as too short.
        type(reopened, R.id.editText_username, "abcd");
        reopened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertReopenedWith(reopened, R.string.textView_error_username_small);

        reopened = dialog();
        // Five letters pass the name check, so the four-character password is now the field
        // reported.
        type(reopened, R.id.editText_username, "abcde");
        type(reopened, R.id.editText_password, "1234");
        reopened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertReopenedWith(reopened, R.string.textView_error_password_small);
        // Zero means none of the three attempts signed anyone in.
        assertEquals(0, app().getUserID());
    }

    @Test
    public void takenEmailReopensTheFormWithItsError() throws Exception {
        JSONObject taken = newAccount("taken");
        LogUserActivity activity = connectionPage();
        createAccount(activity, taken.getString("name") + "@example.com", "another" + System.nanoTime(), "secret");
        // Captured before the reply, so the wait below needs a newer dialog than the one just
        // sent.
        AlertDialog sent = dialog();
        assertReopenedWith(sent, R.string.textView_error_mail_taken);
        assertEquals(0, app().getUserID());
    }

    @Test
    public void accountReplyAfterLeavingTheScreenShowsNothing() throws Exception {
        JSONObject taken = newAccount("taken");
        // Counting create calls made so far lets the wait below notice the one this test sends,
        // not the ones newAccount made.
        int creates = Collections.frequency(sServer.requestLog(), "/service/user/index.php/user/create");
        LogUserActivity activity = connectionPage();
        createAccount(activity, taken.getString("name") + "@example.com", "another" + System.nanoTime(), "secret");
        // The server answers only once released, so the reply comes after the screen is gone.
        synchronized (sServer) {
            // Holding the server's lock across idle and destroy keeps the reply from being
            // produced until the activity is gone.
            idle();
            mController.pause().stop().destroy();
        }
        waitFor(() -> Collections.frequency(sServer.requestLog(), "/service/user/index.php/user/create") > creates);
        // Gives the late reply time to reach the app before the main looper runs it; the user ID
        // must still be zero afterwards.
        Thread.sleep(200);
        idle();
        assertEquals(0, app().getUserID());
    }

    @Test
    public void accountFormSendsAfterARotation() throws Exception {
        LogUserActivity activity = connectionPage();
        activity.findViewById(R.id.buttonView_LogIn).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        AlertDialog before = dialog();
        // Recreating simulates a rotation; the form comes back as a new dialog, which is the one
        // filled in below.
        mController.recreate();
        idle();
        waitFor(() -> dialog() != before && dialog().isShowing());
        String name = "turned" + System.nanoTime();
        type(dialog(), R.id.editText_email, name + "@example.com");
        type(dialog(), R.id.editText_username, name);
        type(dialog(), R.id.editText_password, "secret");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getUserID() != 0);
    }

    private void logIn(LogUserActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.textView_connection).performClick();
        AlertDialog chooser = dialog();
        // The chooser's first item opens the user-name and password form.
        shadowOf(chooser).clickOnItem(0);
        waitFor(() -> dialog() != chooser && dialog().isShowing());
        AlertDialog login = dialog();
        type(login, R.id.editText_user, user);
        type(login, R.id.editText_password, password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logInOpensTheMainScreen() throws Exception {
        JSONObject account = newAccount("alice");
        LogUserActivity activity = connectionPage();
        logIn(activity, account.getString("name"), "secret");
        waitFor(() -> app().getUserID() == account.getInt("UID"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The alarm ID stored after log-in is the one the server gave the account.
        assertEquals(account.getInt("AlarmID"), app().getAlarmID());
    }

    @Test
    public void wrongPasswordReopensTheLogInWithItsError() throws Exception {
        JSONObject account = newAccount("bob");
        LogUserActivity activity = connectionPage();
        logIn(activity, account.getString("name"), "wrong");
        // dialog() is read before the reply arrives, so it names the form just submitted and the
        // wait needs its replacement.
        assertReopenedWith(dialog(), R.string.textView_error_login_fail);
        // The reopened form keeps the user name that was typed.
        assertEquals(account.getString("name"), ((EditText) dialog().findViewById(R.id.editText_user)).getText().toString());
        assertFalse(app().isConnected());
    }

    @Test
    public void facebookLogInRunsUpToTheSdkLoginRequest() throws Exception {
        LogUserActivity activity = connectionPage();
        activity.findViewById(R.id.buttonView_facebookLogin).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        // Cancelled, with no result
        for (Fragment fragment : ReflectionHelpers.<List<Fragment>>getField(activity.getSupportFragmentManager(), "mActive")) {
            if (fragment instanceof ConnectionFragment) {
                fragment.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
            }
        }
        idle();
        // After the cancel, no second login screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(app().isConnected());
    }

    @Test
    public void firstSubscriptionSubscribesThenGoesToTheMainScreen() throws Exception {
        JSONObject friend = newAccount("friend");
        LogUserActivity activity = launch();
        signIn(newAccount("me"));
        // The account is signed in through the helper, so the connection step is triggered
        // directly, skipping the forms.
        activity.performConnection();
        ListView list = (ListView) activity.findViewById(R.id.listView_searchList);
        waitFor(() -> findRow(list, friend.getString("name")) != null);
        row(list, friend.getString("name")).findViewById(R.id.button_subscribe).performClick();
        // The preference is set as soon as the button is clicked, while the server's friend list
        // is awaited below.
        assertTrue(app().getPreferences().hasSubscribe());
        // The trailing comma keeps the match exact: for UID 1 it does not also match "UserID":12.
        waitFor(() -> friends().toString().contains("\"UserID\":" + friend.getInt("UID") + ","));

        activity.findViewById(R.id.relativeLayout_visiblefooter).performClick();
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
