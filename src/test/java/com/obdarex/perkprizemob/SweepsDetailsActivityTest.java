/*
 * Drives the sweepstakes detail screen, opened from the main screen's sweepstakes grid, and checks
 * what it shows for each sweepstake as the arrows step through them: title, price per entry,
 * currency icon, a five-choice entry spinner whose labels carry totals, and which arrows show at
 * the first and last sweepstake. It then checks the intent that entering sends to the continue
 * screen, that resuming brings the arrows back, and how an unknown currency changes the spinner
 * labels. setUp resets the shared backend before each test. The tap and assertShown helpers read
 * views from the detail field, which the test sets once the activity is built.
 */
package com.obdarex.perkprizemob;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class SweepsDetailsActivityTest {

	/**
	 * Set by the test before tap or assertShown is called; both read views from it.
	 */
	private SweepsDetailsActivity detail;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** A finger down on an arrow (it takes no further events: the listener answers false). */
	private void tap(int id) {
		// The event has zero down and event times and position (0, 0); only its action matters to
		// the arrows.
		detail.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * prev and next are View visibility constants. The spinner must have five choices with the
	 * first one selected, and only its fifth label (index 4, fifty entries) is compared, e.g. "50
	 * Entries - 5000 Points" at 100 points each: 50 × 100 = 5000.
	 */
	private void assertShown(String title, String price, int icon, String fiftyEntries, int prev, int next) {
		assertEquals(title, ((TextView) detail.findViewById(R.id.sweepsTitle)).getText().toString());
		assertEquals(price, ((TextView) detail.findViewById(R.id.sweepsPoints)).getText().toString());
		// The shadow records the resource id the drawable was created from, so the icon is
		// compared by id.
		assertEquals(icon, shadowOf(((ImageView) detail.findViewById(R.id.sweepsType)).getDrawable()).getCreatedFromResId());
		Spinner spinner = (Spinner) detail.findViewById(R.id.spinner_sd);
		assertEquals(5, spinner.getCount());
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(fiftyEntries, spinner.getItemAtPosition(4));
		assertEquals(prev, detail.findViewById(R.id.tv_prev_sweepsDetails).getVisibility());
		assertEquals(next, detail.findViewById(R.id.tv_next_sweepsDetails).getVisibility());
	}

	@Test
	public void spinnerTotalsFollowPriceAndCurrencyAndArrowsStep() throws Exception {
		MainActivity main = TestSupport.startMain(null);
		main.findViewById(R.id.main_btnSweepstakes).performClick();
		GridView all = (GridView) main.findViewById(R.id.gridView_allSweepsGrid);
		// The grid's adapter is set only once the sweepstakes answer arrives on the main looper,
		// so the item click must wait for it.
		TestSupport.await("sweepstakes", () -> all.getAdapter() != null);
		// Clicks the first item (position 0, id 0) with no view, as the grid's listener would
		// receive it.
		all.performItemClick(null, 0, 0);
		// Builds the detail screen from the intent the main screen started, so it gets the same
		// extras as on a device.
		ActivityController<SweepsDetailsActivity> controller =
				Robolectric.buildActivity(SweepsDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		detail = controller.get();
		// First of three sweepstakes: the previous arrow is gone and the next arrow is visible.
		assertShown("Win a Tablet", "100 per entry", R.drawable.ico_point, "50 Entries - 5000 Points", View.GONE, View.VISIBLE);
		assertEquals("1 Entry - 100 Points", ((Spinner) detail.findViewById(R.id.spinner_sd)).getItemAtPosition(0));
		tap(R.id.tv_next_sweepsDetails);
		// Middle sweepstake, priced in tokens: 50 × 5 = 250, and both arrows are visible.
		assertShown("$100 Cash Weekly", "5 per entry", R.drawable.ico_token, "50 Entries - 250 Tokens", View.VISIBLE, View.VISIBLE);
		tap(R.id.tv_next_sweepsDetails);
		// Last sweepstake: 50 × 10 = 500 tokens, and the next arrow is gone.
		assertShown("Win a TV", "10 per entry", R.drawable.ico_token, "50 Entries - 500 Tokens", View.VISIBLE, View.GONE);

		((Spinner) detail.findViewById(R.id.spinner_sd)).setSelection(3);
		detail.findViewById(R.id.sweepsButton).performClick();
		Intent enter = shadowOf(detail).getNextStartedActivity();
		assertEquals(SweepsContinueActivity.class.getName(), enter.getComponent().getClassName());
		assertEquals("sw-tv", enter.getStringExtra("sweepstake_id"));
		assertEquals("Win a TV", enter.getStringExtra("title"));
		// Position 3 sends "25" entries; the price goes as the bare number "10" and the currency
		// as "tokens".
		assertEquals("25", enter.getStringExtra("entries"));
		assertEquals("10", enter.getStringExtra("sweepsPrice"));
		assertEquals("tokens", enter.getStringExtra("sweepsType"));
		// While the continue screen is up, the previous arrow is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_prev_sweepsDetails).getVisibility());

		// Back from the continue screen: arrows again, one entry chosen; previous steps back.
		controller.pause().resume();
		// After resume the spinner is back at its first choice and the arrows follow the shown
		// sweepstake again.
		assertShown("Win a TV", "10 per entry", R.drawable.ico_token, "50 Entries - 500 Tokens", View.VISIBLE, View.GONE);
		tap(R.id.tv_prev_sweepsDetails);
		assertShown("$100 Cash Weekly", "5 per entry", R.drawable.ico_token, "50 Entries - 250 Tokens", View.VISIBLE, View.VISIBLE);

		// Another currency: the entry counts without totals (the icon stays as it was)
		SweepsDetailsActivity.mSweepsArray.get(0).setSweepsCurrencyType("gems");
		try {
			tap(R.id.tv_prev_sweepsDetails);
			// An unknown currency gives the label without a total, and the icon stays the token
			// icon of the sweepstake shown before.
			assertShown("Win a Tablet", "100 per entry", R.drawable.ico_token, "50 Entries", View.GONE, View.VISIBLE);
		} finally {
			SweepsDetailsActivity.mSweepsArray.get(0).setSweepsCurrencyType("points");
		}
	}
}
