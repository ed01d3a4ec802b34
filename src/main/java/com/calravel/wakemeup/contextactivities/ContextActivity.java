/*
 * Base for screen setups. It keeps the Context given at construction and lets a host ask which
 * pager adapter, fragment list and slider visibility to use, each supplied by a subclass.
 */
package com.calravel.wakemeup.contextactivities;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class ContextActivity {
    private Context _context;
    protected Context get_context() {
        return _context;
    }

    public ContextActivity(Context mainContext){
        _context = mainContext;
    }

    public abstract FragmentStatePagerAdapter GetPagerManager(FragmentManager fragmentManager);
    /**
     * Implementations return the fragments in the order the pager shows them.
     */
    protected abstract List<Fragment> getListFragments();
    public abstract Boolean isSliderShown();



}
