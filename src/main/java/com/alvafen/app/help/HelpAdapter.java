/*
 * Shows a list of drawable resource IDs as pager pages, one image per page. The dialog fills the
 * list through addStep. The pager base class then asks onCreateViewHolder for page views and fills
 * them through onBindViewHolder. Each page loads its image with Glide and scales it down less on
 * larger screens.
 */
package com.alvafen.app.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.PagerViewHolder;
import com.alvafen.app.RecycledPagerAdapter;
import com.alvafen.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class HelpAdapter extends RecycledPagerAdapter<HelpAdapter.HelpViewHolder> {

	private LayoutInflater mLayoutInflater;
	/**
	 * Drawable resource IDs in page order. getCount and onBindViewHolder both index into this
	 * list, and getData hands out the list itself rather than a copy.
	 */
	private List<Integer> steps = Lists.newArrayList();
	private Context mContext;

	/**
	 * Starts with the system inflater for the given context; onCreateViewHolder swaps both for the
	 * parent's when it sees a different context.
	 */
	public HelpAdapter(Context context) {
		super();
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addStep(Integer step) {
		this.steps.add(step);
	}

	@Override
	public int getCount() {
		return steps == null ? 0 : steps.size();
	}

	public List<Integer> getData() {
		return steps;
	}

	@Override
	public void onBindViewHolder(HelpViewHolder holder, int i) {
		// Position i must lie in 0..getCount()-1; the holder gets the resource ID stored at that
		// index.
		holder.show(steps.get(i));
	}

	@Override
	public HelpViewHolder onCreateViewHolder(ViewGroup parent) {
		// Takes the inflater and context from the parent, so pages follow the activity hosting it.
		if (mLayoutInflater == null || mContext != parent.getContext()) {
			mContext = parent.getContext();
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		// With attachToRoot false the inflated view comes back unattached, and the parent only
		// supplies its layout parameters.
		final View itemView = mLayoutInflater.inflate(R.layout.item_tour, parent, false);

		return new HelpViewHolder(itemView, mContext);
	}

	/**
	 * Left empty, so nothing happens when the pager marks a page as current.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	}

	public static class HelpViewHolder extends PagerViewHolder {
		private Context mContext;
		private ImageView tourImage;

		public HelpViewHolder(View itemView, Context context) {
			super(itemView);
			mContext = context;
			tourImage = (ImageView) itemView.findViewById(R.id.tour_image);
		}

		/**
		 * The size multiplier is 0.9 when the current activity's screen passes the 600 check of
		 * ScreenUtils.screenSizeBiggerThan, and 0.7 otherwise. DiskCacheStrategy.ALL keeps both
		 * the source and the resized result on disk.
		 */
		public void show(Integer step) {
			Glide
					.with(tourImage.getContext())
					.load(step)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.sizeMultiplier(ScreenUtils.screenSizeBiggerThan(
							AviOnApplication_.getInstance().getCurrentActivity().getWindowManager(), 600) ? 0.9f : 0.7f)
					.into(tourImage);
		}
	}
}
