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
	 * Must match the number of cases in getItem; a position past 4 would get a null fragment.
	 */
	final int PAGE_COUNT = 5;

	/**
	 * Constructor of the class
	 */
	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so each
	 * page is built once and then reused.
	 */
	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new TutorialFragment1();
			break;

		case 1:
			Fragment slider2 = new TutorialFragment2();
			fragment = slider2;
			break;

		case 2:
			Fragment slider3 = new TutorialFragment3();
			fragment = slider3;
			break;

		case 3:
			Fragment slider4 = new TutorialFragment4();
			fragment = slider4;
			break;

		case 4:
			Fragment slider5 = new TutorialFragment5();
			fragment = slider5;
			break;

		default:
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
