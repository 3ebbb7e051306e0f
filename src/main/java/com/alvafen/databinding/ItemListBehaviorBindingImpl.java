/*
 * Binds one Behavior and a click handler to a list row: two text views show the behavior's times
 * and naming, and taps on the container go to the handler along with the current behavior. A long
 * bit set records which inputs changed. Each setter sets its bit and asks for a rebind, and
 * executeBindings takes and clears the bits under the object lock, then updates only the views
 * those bits affect. Views are found once in the constructor, which leaves the full-refresh flag
 * pending so the first pass sets everything.
 */
package com.alvafen.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvafen.R;

public class ItemListBehaviorBindingImpl extends ItemListBehaviorBinding implements com.alvafen.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The two views with ids get slots 3 and 4 of the five-slot array filled by mapBindings;
        // the private constructor casts those slots to ImageView and View.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.arrow_image, 3);
        sViewsWithIds.put(R.id.divider, 4);
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public ItemListBehaviorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of five matches slots 0 through 4, which the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemListBehaviorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.LinearLayout) bindings[0]
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tags on the three bound views once mapBindings has located them.
        this.container.setTag(null);
        this.header.setTag(null);
        this.label.setTag(null);
        setRootTag(root);
        // One listener is made for the row and reused. It carries this object and the source id 1,
        // and _internalCallbackOnClick does not look at the id.
        mCallback1 = new com.alvafen.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones initial flags with 0x4, so the first executeBindings both attaches
        // the listener and writes both texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 falls inside both masks in executeBindings (0x4 &
                // 0x5 = 0x4), so every view is refreshed and pending behavior or handler bits need
                // not be kept.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the handler bit that executeBindings never
            // tests.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 1 and 3 match the ids the two setters pass to notifyPropertyChanged. An unknown id
        // changes nothing and returns false, so the caller can tell it was not taken.
        if (1 == variableId) {
            setBehavior((com.alvafen.domain.Behavior) variable);
        }
        else if (3 == variableId) {
            setHandler((com.alvafen.app.device.details.BehaviorListHandlers) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBehavior(@Nullable com.alvafen.domain.Behavior Behavior) {
        this.mBehavior = Behavior;
        synchronized(this) {
            // Bit 0x1 makes the next pass reread times and naming.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable com.alvafen.app.device.details.BehaviorListHandlers Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // The handler is read only at click time, so this bit just marks a pending rebind; no
            // view changes for it.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Neither variable is observed for inner changes, so nothing marks the binding dirty here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags in one locked step means a setter running during this pass
        // sets a fresh bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String behaviorTimes = null;
        com.alvafen.domain.Behavior behavior = mBehavior;
        java.lang.String behaviorNaming = null;

        // Mask 0x5 covers the behavior bit or a full invalidation. Example: after setBehavior
        // alone the flags are 0x1, so 0x1 & 0x5 is nonzero and both texts are rewritten, while 0x1
        // & 0x4 is zero and the listener is left as is. A null behavior leaves both strings null,
        // and they are passed on as null.
        if ((dirtyFlags & 0x5L) != 0) {

                if (behavior != null) {
                    // read behavior.times
                    behaviorTimes = behavior.times();
                    // read behavior.naming
                    behaviorNaming = behavior.getNaming();
                }
        }
        // The listener never changes, so it is attached only on full invalidation.
        if ((dirtyFlags & 0x4L) != 0) {

            this.container.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.header, behaviorTimes);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.label, behaviorNaming);
        }
    }
    /**
     * Runs on a tap of the container. The handler and behavior are read once into locals, a null
     * handler makes the tap do nothing, and the behavior is passed as it is, null included.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // handler != null
        boolean handlerJavaLangObjectNull = false;
        // handler
        com.alvafen.app.device.details.BehaviorListHandlers handler = mHandler;
        // behavior
        com.alvafen.domain.Behavior behavior = mBehavior;


        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {

            handler.onClickItem(behavior);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): behavior
        flag 1 (0x2L): handler
        flag 2 (0x4L): null
    flag mapping end*/
}
