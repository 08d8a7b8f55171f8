package com.obdarex.perkprizemob;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.obdarex.perkprizemob.adapter.TutorialPagerAdapter;
import com.obdarex.perkprizemob.aphone.R;

/**
 * "How to play": five tutorial pages, whose buttons move mViewPager or close the screen.
 */
public class TutorialActivity extends FragmentActivity {

	public static ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
		mViewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
	}
}
