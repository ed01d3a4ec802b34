/*
 * Event object that carries a click listener, stored at construction and returned unchanged by its
 * getter.
 */
package com.calravel.wakemeup.event;

import android.view.View;

public class IOExceptionEvent {
    View.OnClickListener mOnClickListener;

    public IOExceptionEvent(View.OnClickListener pOnClickListener) {
        mOnClickListener = pOnClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}
