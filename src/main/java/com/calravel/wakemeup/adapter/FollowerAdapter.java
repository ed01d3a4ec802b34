/*
 * Reuses SearchFriendAdapter's rows unchanged under its own type; both constructors pass only the
 * context and resource id to the superclass.
 */
package com.calravel.wakemeup.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The friend rows of the followers list and of the friend selection.
 */
public class FollowerAdapter extends SearchFriendAdapter {

    public FollowerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public FollowerAdapter(Context context, int textViewResourceId, Fragment fragment) {
        super(context, textViewResourceId);
    }
}
