/*
 * Shows sweepstakes in two tabs, a featured grid and an all grid, loading them from a web API when
 * the fragment becomes visible. onCreateView inflates the layout, builds the tabs and wires each
 * grid's item click to open SweepsDetailsActivity, passing the list and position through that
 * activity's static fields. onHiddenChanged starts GetAllSweeps, which fetches on a worker thread,
 * parses the JSON into the static lists sweepsAll and sweepsFeatured and then sets the grid
 * adapters. Views and lists are static, so every instance shares them and they point at the most
 * recently inflated view.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.SweepsDetailsActivity;
import com.obdarex.perkprizemob.adapter.SweepsAdapter;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.PerkGridView;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.model.SweepstakesModel;
import com.obdarex.perkprizemob.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SweepstakesFragment extends Fragment implements TabHost.OnTabChangeListener {

	
	/**
	 * These static view references are replaced by each onCreateView, and the click listeners and
	 * the async task read whichever values are current when they run.
	 */
	static PerkGridView gridView_featuredSweepsGrid;
	static PerkGridView gridView_allSweepsGrid;
	static ScrollView sv_featuredSweepsGrid;
	static ScrollView sv_allSweepsGrid;
	static TabHost mTabHost;
	static ProgressBar sweepsPb;
	
	/**
	 * sweepsFeatured holds the same model objects as sweepsAll, a subset selected by the
	 * "featured" flag; both lists are refilled only by a successful load.
	 */
	static ArrayList<SweepstakesModel> sweepsFeatured = new ArrayList<SweepstakesModel>();
	static ArrayList<SweepstakesModel> sweepsAll = new ArrayList<SweepstakesModel>();
	
	static View v;
	/**
	 * An empty id means no detail screen is opened automatically; a non-empty one is compared,
	 * ignoring case, with each parsed uuid.
	 */
	String sweepstakeid = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.sweepstakes_fragment,container,false);
		
		// setupTabs reads mTabHost, so this assignment must come first.
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		setupTabs();
		
		sweepsPb = (ProgressBar) v.findViewById(R.id.sweepsPb);
		
		sv_featuredSweepsGrid = (ScrollView) v.findViewById(R.id.sv_featuredSweepsGrid);
		sv_allSweepsGrid = (ScrollView) v.findViewById(R.id.sv_allSweepsGrid);
		
		gridView_featuredSweepsGrid = (PerkGridView) v.findViewById(R.id.gridView_featuredSweepsGrid);
		gridView_allSweepsGrid = (PerkGridView) v.findViewById(R.id.gridView_allSweepsGrid);
		
		
		// The position indexes sweepsFeatured, so that list, not sweepsAll, is handed over;
		// without a network connection a toast is shown and nothing opens.
		gridView_featuredSweepsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				if(Utils.isNetworkAvailable(getActivity().getApplicationContext())){
					Intent intent = new Intent(getActivity(), SweepsDetailsActivity.class);
					SweepsDetailsActivity.mSweepsArray = sweepsFeatured;
					SweepsDetailsActivity.mSweepsIndex = position;
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Here the position indexes sweepsAll, so the full list is handed to the details screen.
		gridView_allSweepsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				
				if(Utils.isNetworkAvailable(getActivity().getApplicationContext())){
					Intent intent = new Intent(getActivity(), SweepsDetailsActivity.class);
					SweepsDetailsActivity.mSweepsArray = sweepsAll;
					SweepsDetailsActivity.mSweepsIndex = position;
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		
		return v;
	}
	
	/**
	 * This only takes effect if it is set before a load's onPostExecute runs, since the id is
	 * checked while each item is parsed.
	 */
	public void setSweepstakeId(String sweepstakeid){
		this.sweepstakeid = sweepstakeid;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if(!hidden){
			try{
				// Loads while the list is empty or this view's grid has none yet (a new main
				// screen), so showing the tab again after a successful load does not refresh it.
				if(sweepsAll.size() == 0 || gridView_allSweepsGrid.getAdapter() == null){
					
					// If onCreateView has not run yet, the static grid is still null, and the
					// resulting exception is caught below, so no load starts.
					new GetAllSweeps().execute();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Keeps this fragment instance, and with it sweepstakeid, when the host activity is
		// recreated.
		setRetainInstance(true);
		
		mTabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		
		 // "Tab1" is the tag given in setupTabs; every other tag, here only "Tab2", is tracked as
		 // the all tab.
		 if (tabId.equals("Tab1")) {		//featured
			 Utils.trackEvent("sweepstakes-featured-select");
		 }else{		// all
			 Utils.trackEvent("sweepstakes-all-select");
		 }
		
	}
	
	private void setupTabs() {
		
		// setup() must run before addTab for a TabHost found by id; each tab's content is one of
		// the two scroll views.
		mTabHost.setup();
		mTabHost.setCurrentTab(0);
		
		TabHost.TabSpec tspec1 = mTabHost.newTabSpec("Tab1");
		tspec1.setIndicator("FEATURED");
		tspec1.setContent(R.id.sv_featuredSweepsGrid);
		mTabHost.addTab(tspec1);

		TabHost.TabSpec tspec2 = mTabHost.newTabSpec("Tab2");
		tspec2.setIndicator("ALL");
		tspec2.setContent(R.id.sv_allSweepsGrid);
		mTabHost.addTab(tspec2);
		
		mTabHost.getTabWidget().setStripEnabled(true);
		mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.my_strip_tab);
		mTabHost.getTabWidget().setRightStripDrawable(R.drawable.my_strip_tab);
		// After the two addTab calls the widget has two children, and each child's title text is
		// set to white.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextColor(Color.WHITE); 
		}
	}
	
	/////////////////// async task start /////////////////
	
	private class GetAllSweeps extends AsyncTask<String, Void, WebServiceResponse>{
		
		
		@Override
		protected void onPreExecute() {
			sweepsPb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected WebServiceResponse doInBackground(String... arg0) {
			
			WebServiceResponse wsr;
			try {
				// Any exception gives a null result; onPostExecute then throws on reading its
				// status code, and its catch leaves the lists and grids unchanged.
				wsr = WebService.getAPIResponse(AppConstants.SWEEPS_API);
			} catch (Exception e) {
				e.printStackTrace();
				 wsr= null;
			}
			return wsr;
		}

		@Override
		protected void onPostExecute(WebServiceResponse result) {
			sweepsPb.setVisibility(View.GONE);
			
			try{
				
				// A 401 sends the invalid-session broadcast and skips parsing; every other code is
				// parsed as JSON.
				if(result.responseStatusCode == 401){
					getActivity().sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
				}else{

					JSONObject jObject = new JSONObject(result.responseString);
					
					// An "error" status only shows its message, if there is one; a status other
					// than "error" or "success" is ignored.
					if(jObject.has("status") && jObject.getString("status").equalsIgnoreCase("error")){
						if(jObject.has("message")){
							Toast.makeText(getActivity().getApplicationContext(), jObject.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}else if(jObject.has("status") && jObject.getString("status").equalsIgnoreCase("success")){
						
						JSONObject jData = jObject.getJSONObject("data");
						JSONArray jSweepstakesArray = jData.getJSONArray("sweepstakes");
						
						// Clearing happens only when the array has items, so an empty array keeps
						// the previous lists and adapters.
						if(jSweepstakesArray.length() > 0){
							sweepsFeatured.clear();
							sweepsAll.clear();
						}
						
						for (int i = 0; i < jSweepstakesArray.length(); i++) {
							
							JSONObject objJson = jSweepstakesArray.getJSONObject(i);
							
							// Counts depend on numberofentries and type: with it, "entry" keeps
							// both counts, "time" keeps only timeremaining, others keep
							// numberofentries; without it, "entry" keeps entriesremaining, "time"
							// keeps timeremaining and others keep all zeros. A missing key throws
							// and ends the loop before any adapter is set.
							if(objJson.has("numberofentries")){
								if(objJson.getString("type").equals("entry")){
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													objJson.getInt("numberofentries"), 
													objJson.getInt("entriesremaining"), 
													0));
								}else if(objJson.getString("type").equals("time")){
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													0, 
													0, 
													objJson.getLong("timeremaining")));
								}else{
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													objJson.getInt("numberofentries"), 
													0, 
													0));
								}
								
							}else{
								if(objJson.getString("type").equals("entry")){
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													0, 
													objJson.getInt("entriesremaining"), 
													0));
								}else if(objJson.getString("type").equals("time")){
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													0, 
													0, 
													objJson.getLong("timeremaining")));
								}else{
									sweepsAll.add(
											new SweepstakesModel(
													objJson.getString("uuid"), 
													objJson.getString("type"), 
													objJson.getString("title"), 
													objJson.getString("image"), 
													objJson.getInt("price"), 
													objJson.getString("description"), 
													objJson.getBoolean("featured"), 
													objJson.getString("currency_type"), 
													0, 
													0, 
													0));
								}
							}
							
							// Each iteration adds exactly one item to a freshly cleared sweepsAll,
							// so index i is the item just parsed.
							if(objJson.getBoolean("featured") == true){
								sweepsFeatured.add(sweepsAll.get(i));
							}
							
							
							// sweepstakeid is not cleared here, so every later load that contains
							// the id opens its detail screen again.
							if(sweepstakeid != null && sweepstakeid.length() > 0)
							{
								String sweepsid = sweepsAll.get(i).getSweepsId();
								
								if(sweepsid.equalsIgnoreCase(sweepstakeid))
								{

									if(Utils.isNetworkAvailable(getActivity().getApplicationContext())){
										// size minus one is the current item; for example, a match
										// on the third item gives i 2, size 3 and position 2.
										int position = sweepsAll.size() - 1;
										
										Intent intent = new Intent(getActivity(), SweepsDetailsActivity.class);
										SweepsDetailsActivity.mSweepsArray = sweepsAll;
										SweepsDetailsActivity.mSweepsIndex = position;
										startActivity(intent);
									}else{
										Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
						
						// Adapters are set only if there is a connection now and the list has
						// items; a response with no featured items leaves the featured grid's old
						// adapter in place.
						if(Utils.isNetworkAvailable(getActivity().getApplicationContext())){
							if(sweepsFeatured != null && sweepsFeatured.size() > 0){
								gridView_featuredSweepsGrid.setAdapter(new SweepsAdapter(getActivity(), sweepsFeatured));
							}
							
							if(sweepsAll != null && sweepsAll.size() > 0){
								gridView_allSweepsGrid.setAdapter(new SweepsAdapter(getActivity(), sweepsAll));
							}
						}
						else{
							Toast.makeText(getActivity(), "No active data connection available", Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	/////////////////// async task end /////////////////
}
