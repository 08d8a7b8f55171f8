/*
 * Opens the tutorial from the main screen's menu as the signed-in user and steps through its five
 * pager pages by clicking each page's own button. It checks that the last page's start button
 * finishes the tutorial and leaves the main screen on its sweepstakes fragment. A second tutorial,
 * built with no intent, checks the close button on the first page. The click helper idles the main
 * looper before each click so that the pager has attached the page's fragment.
 */
package com.obdarex.perkprizemob;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.fragments.TutorialFragment1;
import com.obdarex.perkprizemob.fragments.TutorialFragment2;
import com.obdarex.perkprizemob.fragments.TutorialFragment3;
import com.obdarex.perkprizemob.fragments.TutorialFragment4;
import com.obdarex.perkprizemob.fragments.TutorialFragment5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class TutorialActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Menu "How to play" opens the tutorial; next walks the 5 pages; "start" closes it and shows sweepstakes. */
	@Test
	public void howToPlayWalksFivePagesAndStartShowsSweepstakes() throws Exception {
		TestSupport.signIn("ann@example.com");
		MainActivity main = TestSupport.startMain(new Intent());
		// clickMenuItem returns true only when the menu item was handled.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_howToPlay));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
		// mViewPager is a static field, so it is read from the class rather than from the
		// activity.
		assertEquals(5, TutorialActivity.mViewPager.getAdapter().getCount());
		click(tutorial, TutorialFragment1.class, R.id.tut_btnHowToPlay);
		// The first page's how-to-play button moves to index 1; three next clicks then reach index
		// 4, the fifth page.
		assertEquals(1, TutorialActivity.mViewPager.getCurrentItem());
		click(tutorial, TutorialFragment2.class, R.id.tut_btnNext);
		click(tutorial, TutorialFragment3.class, R.id.tut_btnNext);
		click(tutorial, TutorialFragment4.class, R.id.tut_btnNext);
		assertEquals(4, TutorialActivity.mViewPager.getCurrentItem());
		click(tutorial, TutorialFragment5.class, R.id.tut_btnStartBidding);
		assertTrue(tutorial.isFinishing());
		// Runs the work posted to the main looper, so the main screen's fragment change is applied
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The second fragment shows and the first is hidden, with the sweepstakes button disabled.
		assertFalse(main.fragments[1].isHidden());
		assertTrue(main.fragments[0].isHidden());
		assertFalse(main.findViewById(R.id.main_btnSweepstakes).isEnabled());

		// Built without an intent: the close button must work when the tutorial is not opened from
		// the menu.
		TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		click(again, TutorialFragment1.class, R.id.tut_btnClose);
		assertTrue(again.isFinishing());
	}

	/** Clicks a view on the tutorial page of the given class (the pager has built it). */
	private static void click(TutorialActivity activity, Class<? extends Fragment> page, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// The pager can hold neighbouring pages at the same time, so the page is picked by its
		// class.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (page.isInstance(f)) {
				assertTrue(f.getView().findViewById(id).performClick());
				return;
			}
		// Reached when no fragment of that class is attached.
		throw new AssertionError(page.getSimpleName() + " not shown");
	}
}
