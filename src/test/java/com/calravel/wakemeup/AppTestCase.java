/*
 * Base class for Robolectric tests that drive the app against a local stub server while also
 * acting as other devices on that server. A static setup starts the server once per class loader.
 * A per-test step clears the Mixpanel instance and the Facebook session, which would otherwise
 * outlive each test's fresh application. Helpers create and sign in accounts, post form requests,
 * and build the tokens the server expects. Other helpers run the main looper until a condition
 * holds, and find list rows by the text they show. Most tests call newAccount, then signIn, then
 * build an activity, then use waitFor before checking the server or the views.
 */
package com.calravel.wakemeup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calravel.wakemeup.analytics.Mixpanel;
import com.facebook.Session;
import com.calravel.wakemeup.application.CalravelApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.CalravelServer;

/**
 * Runs the app in Robolectric against the server replacement, on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static, so test classes sharing this class loader reuse one server; it stays null where the
     * constructor hit an already bound port.
     */
    protected static CalravelServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Skips the constructor once a server exists, so the port is bound only once per class
        // loader.
        if (sServer == null) {
            try {
                sServer = new CalravelServer(CalravelServer.PORT);
            } catch (BindException alreadyRunning) {
                // Another sandbox of this run has started it.
            }
        }
    }

    /** Mixpanel's instance and Facebook's session are static, but each test has its own application. */
    @Before
    public void forgetStaticState() {
        // Cleared so that no test reuses an instance bound to an earlier test's application.
        ReflectionHelpers.setStaticField(Mixpanel.class, "mixpanel", null);
        // Closing and clearing the token first keeps the next test from starting with a signed-in
        // session.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    protected static CalravelApplication app() {
        return (CalravelApplication) RuntimeEnvironment.getApplication();
    }

    /** Creates an account on the server, as another device would, and gives its ids. */
    protected static JSONObject newAccount(String prefix) throws Exception {
        // Base 36 of the nano clock keeps names from different calls apart, so each test gets its
        // own history and friends; for example "me" gives something like "me3k9x2f1a".
        String name = prefix + Long.toString(System.nanoTime(), 36);
        return server("/service/user/index.php/user/create", "email", name + "@example.com", "login", name, "passwd", "secret")
                .put("name", name);
    }

    /** Signs the app in as that account. */
    protected static void signIn(JSONObject account) throws Exception {
        app().setUserID(account.getInt("UID"));
        app().setAlarmID(account.getInt("AlarmID"));
    }

    /** A call to the server on behalf of another device; name-value pairs go as form parameters. */
    protected static JSONObject server(String path, String... params) throws Exception {
        return new JSONObject(serverText(path, params));
    }

    protected static String serverText(String path, String... params) throws Exception {
        // setDoOutput makes the connection send the form below as a request body, so every helper
        // call is a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + CalravelServer.PORT + path).openConnection();
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        // Params are read in pairs, so an odd count fails at params[i + 1]; for example ("a", "1",
        // "b", "x y") becomes "a=1&b=x+y".
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // Status 400 and above are read from the error stream, so a failing call returns its body
        // instead of throwing on getInputStream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\A" delimiter makes next() return the whole body as one token; an empty body makes
        // next() throw.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** The first account subscribes to the second one, which can then wake it up. */
    protected static void subscribe(JSONObject account, JSONObject to) throws Exception {
        server("/service/user/index.php/subscriptions/add/" + to.getInt("UID"), "calravelToken", token(account));
    }

    /** A wake-up message with a song of the catalogue, from one account to another. */
    protected static void sendMessage(JSONObject from, JSONObject to, int songId) throws Exception {
        // The sender's token appears both in the path and as calravelToken; alarms is a
        // one-element JSON array of the receiver's AlarmID, such as "[42]".
        server("/service/alarm/index.php/alarms/" + token(from) + "/messages", "calravelToken", token(from),
                "songID", Integer.toString(songId), "sourceID", "1", "alarms", "[" + to.getInt("AlarmID") + "]");
    }

    /** The bytes of a file the server hands out. */
    protected static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports the end with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A token of an account, as the app sends it. */
    protected static String token(JSONObject account) throws Exception {
        // Multiplies the UID as a long, so UID 3 gives "370370367".
        return Long.toString(account.getInt("UID") * 123456789L);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the server's replies come in. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten second deadline, checked only after the condition has failed once, so a condition
        // that holds at once returns after a single idle pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the callbacks that HTTP reply threads posted to the main looper; the
            // condition is checked afterwards, so it sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives the background request threads time to finish before the next poll.
            Thread.sleep(20);
        }
    }

    /** The friends of the signed-in user, as the server has them. */
    protected static JSONArray friends() throws Exception {
        return new JSONArray(serverText("/service/user/index.php/me/calravelFriends", "calravelToken", app().getCalravelToken()));
    }

    /** The row of the list that holds the text, as its adapter makes it. */
    protected static View row(ListView list, CharSequence text) {
        View row = findRow(list, text);
        if (row == null) {
            throw new AssertionError("no row " + text);
        }
        return row;
    }

    protected static View findRow(ListView list, CharSequence text) {
        // Builds each row afresh with a null convertView rather than reading laid-out children, so
        // rows off screen are found too; a list without an adapter yields null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** True when a shown view of the tree holds the text. */
    protected static boolean shows(View view, CharSequence text) {
        // A view that is not VISIBLE hides its whole subtree; matching is by substring, so "Rise"
        // matches "Rise and Shine".
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
