/*
 * Builds the three-page pager for the alarm screen. The constructor reads three tab titles from
 * string resources. getListFragments creates three fragments in the same order, and
 * GetPagerManager wraps them in an inner adapter that takes its titles and page count from the
 * outer TITLES list. Title i labels fragment i, so the two lists must keep the same length and
 * order.
 */
package com.calravel.wakemeup.contextactivities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fragment.HistoryFragment;
import com.calravel.wakemeup.fragment.RadioGridFragment;
import com.calravel.wakemeup.fragment.SelectionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AlarmContextActivity extends ContextActivity {
    /**
     * Index 0 gives the history title, 1 the alarm title and 2 the radios title. Any other index
     * throws IndexOutOfBoundsException from the list.
     */
    public String getTabTitle(int tabId) {
        return TITLES.get(tabId);
    }

    private Context cxt;
    private List<String> TITLES;

    public AlarmContextActivity(Context mainContext){
        super(mainContext);
        // Kept only to read the title strings. The base class keeps its own copy of the context,
        // which get_context returns.
        cxt = mainContext;
        String historyTab = cxt.getString(R.string.tab_history);
        String alarmTab = cxt.getString(R.string.tab_alarm);
        String radioTab = cxt.getString(R.string.tab_radios);
        // The order of the adds sets the tab order and must match the fragment order in
        // getListFragments.
        TITLES = new ArrayList<String>();
        TITLES.add(historyTab);
        TITLES.add(alarmTab);
        TITLES.add(radioTab);
    }

    @Override
    protected List<Fragment> getListFragments() {
        // Each call instantiates new fragments, so each GetPagerManager call gets its own set
        // rather than sharing instances.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(get_context(),
                HistoryFragment.class.getName()));
        fragments.add(Fragment.instantiate(get_context(), SelectionFragment.class.getName()));
        fragments.add(Fragment.instantiate(get_context(), RadioGridFragment.class.getName()));
        return fragments;
    }
    @Override
    public Boolean isSliderShown(){
        // Always true for this screen.
        return true;
    }

    @Override
    public FragmentStatePagerAdapter GetPagerManager(FragmentManager fragmentManager) {
        return new AlarmPagerAdapter(fragmentManager, getListFragments());
    }

    public class AlarmPagerAdapter extends FragmentStatePagerAdapter {
        Drawable myDrawable;
        /**
         * A raw list, so getItem has to cast each element to Fragment.
         */
        List fragments;

        public AlarmPagerAdapter(FragmentManager fm, List fragments) {
            super(fm);
            this.fragments = fragments;
        }

        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }

    @Override
        public int getCount() {
            // The count comes from TITLES (3), not from the fragment list. A fragment list shorter
            // than the titles would make getItem throw.
            return TITLES.size();
        }


        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it rebuilds the pages instead of keeping the current
            // fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return  (Fragment) fragments.get(position);
        }

    }


}
