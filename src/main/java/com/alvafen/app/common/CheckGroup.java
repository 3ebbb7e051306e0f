package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of check buttons, one per item (the subclass builds each button). The listener hears the
 * selected items, in the order they were added, each time the user checks or unchecks one.
 */
public abstract class CheckGroup<I, V extends CompoundButton> extends LinearLayout {

    public interface OnSelectItemsListener<I, V extends CompoundButton> {
        void onSelectedItemsChange(CheckGroup<I, V> checkGroup, List<I> selectedItems);
    }

    private final Map<I, V> views = new LinkedHashMap<>();
    private OnSelectItemsListener<I, V> listener;
    private boolean notifying = true;

    public CheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** The button that shows the item. */
    public abstract V buildView(I item);

    public void addItems(List<I> items) {
        for (final I item : items) {
            if (views.containsKey(item)) {
                continue;
            }
            V view = buildView(item);
            view.setOnCheckedChangeListener((button, isChecked) -> {
                if (notifying && listener != null) {
                    listener.onSelectedItemsChange(this, getSelectedItems());
                }
            });
            views.put(item, view);
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Checks exactly the given items, without telling the listener. */
    public void selectItems(List<I> items) {
        notifying = false;
        try {
            for (Map.Entry<I, V> entry : views.entrySet()) {
                entry.getValue().setChecked(items != null && items.contains(entry.getKey()));
            }
        } finally {
            notifying = true;
        }
    }

    public List<I> getSelectedItems() {
        List<I> selected = new ArrayList<>();
        for (Map.Entry<I, V> entry : views.entrySet()) {
            if (entry.getValue().isChecked()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    public void setListener(OnSelectItemsListener<I, V> listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (V view : views.values()) {
            view.setEnabled(enabled);
        }
    }
}
