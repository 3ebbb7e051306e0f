/*
 * Binds a CandlelightViewDataItem to candlelight_component by setting the switch's checked state
 * from the item's active flag. mapBindings finds both views without an id table and passes them to
 * the base constructor. invalidateAll then marks everything dirty so the first pass runs. The
 * setter ORs in its flag and requests a rebind, and executeBindings copies and clears the flags
 * under the lock before writing the switch.
 */
package com.alvafen.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.alvafen.app.settings.model.CandlelightViewDataItem;

public class CandlelightComponentBindingImpl extends CandlelightComponentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // With no id table, both views, the container in slot 0 and the switch in slot 1, are
        // located without view ids.
        sViewsWithIds = null;
    }

    public CandlelightComponentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 is the bindings array size, one slot per view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CandlelightComponentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            );
        this.candlelightContainer.setTag(null);
        this.candlelightSwitch.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the initial all-ones value; 0x2 alone is enough to pass the 0x3 test
                // in executeBindings.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 2 is handled, and other ids return false.
        if (2 == variableId) {
            setCandlelightBindingItem((CandlelightViewDataItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCandlelightBindingItem(@Nullable CandlelightViewDataItem CandlelightBindingItem) {
        this.mCandlelightBindingItem = CandlelightBindingItem;
        synchronized(this) {
            // ORed in so that a pending full invalidation is kept.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.alvafen.app.settings.model.CandlelightViewDataItem candlelightBindingItem = mCandlelightBindingItem;
        boolean candlelightBindingItemIsActive = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves the switch unchecked.
                if (candlelightBindingItem != null) {
                    // read candlelightBindingItem.active
                    candlelightBindingItemIsActive = candlelightBindingItem.isActive();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // CompoundButtonBindingAdapter.setChecked only calls the switch's setChecked when the
            // state differs, so an unchanged value does not fire the switch's change listener.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.candlelightSwitch, candlelightBindingItemIsActive);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): candlelightBindingItem
        flag 1 (0x2L): null
    flag mapping end*/
}
