package com.alvafen.app;

import android.view.View;

/**
 * The page view of a {@link RecycledPagerAdapter}, kept for reuse.
 */
public class PagerViewHolder {

    public final View itemView;

    public PagerViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
