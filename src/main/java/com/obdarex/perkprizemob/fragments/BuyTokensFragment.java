/*
 * Shows the rewards whose type is tokens in a grid and routes a tap either to a points-shortfall
 * screen or to the points redemption web page. Each time the fragment is shown and nothing is
 * loaded yet, GetAllRewards posts a signed request, filters the reply into the static
 * redeemOtherPerks list and attaches a RewardsAdapter over it. The views live in static fields set
 * by onCreateView, so onActivityCreated and the task rely on it having run first. A result code of
 * 4001 from a started activity finishes the host activity.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.obdarex.perkprizemob.RedeemCalculateLessActivity;
import com.obdarex.perkprizemob.adapter.RewardsAdapter;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.PerkGridView;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.rewardsredemption.RewardsRedemptionController;
import com.jalsafen.rewardsredemption.RewardsRedemptionPageType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyTokensFragment extends Fragment implements TabHost.OnTabChangeListener {

	/**
	 * These static fields are overwritten by every onCreateView and shared by all instances of the
	 * class.
	 */
	static ScrollView sv_giftCardGrid, sv_otherPerkGrid;
	static TabHost mTabHost;
	static View v;
	static PerkGridView giftCardsGrid, otherPerksGrid;
	static ProgressBar rewardPb;
	/**
	 * Because the list is static, it outlives the fragment, and onHiddenChanged fetches only while
	 * it is empty or this view's grid has none yet.
	 */
	static ArrayList<RedeemPerksModel> redeemOtherPerks = new ArrayList<RedeemPerksModel>();
	TabWidget mTabWidget;
	String giftcardid = "";
	public static String rewardid = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.rewards_fragment, container, false);
		mTabWidget = (TabWidget) v.findViewById(android.R.id.tabs);
		// The tab strip is hidden; only the TabHost content is shown.
		mTabWidget.setVisibility(View.GONE);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		rewardPb = (ProgressBar) v.findViewById(R.id.rewardPb);
		sv_giftCardGrid = (ScrollView) v.findViewById(R.id.sv_giftCardGrid);
		sv_otherPerkGrid = (ScrollView) v.findViewById(R.id.sv_otherPerkGrid);
		giftCardsGrid = (PerkGridView) v.findViewById(R.id.gridView_giftCardGrid);
		otherPerksGrid = (PerkGridView) v.findViewById(R.id.gridView_otherPerkGrid);
		Bundle bundle = this.getArguments();
        if (bundle != null) {
            giftcardid = bundle.getString("giftcardid", "");            
            rewardid = bundle.getString("rewardid","");
            try
            {
                // getArguments returns the same bundle each time, so removing the keys makes a
                // later onCreateView read the "" defaults.
                bundle.remove("giftcardid");
                bundle.remove("rewardid");
                	                
            }
            catch (Exception e){}
        }
		
		otherPerksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (Utils.isNetworkAvailable(getActivity().getApplicationContext()))
				{		
					// position indexes redeemOtherPerks directly, matching the adapter built over
					// the same list. rewardPrice must be an integer string, and this parseInt is
					// outside any try.
					String redeemPointsStr = redeemOtherPerks.get(position).getRewardPrice();
					int rewardPoints = Integer.parseInt(redeemPointsStr.toString());
					int availablePoints = 0;
					try
					{
						// If the stored balance cannot be parsed, a toast is shown and
						// availablePoints stays 0. A price of 500 then always goes to the
						// shortfall screen.
						availablePoints = Integer.parseInt(Utils.sharedPreferences.getString("perkAvailableCurrency", "0"));
					}
					catch (Exception e)
					{
						Toast.makeText(getActivity().getApplicationContext(), "Error while getting your points, please try again later", Toast.LENGTH_SHORT).show();
					}
	                
	                // This condition and the one below are complementary, so exactly one runs:
	                // with a price of 500, a balance of 499 opens the shortfall screen and a
	                // balance of 500 opens the web page.
	                if (rewardPoints > availablePoints)
	                {
						String redeemURLStr = redeemOtherPerks.get(position).getRewardImage();
						String redeemTitleStr = redeemOtherPerks.get(position).getRewardTitle();
						String redeemDescStr = redeemOtherPerks.get(position).getRewardDesc();
						Intent intent = new Intent(getActivity(), 
								RedeemCalculateLessActivity.class);

						intent.putExtra("redeemURL", redeemURLStr);
						intent.putExtra("redeemTitle", redeemTitleStr);
						intent.putExtra("redeemPoints", redeemPointsStr);
						intent.putExtra("redeemDesc", redeemDescStr);
						// onActivityResult checks only the resultCode, not this request code 600.
						startActivityForResult(intent, 600);
	                }
	                if (availablePoints >= rewardPoints)
	                {
	                	RewardsRedemptionController.INSTANCE.openWebPage(getActivity(), RewardsRedemptionPageType.POINTS, Utils.sharedPreferences.getString("prefAccess_token", ""));
	                }
				}
				else
					Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();

			}
		});
		
		giftCardsGrid.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // 4001 finishes the activity whichever request produced it.
	    if (resultCode == 4001)
	    {
	    	getActivity().finish();
	    }
	}
    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mTabHost must already have been set by onCreateView before the listener is attached.
		setRetainInstance(true);
		mTabHost.setOnTabChangedListener(this);
	}
	@Override
	public void onTabChanged(String arg0) {
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			try {
				// Once loaded into this view, the rewards are not fetched again when the fragment is
				// shown.
				if (redeemOtherPerks.size() == 0 || otherPerksGrid.getAdapter() == null)
					new GetAllRewards().execute();
			} catch (Exception e) {		
				e.printStackTrace();
			}
		}
	}
	
	
	private class GetAllRewards extends AsyncTask<String, Void, WebServiceResponse>
	{

		@Override
		protected void onPreExecute() {
			rewardPb.setVisibility(View.VISIBLE);
		}

		@Override
		protected WebServiceResponse doInBackground(String... args) {
			WebServiceResponse apiResponse;
			try {


					StringBuffer getparams = new StringBuffer();

					// Preference values are appended without URL encoding; an empty prefUserId
					// gives "id=&".
					getparams.append("client_id=").append("YOUR_CLIENT_ID").
							append("&client_secret=").append("YOUR_CLIENT_SECRET").
							append("&id=").append(Utils.sharedPreferences.getString("prefUserId", "")).
							append("&device_id=").append(Utils.sharedPreferences.getString("device_id", "")).
							append("&device_type=").append("perk_aphone_prizemob");
					// postAPIResponse appends &timestamp to this string and signs the whole of it.
					apiResponse = WebService.postAPIResponse(AppConstants.REDEEM_API,
							getparams.toString(), true);

			} catch (Exception e) {

				e.printStackTrace();
				// A null result makes onPostExecute throw inside its try; the progress bar is
				// hidden before that.
				apiResponse = null;
			}

			return apiResponse;
		}

		@Override
		protected void onPostExecute(WebServiceResponse result) {
			rewardPb.setVisibility(View.GONE);
			try {
				// On a 401 a broadcast is sent and the body is not parsed.
				if (result.responseStatusCode == 401)
					getActivity().sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
				else
				{
					JSONObject jObject = new JSONObject(result.responseString);
					// Only an explicit status of error stops processing; a reply with no status
					// goes on to read rewards.
					if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase("error")) {
						if (jObject.has("message"))
							Toast.makeText(getActivity().getApplicationContext(), jObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// If rewards is missing or is not an array, this throws and the catch
						// leaves the list and grid as they were.
						JSONArray jSearchData = jObject.getJSONArray("rewards");
	
						// The old list is cleared only when the reply has at least one reward, so
						// an empty array keeps the earlier items.
						if(jSearchData.length()>0){
							redeemOtherPerks.clear();
						}
						for (int i = 0; i < jSearchData.length(); i++) {
							JSONObject objJson = jSearchData.getJSONObject(i);
							// Only tokens rewards are kept. All nine fields are required, and a
							// missing one ends the loop with the items added so far.
							if (objJson.getString("rewardType").equals("tokens"))
								redeemOtherPerks.add(new RedeemPerksModel(objJson.getString("rewardID"),
										objJson.getString("rewardType"), 
										objJson.getString("rewardTitle"),
										objJson.getString("rewardImageFilename2"),
										objJson.getString("rewardPrice"),
										objJson.getString("rewardDesc"),
										objJson.getString("unlocked"), 
										objJson.getString("unlocked_message"),
										objJson.getString("rewardTerms"))); 
					
						}
						// When offline, the fetched list is kept but not attached, and the adapter
						// is set only for a non-empty list.
						if (Utils.isNetworkAvailable(getActivity().getApplicationContext()))
						{
							if(redeemOtherPerks !=null && redeemOtherPerks.size()>0){
								otherPerksGrid.setAdapter(new RewardsAdapter(getActivity(),redeemOtherPerks)); 
							}	
						}
						else
							Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();
		
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
}
