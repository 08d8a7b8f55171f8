/*
 * Shows the user's redeemable rewards in two tabs, gift cards and other perks, each a PerkGridView
 * inside its own ScrollView. When the fragment becomes visible, onHiddenChanged either reuses the
 * cached lists or starts GetAllRewards. That task posts to the redeem endpoint in the background,
 * splits the returned rewards by rewardType into the two lists and gives each grid an adapter. A
 * tapped grid item, or a reward whose id was preset through setGiftCardId or setOtherRewardsId,
 * opens RedeemDetailActivity. The list and index are written into that activity's static fields
 * before it is started with request code 600. Views and lists are static and shared by every
 * instance, so onCreateView must run before onHiddenChanged or the task touch them.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.RedeemDetailActivity;
import com.obdarex.perkprizemob.adapter.RewardsAdapter;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.PerkGridView;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnTabChangeListener so onActivityCreated can register itself, but onTabChanged is
 * empty, so switching tabs triggers no extra work here.
 */
public class RewardsFragment extends Fragment implements TabHost.OnTabChangeListener {
    /**
     * These static view references are replaced on every onCreateView call, so they always point
     * at the most recently inflated layout.
     */
    static PerkGridView giftCardsGrid, otherPerksGrid;
    static TabHost mTabHost;
    static ProgressBar rewardPb;
    static View v;
    static ScrollView sv_giftCardGrid, sv_otherPerkGrid;
    /**
     * Cached rewards split by type; they outlive any one fragment instance and are cleared only
     * when a fetch returns at least one reward.
     */
    static ArrayList<RedeemPerksModel> redeemGiftPerks = new ArrayList<RedeemPerksModel>();
    static ArrayList<RedeemPerksModel> redeemOtherPerks = new ArrayList<RedeemPerksModel>();
    /**
     * Ids of a reward to open automatically once the lists are available; an empty string means
     * none is pending, and each is reset to empty after it is opened or after a parsed response.
     */
    private String giftcardid = "";
    private String rewardid = "";
    /**
     * When true, the next showing selects the second tab once and then clears the flag.
     */
    public boolean isOtherPerkActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("xyz", "onCreateview called");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.rewards_fragment, container, false);
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        setupTabs();
        rewardPb = (ProgressBar) v.findViewById(R.id.rewardPb);
        sv_giftCardGrid = (ScrollView) v.findViewById(R.id.sv_giftCardGrid);
        sv_otherPerkGrid = (ScrollView) v.findViewById(R.id.sv_otherPerkGrid);
        giftCardsGrid = (PerkGridView) v.findViewById(R.id.gridView_giftCardGrid);
        otherPerksGrid = (PerkGridView) v.findViewById(R.id.gridView_otherPerkGrid);
        // The detail screen reads its data from static fields rather than the intent, so they must
        // be set before startActivityForResult; position indexes redeemGiftPerks directly,
        // matching the adapter built from that same list.
        giftCardsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    Intent intent = new Intent(getActivity(), RedeemDetailActivity.class);
                    RedeemDetailActivity.mRewardsArray = redeemGiftPerks;
                    RedeemDetailActivity.mRewardsIndex = position;
                    startActivityForResult(intent, 600);
                } else
                    Toast.makeText(getActivity(), "No active data connection available",
                            Toast.LENGTH_SHORT).show();
            }
        });
        // Same as the gift card handler but reads redeemOtherPerks, so position refers to that
        // list.
        otherPerksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {

                    Intent intent = new Intent(getActivity(), RedeemDetailActivity.class);
                    RedeemDetailActivity.mRewardsArray = redeemOtherPerks;
                    RedeemDetailActivity.mRewardsIndex = position;
                    startActivityForResult(intent, 600);
                } else
                    Toast.makeText(getActivity(), "No active data connection available",
                            Toast.LENGTH_SHORT).show();

            }
        });

        return v;
    }

    /**
     * Only stores the id; it is acted on the next time onHiddenChanged shows the fragment or
     * GetAllRewards finishes parsing.
     */
    public void setGiftCardId(String giftCardId) {
        this.giftcardid = giftCardId;
    }

    public void setOtherRewardsId(String otherRewardsId) {
        this.rewardid = otherRewardsId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps giftcardid, rewardid and isOtherPerkActive across
        // configuration changes; registering the listener here relies on mTabHost having been set
        // in onCreateView.
        setRetainInstance(true);
        mTabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    private void setupTabs() {
        // setup() is required before adding tabs when the TabHost is found by id instead of being
        // hosted by a TabActivity.
        mTabHost.setup();
        Log.d("xyz", "isOtherPerkActive " + isOtherPerkActive);
        mTabHost.setCurrentTab(0);
        TabHost.TabSpec tspec1 = mTabHost.newTabSpec("Tab1");
        tspec1.setIndicator("GIFT CARDS");
        // The content ids name ScrollViews already in the inflated layout, so each tab shows an
        // existing grid rather than a newly created view.
        tspec1.setContent(R.id.sv_giftCardGrid);
        mTabHost.addTab(tspec1);
        TabHost.TabSpec tspec2 = mTabHost.newTabSpec("Tab2");
        tspec2.setIndicator("OTHER PERKS");
        tspec2.setContent(R.id.sv_otherPerkGrid);
        mTabHost.addTab(tspec2);
        mTabHost.getTabWidget().setStripEnabled(true);
        mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.my_strip_tab);
        mTabHost.getTabWidget().setRightStripDrawable(R.drawable.my_strip_tab);
        // Each default tab indicator holds a TextView with android.R.id.title; the loop colors the
        // title of both added tabs white.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when a show or hide transaction changes visibility; loading and auto-opening happen
        // only when the fragment becomes visible.
        super.onHiddenChanged(hidden);
        Log.d("xyz", "onHiddenChanged " + hidden + " rewardid " + rewardid + " giftcardId "
                + giftcardid);

        if (!hidden) {
            if (isOtherPerkActive) {
                mTabHost.setCurrentTab(1);
                isOtherPerkActive = false;
            } else
                mTabHost.setCurrentTab(0);
            try {
                // The cached lists are used only when both are non-empty and this view's grid has
                // them (not on a new main screen). Otherwise the full list is fetched again.
                if (redeemGiftPerks.size() != 0 && redeemOtherPerks.size() != 0
                        && giftCardsGrid.getAdapter() != null) {

                    // open the details of a preselected gift card
                    if (giftcardid != null && giftcardid.length() > 0) {
                        // The gift card tab is selected before searching, so it is current even
                        // when no match is found.
                        mTabHost.setCurrentTab(0);
                        // Opening a match returns, so only one detail screen opens.
                        for (int i = 0; i < redeemGiftPerks.size(); i++) {
                            String rewardID = redeemGiftPerks.get(i).getRewardId();
                            // Matching ignores case, so a preset id of "ab12" finds a reward
                            // listed as "AB12".
                            if (rewardID.equalsIgnoreCase(giftcardid)) {
                                // Without a connection only a toast is shown; giftcardid stays set
                                // so the next showing tries again, and the loop goes on checking
                                // later entries.
                                if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
                                    giftcardid = "";
                                    Intent intent = new Intent(getActivity(),
                                            RedeemDetailActivity.class);
                                    RedeemDetailActivity.mRewardsArray = redeemGiftPerks;
                                    RedeemDetailActivity.mRewardsIndex = i;
                                    startActivityForResult(intent, 600);
                                    return;
                                } else
                                    Toast.makeText(getActivity(),
                                            "No active data connection available",
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // open the details of a preselected other perk
                    if (rewardid != null && rewardid.length() > 0) {
                        // Reached only when no gift card was opened; it switches to the second tab
                        // even if the gift card search just selected the first.
                        mTabHost.setCurrentTab(1);
                        for (int i = 0; i < redeemOtherPerks.size(); i++) {
                            String rewardID = redeemOtherPerks.get(i).getRewardId();
                            if (rewardID.equalsIgnoreCase(rewardid)) {
                                if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
                                    rewardid = "";
                                    Intent intent = new Intent(getActivity(),
                                            RedeemDetailActivity.class);
                                    RedeemDetailActivity.mRewardsArray = redeemOtherPerks;
                                    RedeemDetailActivity.mRewardsIndex = i;
                                    startActivityForResult(intent, 600);
                                    return;
                                } else
                                    Toast.makeText(getActivity(),
                                            "No active data connection available",
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Log.d("xyz", "going inside");
                    // A fresh fetch is needed; any preset ids are then handled inside
                    // onPostExecute while the rewards are parsed.
                    new GetAllRewards().execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each execute call runs onPreExecute on the UI thread to show rewardPb, the blocking POST in
     * doInBackground, and parsing plus grid setup back on the UI thread in onPostExecute; the
     * String arguments are unused.
     */
    private class GetAllRewards extends AsyncTask<String, Void, WebServiceResponse> {

        @Override
        protected void onPreExecute() {
            rewardPb.setVisibility(View.VISIBLE);
        }

        @Override
        protected WebServiceResponse doInBackground(String... args) {
            WebServiceResponse response = null;

            try {
                // Builds a form-encoded body from client credentials, the stored user id and
                // device id, and a fixed device type; a missing preference contributes an empty
                // value.
                StringBuffer getparams = new StringBuffer();

                getparams.append("client_id=").append("YOUR_CLIENT_ID")
                        .append("&client_secret=").append("YOUR_CLIENT_SECRET")
                        .append("&id=").append(Utils.sharedPreferences.getString("prefUserId", ""))
                        .append("&device_id=")
                        .append(Utils.sharedPreferences.getString("device_id", ""))
                        .append("&device_type=")
                        .append("perk_aphone_prizemob");
                // Any exception thrown while building or sending the request is caught below and
                // turns into a null result.
                response = WebService.postAPIResponse(AppConstants.REDEEM_API,
                        getparams.toString(), true);
                Log.d("xyz", "redeem result " + response.responseString);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(WebServiceResponse result) {
            // The progress bar is hidden before the result is examined, so it is hidden on every
            // outcome.
            rewardPb.setVisibility(View.GONE);
            try {
                // A 401 status sends a broadcast instead of parsing the body, leaving the cached
                // lists and preset ids unchanged.
                if (result.responseStatusCode == 401) {
                    Intent intent = new Intent("PERKPRIZEMOB.ACTION_INVALID");
                    getActivity().sendBroadcast(intent);
                } else {
                    JSONObject jObject = new JSONObject(result.responseString);

                    // A status of error, compared ignoring case, only shows the server's message
                    // when one is present; lists and grids are left untouched.
                    if (jObject.has("status")
                            && jObject.getString("status").equalsIgnoreCase("error")) {
                        if (jObject.has("message")) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    jObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // getJSONArray throws if the key is missing, which the outer catch
                        // absorbs, skipping the adapter step and the id reset.
                        JSONArray jSearchData = jObject.getJSONArray("rewards");

                        // Lists are cleared only when the new array has entries, so an empty
                        // response keeps the previously cached rewards.
                        if (jSearchData.length() > 0) {
                            redeemGiftPerks.clear();
                            redeemOtherPerks.clear();
                        }
                        for (int i = 0; i < jSearchData.length(); i++) {
                            JSONObject objJson = jSearchData.getJSONObject(i);
                            // Only an exact, case-sensitive rewardType of giftcard goes to the
                            // first list; every other type goes to other perks.
                            if (objJson.getString("rewardType").equals("giftcard"))
                            {
                                // All ten keys must be present; getString throws on a missing one,
                                // which stops parsing with the entries added so far and skips the
                                // adapter step.
                                redeemGiftPerks.add(new RedeemPerksModel(objJson
                                        .getString("rewardID"), objJson
                                        .getString("rewardType"), objJson
                                        .getString("rewardTitle"), objJson
                                        .getString("rewardImageFilename2"), objJson
                                        .getString("rewardPrice"), objJson
                                        .getString("rewardDesc"), objJson
                                        .getString("unlocked"), objJson
                                        .getString("unlocked_message"), objJson
                                        .getString("rewardTerms")));
                                if (giftcardid != null && giftcardid.length() > 0) {
                                    String rewardID = objJson.getString("rewardID");
                                    if (rewardID.equalsIgnoreCase(giftcardid)) {
                                        if (Utils.isNetworkAvailable(getActivity()
                                                .getApplicationContext())) {
                                            // The matching reward was just appended, so its index
                                            // is size minus one; the third gift card parsed gets
                                            // index 2. The detail screen starts while parsing
                                            // continues, holding the same list that later entries
                                            // are still added to.
                                            int position = redeemGiftPerks.size() - 1;
                                            giftcardid = "";
                                            Intent intent = new Intent(getActivity(),
                                                    RedeemDetailActivity.class);
                                            RedeemDetailActivity.mRewardsArray = redeemGiftPerks;
                                            RedeemDetailActivity.mRewardsIndex = position;
                                            startActivityForResult(intent, 600);
                                        } else
                                            Toast.makeText(getActivity(),
                                                    "No active data connection available",
                                                    Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            else
                            {
                                redeemOtherPerks.add(new RedeemPerksModel(objJson
                                        .getString("rewardID"), objJson
                                        .getString("rewardType"), objJson
                                        .getString("rewardTitle"), objJson
                                        .getString("rewardImageFilename2"), objJson
                                        .getString("rewardPrice"), objJson
                                        .getString("rewardDesc"), objJson
                                        .getString("unlocked"), objJson
                                        .getString("unlocked_message"), objJson
                                        .getString("rewardTerms")));

                                if (rewardid != null && rewardid.length() > 0) {
                                    // While an id is pending, the second tab is selected for every
                                    // other-perk entry parsed, not only the matching one.
                                    mTabHost.setCurrentTab(1);
                                    String rewardID = objJson.getString("rewardID");
                                    if (rewardID.equalsIgnoreCase(rewardid)) {
                                        if (Utils.isNetworkAvailable(getActivity()
                                                .getApplicationContext())) {
                                            int position = redeemOtherPerks.size() - 1;
                                            rewardid = "";
                                            Intent intent = new Intent(getActivity(),
                                                    RedeemDetailActivity.class);
                                            RedeemDetailActivity.mRewardsArray = redeemOtherPerks;
                                            RedeemDetailActivity.mRewardsIndex = position;
                                            startActivityForResult(intent, 600);
                                        } else
                                            Toast.makeText(getActivity(),
                                                    "No active data connection available",
                                                    Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                        // Adapters are set only while a connection is available and only for
                        // non-empty lists; a grid whose list came back empty keeps its previous
                        // adapter.
                        if (Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
                            if (redeemGiftPerks != null && redeemGiftPerks.size() > 0)
                                giftCardsGrid.setAdapter(new RewardsAdapter(getActivity(),
                                        redeemGiftPerks));

                            if (redeemOtherPerks != null && redeemOtherPerks.size() > 0)
                                otherPerksGrid.setAdapter(new RewardsAdapter(getActivity(),
                                        redeemOtherPerks));
                        } else
                            Toast.makeText(getActivity(),
                                    "No active data connection available",
                                    Toast.LENGTH_SHORT).show();

                    }
                    // Preset ids are cleared after any non-401 response that parses, so an id with
                    // no match in the fetched rewards is dropped rather than retried.
                    rewardid = "";
                    giftcardid = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
