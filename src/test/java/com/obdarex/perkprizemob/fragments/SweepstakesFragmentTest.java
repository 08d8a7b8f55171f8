/*
 * Tests the sweepstakes section: SweepstakesFragment's static lists sweepsAll and sweepsFeatured,
 * and their two grids, filled from /v1/sweepstakes.json. It also covers a tap opening
 * SweepsDetailsActivity, a deep link naming a sweepstake, an error answer, and a 401 that logs
 * out. sweepstakesSection starts the main screen and clicks the section button, which starts the
 * fetch. Answers arrive on the main looper, so each wait polls for a grid adapter or for a visible
 * effect.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obdarex.perkprizemob.LoginActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.SweepsDetailsActivity;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;


import backend.BackendServer;

import static com.obdarex.perkprizemob.fragments.SweepstakesFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class SweepstakesFragmentTest {

	private static final String PATH = "/v1/sweepstakes.json";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The lists are static and outlive the activity. The empty-answer check relies on them
		// keeping data between screens, and the 401 check relies on them starting empty.
		sweepsAll.clear();
		sweepsFeatured.clear();
	}

	/**
	 * A null intent is passed straight to startMain and is accepted there; the main screen then
	 * opens with no deep link.
	 */
	private static MainActivity sweepstakesSection(Intent intent) {
		MainActivity main = TestSupport.startMain(intent);
		main.findViewById(R.id.main_btnSweepstakes).performClick();
		return main;
	}

	@Test
	public void listFillsFeaturedAndAllTabsAndTapOpensDetail() throws Exception {
		MainActivity main = sweepstakesSection(null);
		// Only the all-sweeps adapter is waited on; the featured grid is counted right after.
		TestSupport.await("sweepstakes", () -> gridView_allSweepsGrid.getAdapter() != null);
		assertEquals(3, gridView_allSweepsGrid.getAdapter().getCount());
		assertEquals(2, gridView_featuredSweepsGrid.getAdapter().getCount());
		assertEquals("sw-cash-100", sweepsFeatured.get(1).getSweepsId());
		// entry type keeps the entries left, time type the seconds left
		assertEquals(500, sweepsAll.get(0).getSweepsNoOfEntryRemain());
		assertEquals(0, sweepsAll.get(1).getSweepsNoOfEntryRemain());
		assertTrue(sweepsAll.get(1).getSweepsTimeRemain() > 600000);
		View row = gridView_allSweepsGrid.getAdapter().getView(2, null, gridView_allSweepsGrid);
		assertEquals("Win a TV", ((TextView) row.findViewById(R.id.grid_item_rewardTitle)).getText().toString());
		// The TV sweepstake is priced per entry in tokens, so the token icon shows and the point
		// icon is hidden.
		assertEquals("10 per entry", ((TextView) row.findViewById(R.id.grid_item_rewardprice)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_rewardsRow_token).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.iv_rewardsRow_point).getVisibility());

		gridView_allSweepsGrid.performItemClick(row, 2, 0);
		assertEquals(SweepsDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The detail screen gets the very list object, not a copy, so index 2 points at the same
		// row tapped here.
		assertSame(sweepsAll, SweepsDetailsActivity.mSweepsArray);
		assertEquals(2, SweepsDetailsActivity.mSweepsIndex);

		// A new main screen (as after logging in again) shows the list again; an empty answer keeps the old list.
		TestSupport.answer(PATH, 200, "{\"status\":\"success\",\"data\":{\"sweepstakes\":[]}}");
		sweepstakesSection(null);
		TestSupport.await("sweepstakes again", () -> gridView_allSweepsGrid.getAdapter() != null);
		assertEquals(3, gridView_allSweepsGrid.getAdapter().getCount());
		assertEquals(2, gridView_featuredSweepsGrid.getAdapter().getCount());
	}

	@Test
	public void presetSweepstakeIdOpensItsDetail() throws Exception {
		Activity main = TestSupport.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("perkprizemob://page:sweepstakes:sw-tv")));
		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
		// below still returns it.
		TestSupport.await("detail", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(SweepsDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("sw-tv", SweepsDetailsActivity.mSweepsArray.get(SweepsDetailsActivity.mSweepsIndex).getSweepsId());
	}

	@Test
	public void errorToastThen401LogsOut() throws Exception {
		// A 500 whose body carries a message: the message is toasted and no adapter is set.
		TestSupport.answer(PATH, 500, "{\"status\":\"error\",\"message\":\"Sweepstakes are closed\"}");
		MainActivity main = sweepstakesSection(null);
		TestSupport.await("toast", () -> "Sweepstakes are closed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(gridView_allSweepsGrid.getAdapter());

		TestSupport.answer(PATH, 401, "{\"status\":\"error\",\"message\":\"Access token is invalid or expired.\"}");
		// Selecting menu item 1 shows sweepstakes again and triggers a new fetch. The 401 then
		// finishes the main screen, starts LoginActivity and leaves the list empty.
		MainActivity.selectMenuItem(1);
		TestSupport.await("log out", main::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sweepsAll.isEmpty());
	}
}
