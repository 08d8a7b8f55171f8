/*
 * Opens SweepsContinueActivity with the extras a sweepstake's details screen passes and follows
 * its Continue button through the backend. An entry takes tokens or points from the user and
 * records the entry. When the balance is too low, an Earn More Tokens dialog appears and closes
 * the screen with result code 2006. A user in Canada must first answer a skill question, and an
 * unknown session token closes the screen with no entry. Dialogs are found by polling the latest
 * AlertDialog, skipping progress dialogs and the dialog already handled.
 */
package com.obdarex.perkprizemob;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class SweepsContinueActivityTest {

	private static final String ANN = "ann@example.com";
	private SweepsContinueActivity screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Opens the screen with the extras SweepsDetailsActivity sends. */
	private void open(String id, String title, String entries, String price, String type) {
		// Entries and price are passed as Strings; the header multiplies them, so 5 entries at 100
		// reads worth 500 points.
		screen = Robolectric.buildActivity(SweepsContinueActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SweepsContinueActivity.class).putExtra("sweepstake_id", id).putExtra("title", title).putExtra("entries", entries)
				.putExtra("sweepsPrice", price).putExtra("sweepsType", type)).setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for a shown dialog (not a progress one) other than the one given. */
	private static AlertDialog dialogAfter(Dialog before) throws InterruptedException {
		TestSupport.await("dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A progress dialog is also an AlertDialog, so it is excluded here; the identity check
			// lets a test wait for the dialog that follows one it has already seen.
			return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's positive button; the dialog's handler runs on the main looper. */
	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so a dismissal or a result is visible to the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void entryDebitsTheServerBalanceAndASecondEntryFails() throws Exception {
		TestSupport.signIn(ANN);
		// The third value gives 15 tokens: one 10-token entry leaves 5, and a second entry is then
		// 5 short, as the messages check.
		BackendServer.setBalance(ANN, 1200, 15);
		open("sw-tv", "Win a TV", "1", "10", "tokens");
		// 1 gives the singular Entry; the Canada test shows Entries for 5.
		assertEquals("You are submitting 1 Entry\nworth 10 tokens for a", text(R.id.tv_stakesContinue_header));
		assertEquals(screen.getString(R.string.sTakesContinueTokenText), text(R.id.sTakesContinueText));

		screen.findViewById(R.id.btn_sweeps_Continue).performClick();
		AlertDialog done = dialogAfter(null);
		assertEquals("You entered Win a TV 1 time(s). 5 tokens left.", message(done));
		assertEquals(5, BackendServer.user(ANN).tokens);
		assertEquals(1, BackendServer.entries().size());
		assertEquals("sw-tv", BackendServer.entries().get(0).uuid);
		press(done);
		assertFalse(done.isShowing());
		// A successful entry keeps the screen open for another one.
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.btn_sweeps_Continue).performClick();
		AlertDialog fail = dialogAfter(done);
		assertEquals("You need 5 more tokens for 1 entries.", message(fail));
		assertEquals("Earn More Tokens", fail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(fail);
		// The screen sets this result code when it finishes from the Earn More Tokens button.
		assertEquals(2006, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// The failed second entry changes neither the balance nor the list of entries.
		assertEquals(5, BackendServer.user(ANN).tokens);
		assertEquals(1, BackendServer.entries().size());
	}

	@Test
	public void canadaMustAnswerTheSkillQuestion() throws Exception {
		TestSupport.signIn(ANN);
		// Country CA makes the screen ask the skill question before it enters.
		BackendServer.setCountry("CA");
		open("sw-tablet", "Win a Tablet", "5", "100", "points");
		assertEquals("You are submitting 5 Entries\nworth 500 points for a", text(R.id.tv_stakesContinue_header));
		assertEquals(screen.getString(R.string.sTakesContinuePointText), text(R.id.sTakesContinueText));

		screen.findViewById(R.id.btn_sweeps_Continue).performClick();
		AlertDialog question = dialogAfter(null);
		// The answers are the radio buttons in the group that holds rb_sweeps_que_5; child 2 is
		// rejected, and rb_sweeps_que_5 is accepted further down.
		RadioGroup answers = (RadioGroup) question.findViewById(R.id.rb_sweeps_que_5).getParent();
		answers.getChildAt(2).performClick();
		press(question);
		assertEquals("Please select a correct answer", ShadowToast.getTextOfLatestToast());
		// A wrong answer only shows a toast, and the question stays open for another try.
		assertTrue(question.isShowing());

		question.findViewById(R.id.rb_sweeps_que_5).performClick();
		press(question);
		assertFalse(question.isShowing());
		assertEquals("You entered Win a Tablet 5 time(s). 700 points left.", message(dialogAfter(question)));
		// Five entries at 100 points take 500, leaving 700.
		assertEquals(700, BackendServer.user(ANN).points);
		assertEquals(5, BackendServer.entries().get(0).count);
	}

	@Test
	public void badTokenClosesTheScreenWithoutEntry() throws Exception {
		// No backend session matches this token; the user still exists, and the end checks confirm
		// that their 30 tokens are untouched.
		Utils.editor.putString("prefAccess_token", "not-a-session").commit();
		open("sw-tv", "Win a TV", "1", "10", "tokens");
		screen.findViewById(R.id.btn_sweeps_Continue).performClick();
		// The screen closes itself after the failed request, so no dialog is awaited.
		TestSupport.await("screen closed", screen::isFinishing);
		assertTrue(BackendServer.entries().isEmpty());
		assertEquals(30, BackendServer.user(ANN).tokens);
	}
}
