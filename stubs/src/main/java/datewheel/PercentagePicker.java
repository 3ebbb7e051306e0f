// Stand-in for datewheel.PercentagePicker (a small wheel-picker library, not published/served):
// picks a percentage between a minimum and a maximum. A NumberPicker shows the values; each change
// made by the user calls the change listener.
package datewheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class PercentagePicker extends FrameLayout {

    private final NumberPicker picker;
    private int min = 0;
    private Runnable onValueChangedListener;

    public PercentagePicker(Context context) {
        this(context, null);
    }

    public PercentagePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentagePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        picker = new NumberPicker(context);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            if (onValueChangedListener != null) {
                onValueChangedListener.run();
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setValue(0, 0, 100);
    }

    /** Shows the values min..max (as "n%") with value selected (kept inside the range). */
    public void setValue(int value, int min, int max) {
        this.min = min;
        int count = Math.max(1, max - min + 1);
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = (min + i) + "%";
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(Math.max(0, Math.min(count - 1, value - min)));
    }

    /** Called after each change the user makes. */
    public void setOnValueChangedListener(Runnable listener) {
        this.onValueChangedListener = listener;
    }

    public int getCurrentValue() {
        return min + picker.getValue();
    }
}
