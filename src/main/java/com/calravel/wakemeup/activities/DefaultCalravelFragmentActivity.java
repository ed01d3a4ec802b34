/*
 * Gives every screen of the app the Facebook session lifecycle and a shared set of overlay
 * widgets. Each activity callback is passed to a UiLifecycleHelper built in onCreate, so a
 * subclass must call super.onCreate before touching the session. Session changes come back through
 * mCallback to the overridable onSessionStateChange. Tooltips and pop-ups are shown once each:
 * CalravelApplication stores a consumed resource id, and later calls with that id return early.
 * Footers, loaders and error headers are inflated into a view the caller gives and are taken away
 * by their matching calls.
 */
package com.calravel.wakemeup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.analytics.MixpanelConstants;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.social.FacebookManager;

import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. It keeps the Facebook session going, tracks each resume and offers
 * the shared pieces of UI: tooltips, pop-ups, footers, loaders and error headers.
 */
public class DefaultCalravelFragmentActivity extends FragmentActivity {

    private static final String TAG = DefaultCalravelFragmentActivity.class.getSimpleName();
    /** Placeholder for the app's HockeyApp identifier (32 hexadecimal digits). */
    private static final String HOCKEYAPP_ID = "00000000000000000000000000000000";

    private UiLifecycleHelper mUiHelper;

