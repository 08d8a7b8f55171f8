package com.obdarex.perkprizemob;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;

/**
 * Tells the user how the video or survey session ended. Callers set the static flags before
 * starting it.
 */
public class AdWatched_Activity extends Activity {
	public static boolean m_bIsFailed = false;
	public static boolean m_survey_not_available = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_watched);
		TextView ad_watched_text = (TextView) findViewById(R.id.ad_watched_text);
		if (m_survey_not_available)
			ad_watched_text.setText(R.string.no_survey_available);
		else
			ad_watched_text.setText(m_bIsFailed ? R.string.no_video_available : R.string.ads_watched);
		// AdsActivity sets only m_bIsFailed, so the survey flag is cleared once shown.
		m_survey_not_available = false;
		findViewById(R.id.ad_watched_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
