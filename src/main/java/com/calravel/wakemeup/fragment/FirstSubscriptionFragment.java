/*
 * Suggestion screen that asks the host activity to show the subscription pop-up each time its view
 * is created, then builds the view the same way SuggestionFragment does.
 */
package com.calravel.wakemeup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;

public class FirstSubscriptionFragment extends SuggestionFragment {

    /**
     * Requires a DefaultCalravelFragmentActivity host; the pop-up is requested before the parent
     * inflates the view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((DefaultCalravelFragmentActivity) getActivity()).showPopUp(R.string.textView_popup_title_subscribeisfun, R.string.textView_popup_text_subscribeisfun, true);

        // Retourne la vue au container
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
