/*
 * Generic ArrayAdapter base for friend rows. Subclasses register an expanded layout id, then call
 * setFields for each row view. setFields picks up the name and text views and attaches a freshly
 * inflated expanded layout inside the row's frame container. calravelApp is kept for subclasses.
 */
package com.calravel.wakemeup.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.application.CalravelApplication;

public class CalravelAdapter<T> extends ArrayAdapter<T>{
	
	private int _expended_layout_id_target;
	private int _small_layout_id_target;
	protected TextView friendsName;
	protected TextView dateView;
	protected CalravelApplication calravelApp;
	
	public CalravelAdapter(Context context, int resource, CalravelApplication calravelApp) {
		super(context, resource);
		this.calravelApp = calravelApp;
	}
	
	protected void setSmallLayoutTarget(int layoutId){
		_small_layout_id_target = layoutId;
	}
	
	/**
	 * This must be set before setFields, since an unset id stays 0 and inflating resource 0
	 * throws.
	 */
	protected void setExpendedLayoutTarget(int layoutId){
		_expended_layout_id_target = layoutId;
	}
	
	/**
	 * friendsName and dateView are overwritten on each call, so they hold the views of the most
	 * recently bound row.
	 */
	protected void setFields(View vi, int position, LayoutInflater inflater){
		friendsName = (TextView)vi.findViewById(R.id.friendsName); // user name
	    dateView = (TextView)vi.findViewById(R.id.textView_main_text);
	    
	    FrameLayout flContainer = (FrameLayout) vi.findViewById(R.id.frameLayout_expendedItem);
    	// The view is inflated with a null parent so the addView below attaches it. Its root must
    	// be a RelativeLayout for the cast, and each call adds one more child to the container.
    	RelativeLayout expandedView = (RelativeLayout) inflater.inflate(_expended_layout_id_target, null);
	    flContainer.addView(expandedView);
	}

}
