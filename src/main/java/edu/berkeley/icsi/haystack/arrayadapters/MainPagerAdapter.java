/*
 * Supplies the four tabs of the main pager (home, leaks, apps and traffic), with a new fragment
 * per tab and a title from string resources.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.tabfragments.AppsTabFragment;
import edu.berkeley.icsi.haystack.activities.tabfragments.LeaksTabFragment;
import edu.berkeley.icsi.haystack.activities.tabfragments.TabFragment;
import edu.berkeley.icsi.haystack.activities.tabfragments.TrafficTabFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem and getPageTitle; positions 0 to 3 are the
        // only ones that give a fragment and a title.
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a new fragment on each call; FragmentStatePagerAdapter calls this only when it
        // needs a fragment for a position and restores saved ones itself.
        switch(position){
            case 0:
                return new TabFragment();
            case 1:
                return new LeaksTabFragment();
            case 2:
                return new AppsTabFragment();
            case 3:
                return new TrafficTabFragment();
            default:
                // A position outside 0 to 3 gives null, and getCount keeps the pager from asking
                // for one.
                return null;
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {
        switch(position){
            case 0:
                return context.getResources().getString(R.string.homeTabTitle);
            case 1:
                return context.getResources().getString(R.string.leaksTabTitle);
            case 2:
                return context.getResources().getString(R.string.appsTabTitle);
            case 3:
                return context.getResources().getString(R.string.trafficTabTitle);
            default:
                return null;
        }
    }
}
