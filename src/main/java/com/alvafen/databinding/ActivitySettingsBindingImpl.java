/*
 * Binds the activity_settings layout: it finds its 30 views, keeps a dirty-flag word and applies
 * the item's power state to four views. The constructor collects the views through mapBindings,
 * hands them to the base constructor, and calls invalidateAll so the first executeBindings runs.
 * setOperableitem stores the item, sets its flag and requests a rebind. executeBindings then takes
 * and clears the flags under the lock and sets the selected state of the power views. Because
 * flags are read and reset only inside synchronized(this), a change made during a bind is not
 * lost.
 */
package com.alvafen.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.settings.model.ItemViewData;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;

        // Maps each view id to its slot in the bindings array. Slots 0 to 4 have no id entry here;
        // they are the root and the four views whose tags the constructor resets.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.settings_header, 5);
        sViewsWithIds.put(R.id.onOffButtonGroups, 6);
        sViewsWithIds.put(R.id.offPowerTextGroups, 7);
        sViewsWithIds.put(R.id.offPowerIconGroups, 8);
        sViewsWithIds.put(R.id.onPowerTextGroups, 9);
        sViewsWithIds.put(R.id.onPowerIconGroups, 10);
        sViewsWithIds.put(R.id.mainSettingContainer, 11);
        sViewsWithIds.put(R.id.groupSettingsContainer, 12);
        sViewsWithIds.put(R.id.normalPresetContainer, 13);
        sViewsWithIds.put(R.id.presetSettingsContainerTitle, 14);
        sViewsWithIds.put(R.id.normal_preset_header, 15);
        sViewsWithIds.put(R.id.normalPresetViewContainer, 16);
        sViewsWithIds.put(R.id.generalSettingsContainerTitle, 17);
        sViewsWithIds.put(R.id.operableItemTitle, 18);
        sViewsWithIds.put(R.id.generalSettingsContainer, 19);
        sViewsWithIds.put(R.id.uncommonSettingsContainerTitle, 20);
        sViewsWithIds.put(R.id.uncommonPresetContainer, 21);
        sViewsWithIds.put(R.id.uncommon_preset_header, 23);
        sViewsWithIds.put(R.id.uncommonPresetSettingsContainerTitle, 22);
        sViewsWithIds.put(R.id.uncommonPresetViewContainer, 24);
        sViewsWithIds.put(R.id.uncommonSettingsContainer, 25);
        sViewsWithIds.put(R.id.otherSettingsContainerTitle, 26);
        sViewsWithIds.put(R.id.otherSettingsContainer, 27);
        sViewsWithIds.put(R.id.advancedSettingsContainerTitle, 28);
        sViewsWithIds.put(R.id.advancedSettingsContainer, 29);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    /**
     * 30 is the size of the bindings array: 25 slots for the ids above plus slots 0 to 4.
     */
    public ActivitySettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the base constructor's parameter order. For example, slot 29 becomes
        // advancedSettingsContainer and slot 1 becomes onOffButton.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[18]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[14]
            , (com.alvafen.app.common.SettingsHeader) bindings[5]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.TextView) bindings[23]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[20]
            );
        // Slot 0 is the layout's root RelativeLayout, kept only here because the base class has no
        // field for it.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the tags of the views this class binds once they have been located.
        this.mboundView0.setTag(null);
        this.offButtonGroups.setTag(null);
        this.onButtonGroups.setTag(null);
        this.onOffButton.setTag(null);
        this.powerIcon.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x2, which still passes executeBindings' 0x3
        // mask, so the first bind applies the power state even before an item is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so an earlier 0x1 is dropped, but 0x2 alone still
                // passes the 0x3 test and rebinds everything.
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
        // Only variable id 4 is accepted; any other id returns false and leaves the binding
        // unchanged.
        if (4 == variableId) {
            setOperableitem((ItemViewData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOperableitem(@Nullable ItemViewData Operableitem) {
        this.mOperableitem = Operableitem;
        synchronized(this) {
            // Flag 0x1 is ORed in so that an invalidation already pending is kept.
            mDirtyFlags |= 0x1L;
        }
        // Notifies property-change listeners with the same id that setVariable accepts, then
        // schedules the rebind.
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and zeroed together under the lock, so a setter that runs after
            // this sets a fresh flag for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.alvafen.app.settings.model.ItemViewData operableitem = mOperableitem;
        boolean powerOffIs = false;
        boolean powerOnIs = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves powerOnIs false, so powerOffIs becomes true.
                if (operableitem != null) {
                    // read operableitem.powerOnOff
                    powerOnIs = operableitem.getPowerOnOff();
                }


                // read !operableitem.powerOnOff
                powerOffIs = !powerOnIs;
        }
        // Example: powerOnOff true selects offButtonGroups and onOffButton and deselects
        // onButtonGroups and powerIcon; a null item gives the reverse.
        if ((dirtyFlags & 0x3L) != 0) {

            this.offButtonGroups.setSelected(powerOnIs);
            this.onButtonGroups.setSelected(powerOffIs);
            this.onOffButton.setSelected(powerOnIs);
            this.powerIcon.setSelected(powerOffIs);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): operableitem
        flag 1 (0x2L): null
    flag mapping end*/
}
