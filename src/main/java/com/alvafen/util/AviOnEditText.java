/*
 * Text field that always has one line, sentence capitalization, a Done key and 16 dp side padding,
 * whichever constructor builds it.
 */
package com.alvafen.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The single-line text field of the app's name and value dialogs.
 */
public class AviOnEditText extends AppCompatEditText {

    public AviOnEditText(Context context) {
        super(context);
        init();
    }

    public AviOnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AviOnEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after super in every constructor, so these settings override any matching XML
     * attributes; top and bottom padding keep the style's values.
     */
    private void init() {
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        int padding = ViewUtils.dpToPixels(getContext(), 16);
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }
}
