/*
 * Starts PollfishSurvey_Activity for a signed-in user and checks both outcomes. A completed survey
 * raises the user's tokens from 30 to 32 and the screen closes itself. A survey with no fill, set
 * through the stubs.pollfish.fill system property, opens AdWatched_Activity with the no-survey
 * text and awards nothing. In both cases the progress dialog in Utils.pdia must be hidden at the
 * end.
 */
package com.obdarex.perkprizemob;

import android.content.Intent;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class PollfishSurvey_ActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.signIn("ann@example.com");
	}

	/** The sid -> survey -> completed -> token award; the survey's close ends the screen. */
	@Test
	public void completedSurveyAwardsTokens() throws Exception {
		PollfishSurvey_Activity survey = Robolectric.buildActivity(PollfishSurvey_Activity.class).setup().get();
		// The award is awaited rather than asserted, because it arrives by request after the
		// survey reports completion: two tokens added to the starting 30.
		TestSupport.await("award", () -> survey.isFinishing() && BackendServer.user("ann@example.com").tokens == 32);
		// The sub id fetched before the survey must be 32 characters long.
		assertEquals(32, survey.m_strSubIDPollfish.length());
		assertFalse(Utils.pdia.isShowing());
		assertEquals("You have successfully completed the survey and your tokens will be awarded soon.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(survey).getNextStartedActivity());
	}

	@Test
	public void noSurveyOpensNoSurveyScreen() throws Exception {
		// Set before the activity is built, because setup starts the survey flow, as the first
		// test shows by only waiting after setup.
		System.setProperty("stubs.pollfish.fill", "false");
		PollfishSurvey_Activity survey = Robolectric.buildActivity(PollfishSurvey_Activity.class).setup().get();
		TestSupport.await("finish", survey::isFinishing);
		Intent next = shadowOf(survey).getNextStartedActivity();
		assertEquals(AdWatched_Activity.class.getName(), next.getComponent().getClassName());
		AdWatched_Activity watched = Robolectric.buildActivity(AdWatched_Activity.class, next).setup().get();
		assertEquals(watched.getString(R.string.no_survey_available), ((TextView) watched.findViewById(R.id.ad_watched_text)).getText().toString());
		assertFalse(Utils.pdia.isShowing());
		assertEquals(30, BackendServer.user("ann@example.com").tokens);
	}
}
