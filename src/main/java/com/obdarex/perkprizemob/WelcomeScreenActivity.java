package com.obdarex.perkprizemob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdarex.perkprizemob.adapter.WelcomeScreenViewPagerAdapter;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

/**
 * Launcher. A signed-in user goes straight to MainActivity; others see the welcome pages and
 * pick sign up or log in.
 */
public class WelcomeScreenActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Boolean extra for LoginActivity: true opens it in sign-up mode, false or missing in log-in
	 * mode.
	 */
	public static final String EXTRA_SIGN_UP = "signup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utils.sharedPreferences.getString("prefAccess_token", "").length() > 0) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_welcome);
		ViewPager welcome_pager = (ViewPager) findViewById(R.id.welcome_pager);
		welcome_pager.setAdapter(new WelcomeScreenViewPagerAdapter(getSupportFragmentManager()));
		findViewById(R.id.welcome_btnSignUp).setOnClickListener(this);
		findViewById(R.id.welcome_btnLogIn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(EXTRA_SIGN_UP, v.getId() == R.id.welcome_btnSignUp);
		startActivity(intent);
	}
}
