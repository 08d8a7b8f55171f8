/*
 * Tells the user how many more points a perk needs and offers a button that opens an external link
 * to earn more. onCreate reads the required points from the "redeemPoints" extra and the balance
 * from preferences, then shows the difference. Finish and invalid-access broadcasts close the
 * screen, and back or any menu item closes it with a fade.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

public class RedeemCalculateLessActivity extends Activity  implements View.OnClickListener{
	Button earnMore;
	String redeemURLStr,redeemTitleStr,redeemPointsStr,redeemDescStr, value;
	/**
	 * Public and static; it holds the balance string read in onCreate, which is "0" when the
	 * preference is missing.
	 */
	public static String perkAvailableCurrency;
	TextView text1, text2;
	
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem_calculate_less_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_FINISH"));
		
		invalidAccessReceiver = new InvalidAccessReceiver();
		registerReceiver(invalidAccessReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_INVALID"));
				
		// DATA Connection is available ... 
		if (Utils.isNetworkAvailable(this)) {
			
			perkAvailableCurrency = Utils.sharedPreferences.getString("perkAvailableCurrency", "0");
			
			Intent redeemPerkIntent = getIntent();
			redeemURLStr = redeemPerkIntent.getStringExtra("redeemURL");
			redeemTitleStr = redeemPerkIntent.getStringExtra("redeemTitle");
			redeemPointsStr = redeemPerkIntent.getStringExtra("redeemPoints");
			redeemDescStr = redeemPerkIntent.getStringExtra("redeemDesc");
			
			text1 = (TextView) findViewById(R.id.text1);
			text2 = (TextView) findViewById(R.id.text2);
			earnMore = (Button) findViewById(R.id.earnMore_button);
			
			int pointsRequired = Integer.parseInt(redeemPointsStr.toString());
			int availableCurrency;
			
			try
			{
				// A non-numeric balance counts as 0 in the subtraction.
				availableCurrency = Integer.parseInt(perkAvailableCurrency);
			}
			catch (NumberFormatException nfe)
			{
				availableCurrency = 0;
				nfe.printStackTrace();
			}
			// For example, "redeemPoints" = "500" with a balance of "320" gives 180 and the text
			// "You need 180 points more to get this perk."; a balance of "abc" gives 500.
			final int pointsMissing = pointsRequired - availableCurrency;
			value = String.valueOf(pointsMissing);
			
			text1.setText("You need " + value + " points more to get this perk.");

			earnMore.setOnClickListener(this);
		} 
		else {
			Toast.makeText(getApplicationContext(), "You don't have an active data connection!",
					Toast.LENGTH_LONG).show();
		}
        
				
	}

	@Override
	public void onClick(View buttonClicked) {
		// The earn-more button is the only view given this listener.
		ezPoints_Click();
	}
	
	/**
	 * Logs an analytics event, then opens the fixed link with ACTION_VIEW when a network is
	 * available. If no app can handle the intent, ActivityNotFoundException leads to a toast.
	 */
	private void ezPoints_Click()
    {
    	Log.w("Devon", "Earn More ");
    	
		Utils.trackEvent("EZ Points Open from Redeem");
		if(Utils.isNetworkAvailable(getApplicationContext()))
		{
			Uri uri = Uri.parse("http://ad.apsalar.com/api/v1/ad?re=0&a=YOUR_APSALAR_ACCOUNT&i=com.juteralabs.perktv&ca=PPM+to+PTV+Referalls+%28Android%29&an=ppm+redeem+rewards+earn+more+points&p=Android&pl=PTV+Click&h=YOUR_APSALAR_HASH");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try
			{
				startActivity(goToMarket);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, "You don't have active data connection.", Toast.LENGTH_LONG).show();
		}
    }
   
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the fade transition is then applied.
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}
	
	/**
	 * Every menu item, including the action-bar home button enabled in onCreate, closes the screen
	 * with a fade.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An exception from unregistering a receiver that is not registered is printed and
		// ignored.
		try
		{
			unregisterReceiver(finishReceiver);
			unregisterReceiver(invalidAccessReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets other screens close this one through the app-wide finish broadcast.
	 */
	private final class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_FINISH")) {
				RedeemCalculateLessActivity.this.finish();
			}
		}
	}
	
	/**
	 * Closes the screen when the invalid-access broadcast arrives.
	 */
	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_INVALID")) {
				RedeemCalculateLessActivity.this.finish();
			}
		}
	}
	

}
