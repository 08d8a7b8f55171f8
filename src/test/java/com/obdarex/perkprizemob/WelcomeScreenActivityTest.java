/*
 * Checks the launch path twice in one test. With no stored session, each of the pager's four pages
 * gets its fragment view in turn, and nothing else is started. After signIn, a new launch of the
 * same intent forwards to MainActivity and finishes.
 */
package com.obdarex.perkprizemob;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.obdarex.perkprizemob.application.PerkPrizeMobApplication;
import com.obdarex.perkprizemob.aphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher shows the four welcome pages, or goes straight to MainActivity with a stored token. */
@RunWith(PerkTestRunner.class)
public class WelcomeScreenActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void launcherShowsFourPagesOrOpensMainWhenSignedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PerkPrizeMobApplication);
		// The intent comes from the manifest's launcher entry, so the manifest is checked as well
		// as the class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeScreenActivity welcome = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(WelcomeScreenActivity.class), launch).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			// false turns off smooth scrolling; the idle that follows lets the pager attach the
			// page's fragment.
			pager.setCurrentItem(i, false);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			boolean shown = false;
			for (Fragment f : welcome.getSupportFragmentManager().getFragments())
				shown |= f.getClass().getSimpleName().equals("WelcomeScreenFragment" + (i + 1)) && f.getView() != null;
			assertTrue("page " + (i + 1), shown);
		}
		assertFalse(welcome.isFinishing());
		// null: browsing the pages started no other screen.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		TestSupport.signIn("ann@example.com");
		WelcomeScreenActivity again = Robolectric.buildActivity(WelcomeScreenActivity.class, launch).setup().get();
		// The same launch intent now leads straight to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
