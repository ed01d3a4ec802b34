/*
 * Decides at launch whether to show sign-in. A connected user goes straight to
 * MainFragmentActivity, and this activity finishes. Anyone else sees a five-page pager whose last
 * page is the connection fragment. When the base class reports an opened Facebook session,
 * onSessionStateChange sends the "me" request through that fragment and calls performConnection.
 * performConnection then opens the main screen, or replaces the pager with
 * FirstSubscriptionFragment and a "get started" footer.
 */
package com.calravel.wakemeup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.calravel.wakemeup.FacebookRequest;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.analytics.MixpanelConstants;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.customResponseHandlers.MeInfoJsonResponseHandler;
import com.calravel.wakemeup.fragment.ConnectionFragment;
import com.calravel.wakemeup.fragment.FirstSubscriptionFragment;
import com.calravel.wakemeup.fragment.presentation.Presentation1Fragment;
import com.calravel.wakemeup.fragment.presentation.Presentation2Fragment;
import com.calravel.wakemeup.fragment.presentation.Presentation3Fragment;
import com.calravel.wakemeup.fragment.presentation.Presentation4Fragment;
import com.calravel.wakemeup.restclients.CalravelRestClient;

/**
 * Launcher: the sign-in screen, or straight the main screen for a signed-in user.
 */
public class LogUserActivity extends DefaultCalravelFragmentActivity {

    private ViewPager mPager;
    /**
     * Created once and returned by the adapter for every position from 4 up, so isAdded in
     * onSessionStateChange checks the very fragment the pager shows.
     */
    private ConnectionFragment mConnectionFragment = new ConnectionFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Track(this, MixpanelConstants.TRACK.TRACK_START_APPLICATION, null);

        // Returns before setContentView, so mPager is never set on this path.
        if (CalravelApplication.get(this).isConnected()) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.login_layout);
        mPager = (ViewPager) findViewById(R.id.ViewPager_presentation);
        mPager.setAdapter(new PresentationPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only opened sessions count, and a token refresh (OPENED_TOKEN_UPDATED) is left out so it
        // does not run sign-in again.
        if (session.isOpened() && state != SessionState.OPENED_TOKEN_UPDATED) {
            // Registers the Facebook login on the server; a session reopened from its cached token
            // before the connection page is shown was registered already.
            if (mConnectionFragment.isAdded()) {
                new FacebookRequest(mConnectionFragment).makeMeRequest(session);
            }
            // Runs whether or not the "me" request was sent.
            performConnection();
        }
    }

    /**
     * Completes a sign-in once the ids are stored: push registration, profile to analytics, then
     * the first subscription for an account that follows nobody yet, else the main screen.
     */
    public void performConnection() {
        CalravelApplication app = CalravelApplication.get(this);
        // Push registration runs on every completed sign-in; the AlarmRingTest push test sees it
        // reach the server's setgcm service.
        app.updateRegistrationID();
        CalravelRestClient.get(R.string.calravel_service_user_me_info, null, new MeInfoJsonResponseHandler(this), this);
        Analytics.Track(this, MixpanelConstants.TRACK.TRACK_LOGIN, null);

        // An account that already has a subscription skips the first-subscription step.
        if (app.getPreferences().hasSubscribe()) {
            startMainActivity();
            return;
        }
        // The pager is hidden so that only the new fragment shows in content_frame.
        mPager.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new FirstSubscriptionFragment()).commit();
        // Runs the add at once, so the fragment's views exist before the footer is added on top of
        // the content view.
        getSupportFragmentManager().executePendingTransactions();
        setFooter(R.string.get_started, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.Track(LogUserActivity.this, MixpanelConstants.TRACK.TRACK_FINISH_FORCED_SUBSCRIPTION, null);
                startMainActivity();
            }
        });
    }

    /**
     * finish takes this activity off the back stack, so Back from the main screen does not return
     * to sign-in.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainFragmentActivity.class));
        finish();
    }

    /**
     * The four presentation pages, then the connection page.
     */
    class PresentationPagerAdapter extends FragmentPagerAdapter {

        public PresentationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Presentation1Fragment();
                case 1:
                    return new Presentation2Fragment();
                case 2:
                    return new Presentation3Fragment();
                case 3:
                    return new Presentation4Fragment();
                default:
                    return mConnectionFragment;
            }
        }

        @Override
        public int getCount() {
            // Positions 0 to 3 are the presentation pages and position 4 is the connection page.
            return 5;
        }
    }
}
