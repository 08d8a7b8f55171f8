/*
 * Feeds a grid with reward models, one cell per list entry, each showing a thumbnail, a price, a
 * title and a lock icon. A ViewHolder kept in each cell's tag holds the child views. Recycled
 * cells reuse it and only rebind data for the new position.
 */
package com.obdarex.perkprizemob.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RedeemOtherPerksAdapter extends BaseAdapter {
	/**
	 * Overwritten in the constructor by the caller's list, which is kept by reference rather than
	 * copied.
	 */
	ArrayList<RedeemPerksModel> redeemPerks = new ArrayList<RedeemPerksModel>();
	LayoutInflater inflater;
	private Context context;

	public RedeemOtherPerksAdapter(Context c,
			ArrayList<RedeemPerksModel> redeemPerks) {
		this.context = c;
		this.redeemPerks = redeemPerks;
	}

	@Override
	public int getCount() {
		return redeemPerks.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private static class ViewHolder {

		protected ImageView thumbnail, lockImage;
		protected TextView priceText, description;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A view without a tag cannot supply a ViewHolder, so it is discarded and a fresh cell is
		// inflated and tagged.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_gridview, null);

			viewHolder.thumbnail = (ImageView) convertView
					.findViewById(R.id.grid_item_image);
			viewHolder.lockImage = (ImageView) convertView
					.findViewById(R.id.lock_image);
			viewHolder.priceText = (TextView) convertView
					.findViewById(R.id.grid_item_rewardprice);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.grid_item_rewardTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.priceText.setText(redeemPerks.get(position).getRewardPrice());
		viewHolder.description.setText(redeemPerks.get(position)
				.getRewardTitle());

		// The string "0" marks a locked reward and shows the lock. Every other value hides it. A
		// null value throws a NullPointerException.
		if (redeemPerks.get(position).getRewardUnlocked().equals("0")) {
			viewHolder.lockImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lockImage.setVisibility(View.GONE);
		}

		/************* Set Appropriate Image According To Position Of Image ******************/
		Picasso.with(context)
				.load(redeemPerks.get(position).getRewardImage())
				.resize(72, 72).into(viewHolder.thumbnail);
		// The returned cell may still be waiting for its image: Picasso fills the thumbnail when
		// the load ends, scaled to 72 by 72 pixels.
		return convertView;
	}

}
