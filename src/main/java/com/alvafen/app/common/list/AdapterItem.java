package com.alvafen.app.common.list;

import android.view.View;

import com.alvafen.app.device.list.AviOnListAdapter;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * The adapter item behind one row of an AviOnListAdapter: it holds the model item, names the
 * row's layout, creates the row's ViewHolder and has it show the item when bound. Two adapter
 * items are equal when their model items are.
 */
public abstract class AdapterItem<I, VH extends ViewHolder<?>> extends AbstractFlexibleItem<VH> {

    protected final I item;

    public AdapterItem(I item) {
        this.item = item;
    }

    public I getItem() {
        return item;
    }

    @Override
    public abstract int getLayoutRes();

    public abstract VH createViewHolder(AviOnListAdapter<?, ?> adapter, View view);

    @Override
    public VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return createViewHolder((AviOnListAdapter<?, ?>) (FlexibleAdapter<?>) adapter, view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        ((ViewHolder<I>) holder).showItem(item);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Object otherItem = ((AdapterItem<?, ?>) other).item;
        return item == null ? otherItem == null : item.equals(otherItem);
    }

    @Override
    public int hashCode() {
        return item == null ? 0 : item.hashCode();
    }
}
