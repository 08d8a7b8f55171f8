/*
 * Uses a bare Activity as the context and renders rows by calling each adapter's getView directly,
 * without any list or grid view. The two perk adapters share one check: a row shows the title and
 * price, and a row passed back in for the next position is reused and refilled. The notification
 * adapter is checked for the text, background colour and left drawable that depend on each map's
 * "state".
 */
package com.obdarex.perkprizemob.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.model.RedeemPerksModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The grid and list adapters no screen uses yet (the screens' RewardsAdapter is covered through them). */
@RunWith(PerkTestRunner.class)
public class GridAdaptersTest {

	private static TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void adaptersRenderRowsFromModels() throws Exception {
		// There is no @Before here, so the test resets the backend itself.
		TestSupport.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the first perk's row shows the lock image; the second's hides it.
		ArrayList<RedeemPerksModel> perks = new ArrayList<>(Arrays.asList(
				new RedeemPerksModel("a", "giftcard", "Card A", "https://v2.jalsafen.com/images/a.png", "500", "", "0", "", ""),
				new RedeemPerksModel("b", "magazine", "Perk B", "https://v2.jalsafen.com/images/b.png", "80", "", "1", "", "")));
		// Both adapters take the same list and must render it the same way.
		for (BaseAdapter adapter : new BaseAdapter[] { new RedeemGiftCardAdapter(activity, perks),
				new RedeemOtherPerksAdapter(activity, perks) }) {
			View row = adapter.getView(0, null, null);
			assertEquals("Card A 500", text(row, R.id.grid_item_rewardTitle).getText() + " " + text(row, R.id.grid_item_rewardprice).getText());
			assertEquals(View.VISIBLE, row.findViewById(R.id.lock_image).getVisibility());
			// The row passed in must be the one returned, and the checks that follow show it was
			// refilled, so values left over from position 0 would fail them.
			assertSame(row, adapter.getView(1, row, null));
			assertEquals("Perk B 80", text(row, R.id.grid_item_rewardTitle).getText() + " " + text(row, R.id.grid_item_rewardprice).getText());
			// The lock is hidden on the reused row, so its visibility has to be reset rather than
			// only set to visible.
			assertEquals(View.GONE, row.findViewById(R.id.lock_image).getVisibility());
		}

		CurrencyNotificationAdapter notices = new CurrencyNotificationAdapter(activity, new ArrayList<>(Arrays.asList(
				new HashMap<>(Map.of("text", "You earned 5 tokens", "state", "new", "currency_type", "tokens")),
				new HashMap<>(Map.of("text", "You earned 20 points", "state", "read", "currency_type", "points")))));
		// Each notification row is built fresh, with no view passed in.
		View first = notices.getView(0, null, null), second = notices.getView(1, null, null);
		assertEquals("You earned 5 tokens", text(first, R.id.tv_notificationText).getText().toString());
		// A "new" notice gets the #EFF5FD background; a "read" one gets white.
		assertEquals(Color.parseColor("#EFF5FD"), ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) second.getBackground()).getColor());
		// Index 0 is the left compound drawable, present only on the "new" notice.
		assertNotNull(text(first, R.id.tv_notificationText).getCompoundDrawables()[0]);
		assertNull(text(second, R.id.tv_notificationText).getCompoundDrawables()[0]);
	}
}
