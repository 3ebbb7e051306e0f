package com.alvafen.app.common.list;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A row of the app's lists (AviOnListAdapter): it shows one model item and gives it back.
 */
public abstract class ViewHolder<T> extends FlexibleViewHolder {

    public ViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    /** The item the row shows (the one given to the last showItem). */
    public abstract T getItem();

    /** Shows the item in the row. */
    public abstract void showItem(T item);
}
