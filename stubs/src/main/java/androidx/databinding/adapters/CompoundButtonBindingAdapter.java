// Stand-in for androidx.databinding.adapters.CompoundButtonBindingAdapter (data-binding adapters,
// not served): only the checked setter the generated bindings call.
package androidx.databinding.adapters;

import android.widget.CompoundButton;

public class CompoundButtonBindingAdapter {

    /** Sets the state only when it differs, so an unchanged value fires no change listener. */
    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
