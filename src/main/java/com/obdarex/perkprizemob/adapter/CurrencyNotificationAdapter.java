/*
 * Builds the rows of a notification list from string maps, read by position. Each map needs
 * "text", "state" and "currency_type" entries. getView inflates a row, sets its background from
 * the state, fills in the text, and adds a token icon when the currency type asks for one.
 */
package com.obdarex.perkprizemob.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * CurrencyNotificationAdapter is an adapter class used for binding to the list
 * view of currency notifications screen.
 * 
 */
public class CurrencyNotificationAdapter extends BaseAdapter {

	Context con;
	/**
	 * The constructor replaces this list with the caller's own list, not a copy. getCount and
	 * getView read whatever that list holds at the time they run.
	 */
	public ArrayList<HashMap<String, String>> notificationData = new ArrayList<HashMap<String, String>>();

	public CurrencyNotificationAdapter(
			Context context,
			ArrayList<HashMap<String, String>> notificationData) {

		this.notificationData = notificationData;
		con = context;
	}

	@Override
	public int getCount() {
		return notificationData.size();
	}

	@Override
	public Object getItem(int position) {
		// If a map has no "text" entry, get returns null and toString() throws a
		// NullPointerException.
		return notificationData.get(position).get("text").toString();
	}

	@Override
	public long getItemId(int position) {
		// The id is the hash code of the text, so two rows with the same text share one id.
		return notificationData.get(position).get("text").hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a fresh row, so both background branches below start from the
		// layout's defaults.
		View vi = inflater.inflate(R.layout.currency_notification_list, null);

		LinearLayout lnr_currencyNotificationLayout = (LinearLayout) vi
				.findViewById(R.id.lnr_currencyNotificationLayout);

		// The match is case-sensitive: only the exact string "new" gets the parsed color. A map
		// with no "state" entry throws here.
		if (notificationData.get(position).get("state").equals("new")) {
			lnr_currencyNotificationLayout.setBackgroundColor(Color
					.parseColor("#EFF5FD"));
		} else {
			lnr_currencyNotificationLayout.setBackgroundColor(Color.WHITE);
		}

		TextView tv_notificationText = (TextView) vi
				.findViewById(R.id.tv_notificationText);

		tv_notificationText.setText(notificationData.get(position)
				.get("text"));

		// The match ignores case, so "Tokens" also gets the icon. Any other type keeps the
		// drawables the layout already set.
		if (notificationData.get(position).get("currency_type")
				.equalsIgnoreCase("tokens")) {

			// getCompoundDrawables returns left, top, right and bottom in that order. Passing back
			// entries 1 to 3 keeps the other three drawables and swaps in only the left one.
			Drawable iconDrawable = con.getResources().getDrawable(
					R.drawable.ico_token_small);
			// Set Drawable, use setCompoundDrawablesWithIntrinsicBounds to set
			// icon size
			tv_notificationText.setCompoundDrawablesWithIntrinsicBounds(
					iconDrawable, tv_notificationText.getCompoundDrawables()[1],
					tv_notificationText.getCompoundDrawables()[2],
					tv_notificationText.getCompoundDrawables()[3]);
		}

		return vi;
	}
}
