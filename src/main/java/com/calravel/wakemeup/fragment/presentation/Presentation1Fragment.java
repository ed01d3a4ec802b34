/*
 * Inflates the first presentation page and applies the Aleo-Light font to its text view. It also
 * passes activity results on to the active Facebook session, so the session can process results
 * such as a login.
 */
package com.calravel.wakemeup.fragment.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fonts.Fonts;

public class Presentation1Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_presentation_1,
				container, false);
		// The cast assumes the view with id textView_presention in this layout is a TextView.
		Fonts.set("fonts/Aleo-Light.otf", getActivity(), (TextView) view.findViewById(R.id.textView_presention));
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("coucou", "fragment 1 onActivityResult");
		// The next statement dereferences Session.getActiveSession() directly, so a session must
		// already be active when a result arrives.
		super.onActivityResult(requestCode, resultCode, data);
		// You need to do the Facebook specific stuff.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode,
				data);
	}
}
