/*
 * Ties a fragment's Facebook session to the app. Session changes reach onSessionStateChange
 * through the helper's callback, and an opened session triggers a "me" Graph request. The user ID
 * and name that come back are stored in the application and posted to the server through
 * RequestCalravel. A separate static path asks for publish permission, and a static flag shared by
 * all instances keeps at most one such request outstanding.
 */
package com.calravel.wakemeup;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.calravel.wakemeup.application.CalravelApplication;

import java.util.Arrays;
import java.util.List;

public class FacebookRequest {
	
	private Fragment						fragment; 
	private static final List<String>		PERMISSIONS = Arrays.asList("publish_actions");
	private UiLifecycleHelper				uiHelper;
	public static final String				PENDING_ANNOUNCE_KEY	= "pendingAnnounce";
	/**
	 * Static, so shared by every caller; it is true from a successful permission request until
	 * that request's callback fires.
	 */
	private static boolean					IS_PENDING_REQUEST = false;
	public static final int					REAUTH_ACTIVITY_CODE 	= 100;
	CalravelApplication						calravelApp;
	RequestCalravel							requestCalravel;
	
	// FACEBOOK RELATED
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

	/**
	 * Created on the first call and reused after that, so the fragment must already be attached
	 * when this is first called.
	 */
	public UiLifecycleHelper getUiLifecycleHelper() {
		if (uiHelper == null) {
			uiHelper = new UiLifecycleHelper(fragment.getActivity(), callback);
		}
		
		return uiHelper;
	}

	
	/**
	 * The fragment's activity must belong to a CalravelApplication, or the cast throws.
	 */
	public FacebookRequest(Fragment _fragment) {
		calravelApp = ((CalravelApplication)_fragment.getActivity().getApplication());
		requestCalravel = new RequestCalravel(_fragment.getActivity());
		fragment = _fragment;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (session != null && session.isOpened()) {
	        // A mere token refresh does not trigger a new user request
	        if (!state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
	            makeMeRequest(session);
	        }
	    }
	}
	
	public void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

	    	@Override
	    	public void onCompleted(GraphUser user, Response response) {
				
	    		// Results for a session that is no longer the active one are dropped, so a logout
	    		// during the request stores nothing.
	    		if (session == Session.getActiveSession() && user != null) {
					
					calravelApp.setFacebookID(user.getId());
					final String name = user.getName();
					// Register the Facebook login on the server
					Thread trd = new Thread(new Runnable() {
						
						@Override
						public void run() {
							requestCalravel.executeFacebookRequest(calravelApp.getFacebookID(), name);
						}
					});
					trd.start();
				}
				if (response.getError() != null) {
				}
			}
		});
		request.executeAsync();
	}
	
   public static void requestPublishPermissions(Session session, Activity p_activity) {
		
	   // Nothing is sent when the session is null, already holds publish_actions, or a request is
	   // still pending.
	   if (session != null && !session.getPermissions().containsAll(PERMISSIONS)
				&& !IS_PENDING_REQUEST) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(p_activity,
						PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE).setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// Granted, declined or cancelled, the request is over and may be made again.
						IS_PENDING_REQUEST = false;
					}
				});

				try {
					session.requestNewPublishPermissions(newPermissionsRequest);
					// Set only once the call returns, so a thrown UnsupportedOperationException
					// leaves the flag clear and a later call may retry.
					IS_PENDING_REQUEST = true;
				} catch (UnsupportedOperationException ex) {
					Log.e("Calravel", "FacebookRequest requestPublishPermissions : failed to get publish authorization with exception " + ex.getMessage());
				}
			} 
	}
}
