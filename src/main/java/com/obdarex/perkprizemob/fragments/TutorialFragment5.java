/*
 * Tutorial page with two exits: the close button finishes the host activity, and the start-bidding
 * button finishes it and also selects menu item 1 through the static MainActivity.selectMenuItem.
 */
package com.obdarex.perkprizemob.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.aphone.R;

public class TutorialFragment5 extends Fragment {
	
	View v;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.tutorial_fragment_5, container, false);
		
		ImageView tut_btnClose = (ImageView) v.findViewById(R.id.tut_btnClose);
		tut_btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Finishing the activity closes the whole tutorial and selects no menu item.
				getActivity().finish();
			}
		});
		
		ImageView tut_btnStartBidding = (ImageView) v.findViewById(R.id.tut_btnStartBidding);
		tut_btnStartBidding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// finish() only schedules the activity to close, so selectMenuItem still runs
				// within this same click.
				getActivity().finish();
				MainActivity.selectMenuItem(1);
			}
		});
		return v;
	}

}
