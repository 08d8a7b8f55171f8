/*
 * Turns a list of reward models into rows that show a thumbnail, a price, a title and a lock icon.
 * getView keeps the found child views in a ViewHolder stored as each row's tag, so reused rows
 * only rebind their values. The image step first clears the reused thumbnail and then loads the
 * new path, if there is one.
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

public class RewardsAdapter extends BaseAdapter {
	/**
	 * The constructor swaps in the caller's list by reference. Its current size and entries drive
	 * getCount and getView.
	 */
	ArrayList<RedeemPerksModel> redeemPerks = new ArrayList<RedeemPerksModel>();
	LayoutInflater inflater;
	private Context context;

	public RewardsAdapter(Context c, ArrayList<RedeemPerksModel> redeemPerks) {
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
		// Rows come from rewards_row. A recycled view without a ViewHolder tag is replaced by a
		// newly inflated row.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.rewards_row, null);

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

		// An unlock value of exactly "0" shows the lock; anything else, such as "1", hides it.
		// Both branches run so a reused row does not keep the previous row's setting.
		if (redeemPerks.get(position).getRewardUnlocked().equals("0")) {
			viewHolder.lockImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lockImage.setVisibility(View.GONE);
		}

		// A null or empty image path skips Picasso; images that do load are shown at their own
		// size, with no resize. A recycled row drops its last image and any load still pending.
		Picasso.with(context).cancelRequest(viewHolder.thumbnail);
		// The request is cancelled before the drawable is cleared. This keeps a load still pending
		// for the earlier row from arriving afterwards and filling this row with the wrong image.
		viewHolder.thumbnail.setImageDrawable(null);
		// The null test comes first, and && stops there, so length() is never called on null. For
		// "" the thumbnail stays blank.
		if (redeemPerks.get(position).getRewardImage() != null
				&& redeemPerks.get(position).getRewardImage().length() > 0) {
			Picasso.with(context)
					.load(redeemPerks.get(position).getRewardImage())
					.into(viewHolder.thumbnail);
		}
		// Any load started above finishes asynchronously, after this row has been returned to the
		// list.
		return convertView;
	}
}
