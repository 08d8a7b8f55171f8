package com.obdarex.perkprizemob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.custom.LoginSignup;

/**
 * Email log in or sign up (WelcomeScreenActivity.EXTRA_SIGN_UP) and Facebook log in, all run by
 * LoginSignup. Intent data, if any, is passed on to MainActivity after log in.
 */
public class LoginActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	LoginSignup loginSignup;
	EditText edtEmail, edtPassword;
	boolean signUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		signUp = getIntent().getBooleanExtra(WelcomeScreenActivity.EXTRA_SIGN_UP, false);
		String redirect_url = getIntent().getDataString();
		loginSignup = new LoginSignup(this, redirect_url == null ? "" : redirect_url);
		edtEmail = (EditText) findViewById(R.id.login_edtEmail);
		edtPassword = (EditText) findViewById(R.id.login_edtPassword);
		edtPassword.setOnEditorActionListener(this);
		Button login_btnEmail = (Button) findViewById(R.id.login_btnEmail);
		login_btnEmail.setText(signUp ? R.string.sign_up : R.string.log_in);
		login_btnEmail.setOnClickListener(this);
		findViewById(R.id.login_btnFacebook).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_btnFacebook)
			loginSignup.loginWithFacebook();
		else if (signUp)
			loginSignup.signUpWithEmail(edtEmail, edtPassword);
		else
			loginSignup.loginWithEmail(edtEmail, edtPassword);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_DONE)
			return false;
		if (signUp)
			loginSignup.signUpWithEnterKey(edtEmail, edtPassword);
		else
			loginSignup.loginWithEnterKey(edtEmail, edtPassword);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loginSignup.handleActivityResult(requestCode, resultCode, data);
	}
}
