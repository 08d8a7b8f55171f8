/*
 * Binds a list of sweepstakes models to rows that show a thumbnail, a price per entry, a title and
 * one of two currency icons. The child views live in a ViewHolder stored as the row's tag, so a
 * recycled row only rebinds its data. The image step cancels and clears the old thumbnail before
 * loading a new path.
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
import com.obdarex.perkprizemob.model.SweepstakesModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SweepsAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list, kept by reference, so getCount and
	 * getView follow that list.
	 */
	ArrayList<SweepstakesModel> sweeps = new ArrayList<SweepstakesModel>();
	LayoutInflater inflater;
	private Context context;

	public SweepsAdapter(Context c,
			ArrayList<SweepstakesModel> sweeps) {
		this.context = c;
		this.sweeps = sweeps;
	}

	@Override
	public int getCount() {
		return sweeps.size();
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

		protected ImageView thumbnail, iv_rewardsRow_token,
		iv_rewardsRow_point;
		protected TextView priceText, title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows inflate from rewards_row. A view passed in without a ViewHolder tag is thrown away
		// and a new one is inflated.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.rewards_row, null);

			// This thumbnail is looked up under grid_sweeps_image, and the holder keeps whatever
			// findViewById returns for it.
			viewHolder.thumbnail = (ImageView) convertView
					.findViewById(R.id.grid_sweeps_image);
			viewHolder.priceText = (TextView) convertView
					.findViewById(R.id.grid_item_rewardprice);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.grid_item_rewardTitle);
			viewHolder.iv_rewardsRow_token = (ImageView) convertView
					.findViewById(R.id.iv_rewardsRow_token);
			viewHolder.iv_rewardsRow_point = (ImageView) convertView
					.findViewById(R.id.iv_rewardsRow_point);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

			// The check ignores case, so "Points" shows the point icon and hides the token icon.
			// Every other type, for example "tokens", shows the token icon instead. A null type
			// throws.
			if (sweeps.get(position).getSweepsCurrencyType()
					.equalsIgnoreCase("points")) {
				viewHolder.iv_rewardsRow_token
						.setVisibility(View.GONE);
				viewHolder.iv_rewardsRow_point
						.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_rewardsRow_token.setVisibility(View.VISIBLE);
				viewHolder.iv_rewardsRow_point.setVisibility(View.GONE);
			}

			// Set on every bind, so a recycled row always has a visible thumbnail whatever a
			// layout or an earlier bind left.
			viewHolder.thumbnail.setVisibility(View.VISIBLE);

			// A price of 25 is shown as "25 per entry"; String.valueOf turns the value into text
			// before the suffix is added.
			viewHolder.priceText.setText(String.valueOf(sweeps.get(position).getSweepsPrice())
					+ " per entry");
			viewHolder.title
					.setText(sweeps.get(position).getSweepsTitle());
			// Picasso runs only for a non-null, non-empty image path. A recycled row drops its last
			// image and any load still pending.
			Picasso.with(context).cancelRequest(viewHolder.thumbnail);
			viewHolder.thumbnail.setImageDrawable(null);
			// The null test sits in its own outer if, so isEmpty() and length() only run on a
			// non-null path. An empty path leaves the thumbnail blank.
			if (sweeps.get(position).getSweepsImage() != null) {
				if (!sweeps.get(position).getSweepsImage().isEmpty()
						&& sweeps.get(position).getSweepsImage().length() > 0) {
					Picasso.with(context)
							.load(sweeps.get(position).getSweepsImage())
							.into(viewHolder.thumbnail);
				}
			}


		// Any Picasso load started above ends asynchronously, after the row has been handed back.
		return convertView;
	}
}
