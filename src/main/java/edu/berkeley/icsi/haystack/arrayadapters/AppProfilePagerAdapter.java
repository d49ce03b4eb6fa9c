/*
 * Supplies the four tabs of an app's profile screen: flows, leaks, traffic and permissions, in
 * that order. getItem and getPageTitle switch on the same positions, so getCount must match their
 * cases.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.appprofiletab.AppProfileFlowsTab;
import edu.berkeley.icsi.haystack.activities.appprofiletab.AppProfileLeaksTab;
import edu.berkeley.icsi.haystack.activities.appprofiletab.AppProfilePermissionsTab;
import edu.berkeley.icsi.haystack.activities.appprofiletab.AppProfileTrafficTab;

public class AppProfilePagerAdapter extends FragmentStatePagerAdapter{

	private Context context;
	
	public AppProfilePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() { 
		// Must equal the number of cases handled in getItem and getPageTitle.
		return 4;
	}

	@Override
	public Fragment getItem(int position) {

		// A new fragment is built on each request; positions outside 0 to 3 yield null.
		switch (position) {
			case 0:
				return new AppProfileFlowsTab();
			case 1: 
				return new AppProfileLeaksTab();
			case 2:
				return new AppProfileTrafficTab();
			case 3: 
				return new AppProfilePermissionsTab();
			default:
			    return null;
		}
	}
	
	@Override
	public CharSequence getPageTitle(int position) {

		switch(position){
			case 0:
				return context.getResources().getString(R.string.flowsTabTitle);
			case 1:
			    return context.getResources().getString(R.string.leaksTabTitle);
			case 2:
				return context.getResources().getString(R.string.trafficTabTitle);
			case 3:
				return context.getResources().getString(R.string.permissions);

		}
		return null;
	}
}
