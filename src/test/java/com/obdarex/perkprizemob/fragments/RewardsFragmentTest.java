/*
 * Checks the rewards section: RewardsFragment's gift-card and other-perk grids filled from
 * /v1/rewards.json, and a tap opening RedeemDetailActivity. It also covers the buy-tokens list and
 * its points check, deep links naming a reward id, log-out on an expired session, and error and
 * empty answers. The grids, lists and tab host are static fields imported statically, so setUp
 * clears the lists and each wait polls for an adapter to appear. Answers arrive on the main
 * looper, which TestSupport.await runs until the checked state holds.
 */
package com.obdarex.perkprizemob.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdarex.perkprizemob.LoginActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.MainActivityTest;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.RedeemCalculateLessActivity;
import com.obdarex.perkprizemob.RedeemDetailActivity;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.rewardsredemption.RewardsWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

import static com.obdarex.perkprizemob.MainActivityTest.link;
import static com.obdarex.perkprizemob.fragments.RewardsFragment.*;
import static com.obdarex.perkprizemob.MainActivityTest.open;
import static com.obdarex.perkprizemob.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class RewardsFragmentTest {

	/**
	 * The path TestSupport.answer overrides when a test needs its own response body.
	 */
	private static final String PATH = "/v1/rewards.json";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// These static lists outlive any activity. Clearing them stops rewards from an earlier
		// test from showing up here; the error test counts on its list holding exactly the one
		// item it adds.
		redeemGiftPerks.clear();
		redeemOtherPerks.clear();
		BuyTokensFragment.redeemOtherPerks.clear();
	}

	@After
	public void tearDown() throws Exception {
		// Lets requests this test started finish here rather than during the next test's setUp.
		MainActivityTest.settle();
	}

	/** Assigns this device (the rewards call names the user by its device id) to ann on the backend. */
	private static void annOnThisDevice() {
		// The rewards request names the user by the stored device_id, so the backend must list the
		// same id under ann's devices for her rewards and locks to come back.
		Utils.editor.putString("device_id", "device-1").commit();
		BackendServer.user("ann@example.com").devices.add("device-1");
	}

	/**
	 * Activity starts here come from network callbacks, so the helper polls until one is recorded.
	 * The one-element array lets the lambda hand the intent out, because a lambda can only write
	 * into an effectively final holder. The helper checks the class and returns the intent so
	 * callers can read its extras.
	 */
	private static Intent started(MainActivity main, Class<?> screen) throws Exception {
		Intent[] intent = new Intent[1];
		TestSupport.await(screen.getSimpleName(), () -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	/**
	 * RedeemDetailActivity receives the list and position through static fields, so the opened
	 * reward is read back from them.
	 */
	private static String detailId() {
		return RedeemDetailActivity.mRewardsArray.get(RedeemDetailActivity.mRewardsIndex).getRewardId();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsFillFromBackendAndTapOpensDetail() throws Exception {
		String token = TestSupport.signIn("ann@example.com");
		annOnThisDevice();
		MainActivity main = startMain(new Intent());
		// Only the other-perks adapter is waited on; both grids are counted right after.
		TestSupport.await("rewards", () -> otherPerksGrid.getAdapter() != null);
		assertEquals(3, giftCardsGrid.getAdapter().getCount());
		assertEquals(3, otherPerksGrid.getAdapter().getCount());
		View row = giftCardsGrid.getAdapter().getView(2, null, giftCardsGrid);
		assertEquals("Coffee House $25 Gift Card", text(row, R.id.grid_item_rewardTitle));
		assertEquals("2500", text(row, R.id.grid_item_rewardprice));
		assertEquals(View.VISIBLE, row.findViewById(R.id.lock_image).getVisibility());
		// Passing the previous row as convertView drives the adapter's view-reuse path. The lock
		// must still come out hidden for this unlocked perk.
		row = otherPerksGrid.getAdapter().getView(1, row, otherPerksGrid);
		assertEquals("Charity Donation $1", text(row, R.id.grid_item_rewardTitle));
		assertEquals(View.GONE, row.findViewById(R.id.lock_image).getVisibility());

		// Position 2 is the coffee card read above; the detail opens with its id "gc-coffee-25".
		giftCardsGrid.performItemClick(row, 2, 0);
		started(main, RedeemDetailActivity.class);
		assertEquals("gc-coffee-25", detailId());

		// Buy tokens: only "tokens" rewards; too few points -> shortfall screen, enough -> redemption page
		main.findViewById(R.id.main_btnBuyTokens).performClick();
		TestSupport.await("tokens", () -> BuyTokensFragment.otherPerksGrid.getAdapter() != null);
		assertEquals(1, BuyTokensFragment.otherPerksGrid.getAdapter().getCount());
		assertEquals("10 Tokens", BuyTokensFragment.redeemOtherPerks.get(0).getRewardTitle());
		// The 10 Tokens reward costs 200 points. With 199 points the shortfall screen opens; with
		// exactly 200 the redemption page opens, so equal points are enough.
		Utils.editor.putString("perkAvailableCurrency", "199").commit();
		BuyTokensFragment.otherPerksGrid.performItemClick(null, 0, 0);
		assertEquals("200", started(main, RedeemCalculateLessActivity.class).getStringExtra("redeemPoints"));
		Utils.editor.putString("perkAvailableCurrency", "200").commit();
		BuyTokensFragment.otherPerksGrid.performItemClick(null, 0, 0);
		// The page URL is the points redemption page with the signed-in access token appended.
		assertEquals("https://v2.jalsafen.com/redemption/main/points?access_token=" + token,
				started(main, RewardsWebViewActivity.class).getStringExtra("page_url"));

		// log out, log in as bob (50 points): a new main screen fetches both sections again, with bob's locks
		shadowOf(main).clickMenuItem(R.id.menu_logOut);
		TestSupport.signIn("bob@example.com");
		// bob needs the same device id on the backend, since the rewards request names the user by
		// device.
		BackendServer.user("bob@example.com").devices.add("device-1");
		main = startMain(new Intent());
		TestSupport.await("bob's rewards", () -> otherPerksGrid.getAdapter() != null);
		assertEquals(3, giftCardsGrid.getAdapter().getCount());
		// bob's first gift card comes back locked ("0"), unlike ann's rewards; the grid is rebuilt
		// per user, not kept from ann's session.
		assertEquals("0", redeemGiftPerks.get(0).getRewardUnlocked());
		main.findViewById(R.id.main_btnBuyTokens).performClick();
		TestSupport.await("bob's tokens", () -> BuyTokensFragment.otherPerksGrid.getAdapter() != null);
		assertEquals(1, BuyTokensFragment.otherPerksGrid.getAdapter().getCount());
	}

	@Test
	public void presetIdsOpenTheirDetail() throws Exception {
		// The link carries the id in upper case, yet the reward "gc-target-10" is found and the
		// gift-card tab (0) is selected.
		MainActivity main = startMain(link("perkprizemob://page:giftcards:GC-TARGET-10"));
		started(main, RedeemDetailActivity.class);
		assertEquals("gc-target-10", detailId());
		assertEquals(0, mTabHost.getCurrentTab());

		// A rewards link selects the other-perks tab (1) before opening the detail.
		open(main, "perkprizemob://page:rewards:perk-charity");
		started(main, RedeemDetailActivity.class);
		assertEquals("perk-charity", detailId());
		assertEquals(1, mTabHost.getCurrentTab());

		open(main, "perkprizemob://page:giftcards:no-such-card");
		// Running the looper first means any start the unknown id triggered would already be
		// recorded, so the null check is meaningful.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, mTabHost.getCurrentTab());
	}

	@Test
	public void expiredSessionOnThisDeviceLogsOut() throws Exception {
		// No signIn here: the device belongs to ann, but her only backend session is expired. The
		// rewards request made on start then leads to LoginActivity, finishes the main screen and
		// stores logout "true".
		annOnThisDevice();
		BackendServer.expireToken(BackendServer.issueSession("ann@example.com"));
		MainActivity main = startMain(new Intent());
		started(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("true", Utils.sharedPreferences.getString("logout", null));
	}

	@Test
	public void errorStatusToastsAndEmptyListKeepsTheOldOne() throws Exception {
		RedeemPerksModel kept = new RedeemPerksModel("perk-old", "magazine", "Old perk", "", "10", "", "1", "", "");
		redeemOtherPerks.add(kept);
		// A success answer with an empty list; the fragment must keep the perk already held rather
		// than clear it.
		TestSupport.answer(PATH, 200, "{\"status\":\"success\",\"rewards\":[]}");
		startMain(new Intent());
		// The progress bar turning GONE is the sign that the answer has been handled.
		TestSupport.await("empty list", () -> rewardPb.getVisibility() == View.GONE);
		assertEquals(Arrays.asList(kept), redeemOtherPerks);

		TestSupport.answer(PATH, 200, "{\"status\":\"error\",\"message\":\"Rewards are not available now.\"}");
		// Selecting menu item 0 shows rewards again and triggers another fetch, which now gets the
		// error body.
		MainActivity.selectMenuItem(0);
		TestSupport.await("toast", () -> "Rewards are not available now.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(kept), redeemOtherPerks);
		// Gift cards stay empty because setUp cleared them and neither answer added any.
		assertTrue(redeemGiftPerks.isEmpty());
	}
}
