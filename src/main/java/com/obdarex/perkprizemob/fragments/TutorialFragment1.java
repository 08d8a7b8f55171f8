/*
 * First tutorial page: the close button finishes the host activity, and the how-to-play button
 * moves the static TutorialActivity.mViewPager to page index 1.
 */
package com.obdarex.perkprizemob.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdarex.perkprizemob.TutorialActivity;
import com.obdarex.perkprizemob.aphone.R;

public class TutorialFragment1 extends Fragment {

	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.tutorial_fragment_1, container, false);

		ImageView tut_btnClose = (ImageView) v.findViewById(R.id.tut_btnClose);
		tut_btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishing the activity closes the whole tutorial, not only this page.
				getActivity().finish();
			}
		});

		ImageView tut_btnHowToPlay = (ImageView) v.findViewById(R.id.tut_btnHowToPlay);
		tut_btnHowToPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ViewPager indexes are zero-based, so 1 is the pager's second page.
				TutorialActivity.mViewPager.setCurrentItem(1);
			}
		});

		return v;
	}
}
