/*
 * Shows up to three lumen preset buttons and reports the one the user taps. init hands a preset
 * list to configurePresetValues, which labels one button per list entry, hides buttons that have
 * no entry, pre-selects any button whose preset highDim equals the given value, and attaches one
 * shared click listener. A tap stores that preset's highDim in selectedValue, then selectPreset
 * highlights only the tapped button and sends a LumenPresetAction through menuAction. While the
 * view is disabled, INVALID_TRIM_VALUE is sent instead.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.alvafen.R
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.domain.LumenPreset
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(value = R.layout.generic_presets_lumens)
open class GenericLumensPresetView : RelativeLayout {

    @ViewById(R.id.lm_preset_1)
    protected lateinit var lmPreset1: Button

    @ViewById(R.id.lm_preset_2)
    protected lateinit var lmPreset2: Button

    @ViewById(R.id.lm_preset_3)
    protected lateinit var lmPreset3: Button

    /**
     * Callers observe this to receive each preset choice made by a tap; it is a var, so a caller
     * can put in its own instance.
     */
    var menuAction: ActionLiveData<LumenPresetAction> = ActionLiveData()
    /**
     * Written only by the click listener, because init's parameter of the same name shadows it;
     * until the first tap it holds MAX_TRIM_VALUE (255).
     */
    var selectedValue: Int = MAX_TRIM_VALUE

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun configurePresetValues(presetList: List<LumenPreset>, selectedValue: Int) {
        // Buttons are filled in list order, and each nesting level checks that the next index
        // exists. Example: a 2-entry list labels buttons 1 and 2 and hides button 3, while a
        // longer list shows only its first three entries.
        if (!presetList.isEmpty()) {
            lmPreset1.text = presetList[0].name
            // A button is pre-selected only on an exact match, so a value of 128 selects only the
            // presets whose highDim is 128.
            lmPreset1.isSelected = selectedValue == presetList[0].highDim

            if (presetList.size > 1) {
                lmPreset2.text = presetList[1].name
                lmPreset2.isSelected = selectedValue == presetList[1].highDim

                if (presetList.size > 2) {
                    lmPreset3.text = presetList[2].name
                    lmPreset3.isSelected = selectedValue == presetList[2].highDim
                } else {
                    lmPreset3.visibility = View.GONE
                }
            } else {
                lmPreset2.visibility = View.GONE
                lmPreset3.visibility = View.GONE
            }
        } else {
            lmPreset1.visibility = View.GONE
            lmPreset2.visibility = View.GONE
            lmPreset3.visibility = View.GONE
        }

        //onClickListener unique pour les 3 boutons
        val onClickListener = object : OnClickListener {
            override fun onClick(v: View) {
                // Each button maps to the list entry at its own position, so the tapped preset's
                // highDim is stored before selectPreset reads selectedValue.
                when (v) {
                    lmPreset1 -> this@GenericLumensPresetView.selectedValue = presetList[0].highDim
                    lmPreset2 -> this@GenericLumensPresetView.selectedValue = presetList[1].highDim
                    lmPreset3 -> this@GenericLumensPresetView.selectedValue = presetList[2].highDim
                }
                selectPreset(v)
            }
        }

        lmPreset1.setOnClickListener(onClickListener)
        lmPreset2.setOnClickListener(onClickListener)
        lmPreset3.setOnClickListener(onClickListener)
    }

    /**
     * Clears all three buttons before marking v, so at most one button stays highlighted.
     */
    private fun selectPreset(v: View) {
        if (isEnabled) {
            lmPreset1.isSelected = false
            lmPreset2.isSelected = false
            lmPreset3.isSelected = false
            v.isSelected = true
            menuAction.sendAction(LumenPresetAction(selectedValue))
        } else {
            // When the view is disabled, the highlight stays as it was and observers get -1
            // instead of a preset value.
            menuAction.sendAction(LumenPresetAction(INVALID_TRIM_VALUE))
        }
    }

    /**
     * The buttons must already be bound. A later call relabels the buttons and re-attaches the
     * listeners, but it never makes a hidden button visible again.
     */
    fun init(presetList: List<LumenPreset>, selectedValue: Int) {
        configurePresetValues(presetList, selectedValue)
    }


    companion object {

        const val MAX_TRIM_VALUE = 255
        const val INVALID_TRIM_VALUE = -1
    }
}
