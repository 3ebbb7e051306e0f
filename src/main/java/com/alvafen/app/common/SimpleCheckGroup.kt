package com.alvafen.app.common

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/**
 * This class represents a simple implementation of a CheckGroup which uses CheckBoxes as result views.
 */
class SimpleCheckGroup<I>(context: Context, attrs: AttributeSet) : CheckGroup<I, CheckBox>(context, attrs) {

    override fun buildView(data: I): CheckBox {
        return CheckBox(context).apply {
            text = data.toString()
        }
    }
}
