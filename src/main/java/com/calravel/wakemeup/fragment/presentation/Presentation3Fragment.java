/*
 * Inflates the third presentation page, shows the login_mockup_2 drawable through Picasso, and
 * gives its text view the Aleo-Light font.
 */
package com.calravel.wakemeup.fragment.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fonts.Fonts;
import com.squareup.picasso.Picasso;

public class Presentation3Fragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_presentation_3,
				container, false);
		// The load is queued, not blocking, so onCreateView returns at once and the image appears
		// when decoded.
		Picasso.with(getActivity().getApplicationContext())
				.load(R.drawable.login_mockup_2)
				.into((ImageView) view.findViewById(R.id.ImageView_presentation));
		// The layout must contain textView_presention as a TextView, or this cast fails.
		Fonts.set("fonts/Aleo-Light.otf", getActivity(),
				(TextView) view.findViewById(R.id.textView_presention));
		return view;
	}
}
