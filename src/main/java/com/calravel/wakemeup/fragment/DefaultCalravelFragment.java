/*
 * Base fragment that sends an analytics event each time it resumes, naming the concrete subclass,
 * so every subclass is tracked without extra code.
 */
package com.calravel.wakemeup.fragment;

import android.support.v4.app.Fragment;

import com.calravel.wakemeup.analytics.Analytics;

public class DefaultCalravelFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        Analytics.Track(getActivity(), "Resume Activity", Analytics.CreateProperty("Activity name", this.getClass().getName()));
    }
}
