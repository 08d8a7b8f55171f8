/*
 * Supplies the five tutorial pages to a view pager. Each position from 0 to 4 maps to its own
 * tutorial fragment, and getCount reports how many positions the pager may ask for.
 */
package com.obdarex.perkprizemob.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obdarex.perkprizemob.fragments.TutorialFragment1;
import com.obdarex.perkprizemob.fragments.TutorialFragment2;
import com.obdarex.perkprizemob.fragments.TutorialFragment3;
import com.obdarex.perkprizemob.fragments.TutorialFragment4;
import com.obdarex.perkprizemob.fragments.TutorialFragment5;

/**
 * 
 * TutorialPagerAdapter class handles the View Pager Adapter for the
 * tutorial screen
 * 
 *
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

	/**
	 * This count must match the cases in getItem: a sixth page needs both a larger count and a new
	 * case.
	 */
	final int PAGE_COUNT = 5;

	/**
	 * Constructor of the class
	 */
	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		// FragmentPagerAdapter calls this only for a position whose fragment is not already held
		// by the FragmentManager. Each call builds a new instance.
		switch (position) {
		case 0:
			fragment = new TutorialFragment1();
			break;

		case 1:
			fragment = new TutorialFragment2();
			break;

		case 2:
			fragment = new TutorialFragment3();
			break;

		case 3:
			fragment = new TutorialFragment4();
			break;

		case 4:
			fragment = new TutorialFragment5();
			break;

		// Positions outside 0 to 4 fall through here and return null.
		default:
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
