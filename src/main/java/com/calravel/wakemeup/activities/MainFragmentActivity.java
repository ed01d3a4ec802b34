/*
 * Hosts the signed-in screen: a pager of tabs from AlarmContextActivity and a navigation drawer.
 * Drawer items switch the pager to a tab, or hide it and put SuggestionFragment or
 * FollowersFragment into content_frame; showTab and showFragment keep exactly one of the two
 * visible. The "ctx" extra of the launching intent, or of a later one through onNewIntent,
 * triggers snooze cancelling, a jump to the history tab, or closing the screen. Logout and
 * feedback buttons live in the drawer.
 */
package com.calravel.wakemeup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.adapter.NavigationAdapter;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.analytics.MixpanelConstants;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.broadcastReceiver.AlarmManagerBroadcastReceiver;
import com.calravel.wakemeup.contextactivities.AlarmContextActivity;
import com.calravel.wakemeup.fragment.FollowersFragment;
import com.calravel.wakemeup.fragment.SuggestionFragment;
import com.calravel.wakemeup.notifications.Notification;

/**
 * Main screen: the history, alarm and radios tabs, and a drawer that also opens the suggestions and
 * the followers.
 */
public class MainFragmentActivity extends DefaultCalravelFragmentActivity {

    /**
     * Page indexes in the pager from AlarmContextActivity, which is a different order from the
     * drawer's items.
     */
    private static final int TAB_HISTORY = 0;
    private static final int TAB_ALARM = 1;
    private static final int TAB_RADIOS = 2;

    private DrawerLayout mDrawerLayout;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mPager = (ViewPager) findViewById(R.id.ViewPager_presentation);
        mPager.setAdapter(new AlarmContextActivity(this).GetPagerManager(getSupportFragmentManager()));
        // The screen opens on the alarm tab.
        mPager.setCurrentItem(TAB_ALARM);

        // Item order follows NavigationAdapter's icons: alarm, radios, history, suggestions, followers.
        NavigationAdapter navigationAdapter = new NavigationAdapter(this, R.layout.drawer_list_item);
        navigationAdapter.add(R.string.tab_alarm);
        navigationAdapter.add(R.string.tab_radios);
        navigationAdapter.add(R.string.tab_history);
        navigationAdapter.add(R.string.tab_suggestions);
        navigationAdapter.add(R.string.tab_followers);
        ListView navigationMenu = (ListView) findViewById(R.id.listView_navigationMenu);
        navigationMenu.setAdapter(navigationAdapter);
        navigationMenu.setOnItemClickListener(new NavigationOnItemClickListener());

        findViewById(R.id.menu_item_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.Track(MainFragmentActivity.this, MixpanelConstants.TRACK.TRACK_LOGOUT, null);
                // After logOut, LogUserActivity finds no connected user and shows sign-in again.
                CalravelApplication.get(MainFragmentActivity.this).logOut();
                startActivity(new Intent(MainFragmentActivity.this, LogUserActivity.class));
                finish();
            }
        });
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                configureAndShowFeedback();
            }
        });

        // The launching intent is handled here, and later intents in onNewIntent.
        manageContext(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        manageContext(intent);
    }

    /**
     * Acts on the "ctx" extra that the notifications and the alarm screen send.
     */
    private void manageContext(Intent intent) {
        // A missing extra is null and matches no branch; calling equals on the literal avoids a
        // NullPointerException.
        String context = intent.getStringExtra("ctx");
        if ("CANCEL_SNOOZE".equals(context)) {
            Analytics.Track(this, MixpanelConstants.TRACK.TRACK_CLICK_NOTIFICATION_SNOOZE, null);
            // Cancels the snooze alarm; AlarmRingTest shows that the daily alarm is kept.
            AlarmManagerBroadcastReceiver.stopSnoozeIntent(this);
            new Notification(this).hideNotifSnoozeON();
        } else if ("CLICK_NOTIF_NEW_MSG".equals(context)) {
            Analytics.Track(this, MixpanelConstants.TRACK.TRACK_CLICK_NOTIFICATION_NEW_MESSAGE, null);
            showTab(TAB_HISTORY);
        } else if ("FINISH".equals(context)) {
            // AlarmRingActivity sends "FINISH" when its stop button is used, which closes this
            // screen.
            finish();
        }
    }

    private void showTab(int pTab) {
        // A fragment in content_frame would cover the pager, so it is removed before a tab is
        // shown.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
        }
        mPager.setVisibility(View.VISIBLE);
        mPager.setCurrentItem(pTab);
    }

    private void showFragment(Fragment pFragment) {
        // replace swaps out any earlier fragment; a fresh instance comes with each drawer choice.
        mPager.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pFragment).commit();
    }

    class NavigationOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Maps drawer positions to page indexes: 0 gives the alarm tab (1), 1 the radios tab
            // (2), and 2 the history tab (0). Position 4 and anything above it opens the
            // followers.
            switch (position) {
                case 0:
                    showTab(TAB_ALARM);
                    break;
                case 1:
                    showTab(TAB_RADIOS);
                    break;
                case 2:
                    showTab(TAB_HISTORY);
                    break;
                case 3:
                    showFragment(new SuggestionFragment());
                    break;
                default:
                    showFragment(new FollowersFragment());
                    break;
            }
            // The drawer closes after every choice.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}
