package com.alvafen.app.common.list;

/**
 * An adapter item whose row is built from parts chosen by the subclass: the subclass gives the
 * layout (getLayoutRes) and the ViewHolder that fills it.
 */
public abstract class ComposedAdapterItem<I, VH extends ViewHolder<?>> extends AdapterItem<I, VH> {

    public ComposedAdapterItem(I item) {
        super(item);
    }
}
