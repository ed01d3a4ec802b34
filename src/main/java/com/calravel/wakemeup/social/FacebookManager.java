/*
 * Wraps the Facebook SDK's active Session to sign the user in with read permissions and then ask
 * for publishing rights. RequestForPublish first checks hasPublishPermissions and asks only when
 * neither publish permission is granted. It then either adds both permissions to an already open
 * session or falls back to OpenSession. All three methods work directly on
 * Session.getActiveSession() rather than keeping their own state.
 */
package com.calravel.wakemeup.social;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookManager {
	
	public static String PUBLISH_ACTION = "publish_actions";
	private static String PUBLISH_STREAM = "publish_stream";
	
	public static void RequestForPublish(Activity p_activity) {
		
		// Both publish permissions are requested together with a friends-only default audience. A
		// session that is not open is opened for read instead, through OpenSession with no
		// callback.
		if(hasPublishPermissions() == false) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(p_activity, Arrays.asList(PUBLISH_ACTION, PUBLISH_STREAM));
			newPermissionsRequest = newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			if(Session.getActiveSession().isOpened()) {
				Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest); 
			}
			else {
				OpenSession(p_activity, null);
			}
		}
	}
	
	public static Boolean hasPublishPermissions() {
		List<String> permissions = Session.getActiveSession().getPermissions();
		// Either permission on its own counts as having publish rights.
		return permissions.contains(PUBLISH_ACTION) || permissions.contains(PUBLISH_STREAM);
	}
	
	public static void OpenSession(Activity pActivity, Session.StatusCallback pCallBack) {
		ArrayList<String> mFacebookAuthorisations = new ArrayList<String>();
	    mFacebookAuthorisations.add("user_about_me");
	    mFacebookAuthorisations.add("email");
	    mFacebookAuthorisations.add("user_friends");


	    Session session = Session.getActiveSession();
	    // A session that exists but was never opened is reused through openForRead. An opened or
	    // closed one is replaced by openActiveSession, which may show the login screen because
	    // allowLoginUI is true.
	    if (!session.isOpened() && !session.isClosed()) {
	        session.openForRead(new Session.OpenRequest(pActivity).setPermissions(mFacebookAuthorisations).setCallback(pCallBack));
	    } else {
	        Session.openActiveSession(pActivity, true, mFacebookAuthorisations, pCallBack);
	    }
	}
	
	
}
