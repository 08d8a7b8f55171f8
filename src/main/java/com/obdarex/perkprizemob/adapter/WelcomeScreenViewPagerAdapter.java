package com.obdarex.perkprizemob.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obdarex.perkprizemob.fragments.WelcomeScreenFragment1;
import com.obdarex.perkprizemob.fragments.WelcomeScreenFragment2;
import com.obdarex.perkprizemob.fragments.WelcomeScreenFragment3;
import com.obdarex.perkprizemob.fragments.WelcomeScreenFragment4;

/**
 * 
 * WelcomeScreenViewPagerAdapter class is the ViewPager adapter class for the
 * Welcome Screen
 * 
 */
public class WelcomeScreenViewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Must match the cases in getItem; any position past 3 falls to default and returns null.
	 */
	final int PAGE_COUNT = 4;

	/**
	 * Constructor of the class
	 */
	public WelcomeScreenViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Called only when no fragment for the position exists yet; FragmentPagerAdapter keeps and
	 * reuses fragments it has already built.
	 */
	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new WelcomeScreenFragment1();
			break;

		case 1:
			fragment = new WelcomeScreenFragment2();
			break;

		case 2:
			fragment = new WelcomeScreenFragment3();
			break;

		case 3:
			fragment = new WelcomeScreenFragment4();
			break;

		default:
		}
		return fragment;
	}

	/**
	 * Returns the number of pages in the view pager
	 */
	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
