package com.calravel.wakemeup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.wakemeup.application.CalravelApplication;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.Callable;

import stubserver.CalravelServer;

/**
 * Runs the app in Robolectric against the server replacement, on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static CalravelServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        if (sServer == null) {
            try {
                sServer = new CalravelServer(CalravelServer.PORT);
            } catch (BindException alreadyRunning) {
                // Another sandbox of this run has started it.
            }
        }
    }

    protected static CalravelApplication app() {
        return (CalravelApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the server's replies come in. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** True when a shown view of the tree holds the text. */
    protected static boolean shows(View view, CharSequence text) {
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