    /**
     * The same callback instance goes to the helper and to FacebookManager.OpenSession, so session
     * changes from either route end in onSessionStateChange.
     */
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the active session when there is none, so Session.getActiveSession() is not null.
        mUiHelper = new UiLifecycleHelper(this, mCallback);
        // Every later lifecycle forward uses mUiHelper, so this must run before any of them.
        mUiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiHelper.onResume();
        // The property is the concrete subclass name, such as MainFragmentActivity, so each
        // screen's resumes are counted apart.
        Analytics.Track(this, MixpanelConstants.TRACK.TRACK_RESUME_ACTIVITY, Analytics.CreateProperty(MixpanelConstants.PROPERTY.PROPERTY_ACTIVITY_NAME, this.getClass().getName()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the helper finish a Facebook login that returns through an
        // activity result.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called on every change of the Facebook session once facebookSignUp has opened it.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }

    /**
     * Opens the Facebook session for read. The sign-in goes on in onSessionStateChange.
     */
    public void facebookSignUp() {
        Analytics.Track(this, MixpanelConstants.TRACK.TRACK_CLICK_LOGIN_FACEBOOKCONNECT, null);
        FacebookManager.OpenSession(this, mCallback);
    }

    public void managePlayError(Exception ex) {
        // Stores the exception through HockeyApp's handler. String.valueOf turns a null message
        // into the text "null", so the log call always gets a message.
        ExceptionHandler.saveException(ex, null);
        Log.e(TAG, String.valueOf(ex.getMessage()));
    }

    /**
     * Shows the string under the target view until the caller marks it consumed. pRoot must be a
     * FrameLayout or a RelativeLayout.
     */
    public void setTooltip(final View pRoot, int pStringId, int pTargetId) {
        // The string id is the consumed key, and showPopUp keys on its title ids through the same
        // store, so a tooltip and a pop-up with the same id share one flag.
        if (CalravelApplication.get(this).isConsumedTooltip(pStringId)) {
            return;
        }
        // target may be null; the tooltip is still added but keeps its default position.
        final View target = pRoot.findViewById(pTargetId);
        // Inflating against pRoot without attaching gives the tooltip layout params of pRoot's
        // type before addView.
        final View tooltip = LayoutInflater.from(this).inflate(R.layout.tooltip, (ViewGroup) pRoot, false);
        ((TextView) tooltip.findViewById(R.id.tooltip_contenttv)).setText(pStringId);
        Fonts.set(Fonts.ALEO_LIGHT, this, (TextView) tooltip.findViewById(R.id.tooltip_contenttv));
        // Removing the tooltip on a tap does not call setConsumedTooltip.
        tooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) pRoot).removeView(tooltip);
            }
        });
        ((ViewGroup) pRoot).addView(tooltip);
        // Positioning is posted because window locations and the target's height are only known
        // after layout. Example: root at (0,100) and a 50-pixel-high target at (40,300) give x =
        // 40 and y = 300 - 100 + 50 = 250, just under the target.
        pRoot.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    int[] rootLocation = new int[2];
                    int[] targetLocation = new int[2];
                    pRoot.getLocationInWindow(rootLocation);
                    target.getLocationInWindow(targetLocation);
                    tooltip.setX(targetLocation[0] - rootLocation[0]);
                    tooltip.setY(targetLocation[1] - rootLocation[1] + target.getHeight());
                }
            }
        });
    }

    public void showPopUp(int pTitle, int pText) {
        // android.R.id.content is the activity's content frame, so the pop-up covers the whole
        // layout.
        showPopUp(pTitle, pText, findViewById(android.R.id.content), false);
    }

    public void showPopUp(int pTitle, int pText, View pView) {
        showPopUp(pTitle, pText, pView, false);
    }

    /**
     * @param pAlways true shows the pop-up even when it was already read.
     */
    public void showPopUp(int pTitle, int pText, boolean pAlways) {
        showPopUp(pTitle, pText, findViewById(android.R.id.content), pAlways);
    }

    /**
     * A pop-up is shown once per title: "got it" consumes it.
     */
    private void showPopUp(final int pTitle, int pText, final View pView, boolean pAlways) {
        // pAlways only skips this check; tapping "got it" still records the title.
        if (!pAlways && CalravelApplication.get(this).isConsumedTooltip(pTitle)) {
            return;
        }
        final View popup = LayoutInflater.from(this).inflate(R.layout.layout_popup, (ViewGroup) pView, false);
        ((TextView) popup.findViewById(R.id.textView_popuptitle)).setText(pTitle);
        ((TextView) popup.findViewById(R.id.textView_popuptext)).setText(pText);
        Fonts.set(Fonts.ALEO_BOLD, this, (TextView) popup.findViewById(R.id.textView_popuptitle));
        Fonts.set(Fonts.ALEO_LIGHT, this, (TextView) popup.findViewById(R.id.textView_popuptext));
        popup.findViewById(R.id.button_gotit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the title id is recorded, so two pop-ups with the same title but different
                // texts share one consumed flag.
                CalravelApplication.get(DefaultCalravelFragmentActivity.this).setConsumedTooltip(pTitle);
                ((ViewGroup) pView).removeView(popup);
            }
        });
        ((ViewGroup) pView).addView(popup);
    }

    public void setFooter(int pText, View.OnClickListener pOnClickListener) {
        setFooter(pText, pOnClickListener, findViewById(android.R.id.content));
    }

    /**
     * Puts a clickable message bar at the bottom of the view, in place of the one already there.
     */
    public void setFooter(int pText, View.OnClickListener pOnClickListener, View pView) {
        // Clears any view with id relativeLayout_footer under pView before the new footer is
        // added.
        hideFooter(pView);
        View footer = LayoutInflater.from(this).inflate(R.layout.layout_footer, (ViewGroup) pView, false);
        ((TextView) footer.findViewById(R.id.textView_information)).setText(pText);
        Fonts.set(Fonts.ALEO_LIGHT, this, (TextView) footer.findViewById(R.id.textView_information));
        // The click listener goes on the inner visible bar, not on the footer's root view.
        footer.findViewById(R.id.relativeLayout_visiblefooter).setOnClickListener(pOnClickListener);
        ((ViewGroup) pView).addView(footer);
    }

    public void hideFooter(View pView) {
        // findViewById searches pView and its descendants. Removal goes through the footer's own
        // parent, which may sit deeper than pView.
        View footer = pView.findViewById(R.id.relativeLayout_footer);
        if (footer != null) {
            ((ViewGroup) footer.getParent()).removeView(footer);
        }
    }

    /**
     * Sets the clock hands of the loader inside the view turning.
     */
    public void setLoader(View pView) {
        // The hour hand takes 12000 ms per turn and the minute hand 1000 ms, the 12:1 ratio of a
        // clock face.
        turn(pView.findViewById(R.id.imageView_loader_hour), 12000);
        turn(pView.findViewById(R.id.imageView_loader_minute), 1000);
    }

    private void turn(View pHand, long pDuration) {
        if (pHand != null) {
            // Pivots of 0.5 relative to the view itself turn each hand around its own centre.
            RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(pDuration);
            // Repeats without end; nothing in this class stops the animation.
            rotation.setRepeatCount(Animation.INFINITE);
            pHand.startAnimation(rotation);
        }
    }

    /**
     * Adds an error row to the list, kept in pHeaders so clearHeaders can take it away. A tap on
     * the row retries when pRetry is given.
     */
    public void addHeaderUnvailableError(String pMessage, List<View> pHeaders, ListView pList, View.OnClickListener pRetry) {
        // Passing pList as the parent without attaching gives the header ListView layout params.
        View header = LayoutInflater.from(this).inflate(R.layout.list_header_error, pList, false);
        ((TextView) header.findViewById(R.id.textView_error)).setText(pMessage);
        if (pRetry != null) {
            header.setOnClickListener(pRetry);
        }
        // The row is selectable only when a retry listener exists, so without one a tap does
        // nothing.
        pList.addHeaderView(header, null, pRetry != null);
        pHeaders.add(header);
    }

    /**
     * Expects the list that addHeaderUnvailableError filled. Clearing it afterwards makes a second
     * call do nothing.
     */
    public void clearHeaders(ArrayList<View> pHeaders, ListView pList) {
        for (View header : pHeaders) {
            pList.removeHeaderView(header);
        }
        pHeaders.clear();
    }

    public void configureAndShowFeedback() {
        // Registration comes before showFeedbackActivity, which opens the feedback screen.
        FeedbackManager.register(this, HOCKEYAPP_ID, null);
        FeedbackManager.showFeedbackActivity(this);
    }
}
