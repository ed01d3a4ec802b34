package com.calravel.wakemeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.calravel.wakemeup.activities.LogUserActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestCase {

    private LogUserActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(LogUserActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsTheIntroPagesToNobody() throws Exception {
        LogUserActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager_presentation);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.presentation_part_1)));
    }

    @Test
    public void launcherOpensTheMainScreenToASignedInUser() throws Exception {
        app().setUserID(1);
        app().setAlarmID(1001);
        LogUserActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
