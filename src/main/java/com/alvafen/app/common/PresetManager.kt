/*
 * Turns a product's preset definitions into ordered sets of Preset objects for display, and falls
 * back to built-in presets when the product supplies none. Two entry overloads decide which preset
 * kinds apply: one uses the product's features alone, and the other uses the features plus the
 * color mode the preset view shows. Both delegate to the typed overload, which reads the product's
 * list of string-keyed maps for one kind. A missing list leads to getDefaultPresets. Results are
 * LinkedHashSets, so insertion order is kept when kinds are merged.
 */
package com.alvafen.app.common

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset
import com.alvafen.domain.Product
import com.alvafen.util.CustomSeekBar
import com.alvafen.utilities.misc.ColorsUtils
import org.androidannotations.annotations.EBean

/**
 * Declared as an AndroidAnnotations bean so it can be injected. The saturation default is its only
 * writable property.
 */
@EBean
open class PresetManager {

    /**
     * Keys read from each preset entry. The color string sits under "value", while the hue number
     * uses "value_hue".
     */
    val VALUE_ORDER:String = "order"
    val VALUE_NAME:String = "name"
    val VALUE_COLOR:String = "value"
    val VALUE_KELVINS:String = "kelvins"
    val VALUE_WHITE_RGBW:String = "white_rgbw"
    val VALUE_HUE:String = "value_hue"
    val VALUE_SATURATION:String = "saturation"
    val VALUE_DIMMING:String = "dimming"

    /**
     * Used when an entry lacks the dimming key, and for every default preset.
     */
    val DEFAULT_DIMMING_VALUE:Int = 100
    /**
     * Nothing in this class assigns it, so entries without a saturation key and the CCT defaults
     * get 0.
     */
    var DEFAULT_SATURATION_VALUE:Int = 0
        private set

    /**
     * Hue inputs passed to ColorsUtils.colorFromHue for the non-CCT defaults.
     */
    val PRESET_ROMANTIC:Int = 13
    val PRESET_SUNRISE:Int = 40
    val PRESET_RELAX:Int = 72
    val PRESET_FOCUS:Int = 190
    val PRESET_PARTY:Int = 294
    /**
     * Hex colors for the CCT defaults, one per kelvin step, which Color.parseColor turns into ARGB
     * ints.
     */
    val PRESET_2700:String = "#ffce4a"
    val PRESET_3000:String = "#ffe67f"
    val PRESET_3500:String = "#ffffb3"
    val PRESET_4000:String = "#f3fafd"
    val PRESET_5000:String = "#e3f5fd"

    /**
     * The mode is compared for equality, so at most one kind of preset is added. A mode that the
     * product's features do not support yields an empty set.
     */
    fun getPresetsForProduct(product:Product, mode:CompletePresetsView.COLOR_MODE): Set<Preset> {
        val presets:LinkedHashSet<Preset> = LinkedHashSet()

        // A product with hue, white and saturation in HSLCCT mode gets only HSLCCT presets and
        // returns early.
        if(product.hasFeature(Product.Feature.HUE) && product.hasFeature(Product.Feature.WHITE) &&
           product.hasFeature(Product.Feature.SATURATION) && CompletePresetsView.COLOR_MODE.HSLCCT == mode) {
            presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
            return presets
        }

        if(product.hasFeature(Product.Feature.RGB) && CompletePresetsView.COLOR_MODE.RGB == mode)
            presets.addAll(getPresetsForProduct(product, PresetType.RGB))

        if(product.hasFeature(Product.Feature.RGBW) && CompletePresetsView.COLOR_MODE.RGBW == mode)
            presets.addAll(getPresetsForProduct(product, PresetType.RGBW))

        // In WHITE mode, such a full-color product also gets HSLCCT presets, and the early return
        // keeps the CCT block below from running. Example: HUE+WHITE+SATURATION in WHITE mode
        // gives the HSLCCT list, while WHITE alone gives the CCT list.
        if (product.hasFeature(Product.Feature.WHITE) && CompletePresetsView.COLOR_MODE.WHITE == mode) {
            if(product.hasFeature(Product.Feature.HUE) && product.hasFeature(Product.Feature.WHITE) &&
               product.hasFeature(Product.Feature.SATURATION)) {
                presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
                return presets
            }
        }

        if(product.hasFeature(Product.Feature.WHITE) && CompletePresetsView.COLOR_MODE.WHITE == mode)
            presets.addAll(getPresetsForProduct(product, PresetType.CCT))

        return presets
    }


    /**
     * Selects by features without a mode. Unlike the mode overload, it needs only HUE and WHITE,
     * not SATURATION, to choose HSLCCT.
     */
    fun getPresetsForProduct(product:Product): Set<Preset> {
        val presets:LinkedHashSet<Preset> = LinkedHashSet()

        if(product.hasFeature(Product.Feature.HUE) && product.hasFeature(Product.Feature.WHITE)) {
            presets.addAll(getPresetsForProduct(product, PresetType.HSLCCT))
            return presets
        }

        // Otherwise the RGB, RGBW and CCT lists are merged in that order, and the set drops any
        // element equal, by Preset's equality, to an earlier one.
        if(product.hasFeature(Product.Feature.RGB))
            presets.addAll(getPresetsForProduct(product, PresetType.RGB))

        if(product.hasFeature(Product.Feature.RGBW))
            presets.addAll(getPresetsForProduct(product, PresetType.RGBW))

        if(product.hasFeature(Product.Feature.WHITE))
            presets.addAll(getPresetsForProduct(product, PresetType.CCT))

        return presets
    }

    /**
     * Numeric fields must arrive as Double, as a JSON parser returns them. A required key that is
     * missing or of another type throws on the cast, and an unknown color string makes
     * Color.parseColor throw. A null list falls back to defaults.
     */
    fun getPresetsForProduct(product:Product, presetType:PresetType): Set<Preset> {
        var presets:LinkedHashSet<Preset> = LinkedHashSet()

        if(PresetType.RGBW == presetType) {
            var rgbwPresets = product.rgbwPresets

            if(rgbwPresets != null) {
                for (j in rgbwPresets) {
                    // toInt truncates toward zero, so an order of 2.9 becomes 2.
                    val order:Int = (j[VALUE_ORDER] as Double).toInt()
                    val name:String = j[VALUE_NAME] as String
                    val color:Int = Color.parseColor(j[VALUE_COLOR] as String)
                    val whiteRgbw:Int = (j[VALUE_WHITE_RGBW] as Double).toInt()

                    // Saturation and dimming are optional for this kind and take the class
                    // defaults when absent.
                    val saturation:Int = if (j.keys.contains(VALUE_SATURATION)) {
                        (j[VALUE_SATURATION] as Double).toInt()
                    } else {
                    DEFAULT_SATURATION_VALUE
                    }

                    val dimming:Int = if (j.keys.contains(VALUE_DIMMING)) {
                        (j[VALUE_DIMMING] as Double).toInt()
                    } else {
                    DEFAULT_DIMMING_VALUE
                    }

                    // The kelvin argument is 0 because RGBW entries carry a white channel value
                    // instead.
                    presets?.add(Preset(false, order, name, color, 0, whiteRgbw, saturation, dimming))
                }
            } else {
                // A missing RGBW list falls back to the RGB defaults, which are the five hue
                // presets.
                presets = getDefaultPresets(PresetType.RGB)
            }
        } else if(PresetType.RGB == presetType) {
            var rgbPresets = product.rgbPresets

            if(rgbPresets != null) {
                for (j in rgbPresets) {
                    val order: Int = (j[VALUE_ORDER] as Double).toInt()
                    val name: String = j[VALUE_NAME] as String
                    val color: Int = Color.parseColor(j[VALUE_COLOR] as String)

                    val saturation:Int = if (j.keys.contains(VALUE_SATURATION)) {
                        (j[VALUE_SATURATION] as Double).toInt()
                    } else {
                        DEFAULT_SATURATION_VALUE
                    }

                    val dimming:Int = if (j.keys.contains(VALUE_DIMMING)) {
                        (j[VALUE_DIMMING] as Double).toInt()
                    } else {
                        DEFAULT_DIMMING_VALUE
                    }
                    // RGB presets carry neither kelvins nor a white channel, so both arguments are
                    // 0.
                    presets?.add(Preset(false, order, name, color, 0, 0, saturation, dimming))
                }
            } else {
                presets = getDefaultPresets(PresetType.RGB)
            }
        } else if (PresetType.HSLCCT == presetType) {
            var hslcctPresets = product.hslcctPresets

            if (hslcctPresets != null) {
                for (j in hslcctPresets) {
                    // Unlike the other kinds, every field here is required, including dimming, and
                    // none has a default.
                    val hue:Int = (j[VALUE_HUE] as Double).toInt()
                    val saturation:Int = (j[VALUE_SATURATION] as Double).toInt()
                    val kelvins:Int = (j[VALUE_KELVINS] as Double).toInt()
                    val order:Int = (j[VALUE_ORDER] as Double).toInt()
                    val name:String = j[VALUE_NAME] as String
                    // The color starts as the white tone for the kelvin value, which getColorWhite
                    // returns as a color string. In the blend, saturation 0 keeps the white tone,
                    // 100 gives the pure hue color, and 40 takes each channel 60% from white and
                    // 40% from the hue.
                    var color:Int = Color.parseColor(CustomSeekBar.getColorWhite(kelvins))
                    // Mix the white tone with the hue color, weighted by saturation
                    color = ColorUtils.blendARGB(color, ColorsUtils.colorFromHue(hue)!!, (saturation.toFloat() / 100))
                    val dimming:Int = (j[VALUE_DIMMING] as Double).toInt()
                    presets?.add(Preset(false, order, name, color, kelvins, 0, saturation, dimming, hue))
                }
            } else {
                // getDefaultPresets adds nothing for HSLCCT, so a product without HSLCCT entries
                // gets an empty set.
                presets = getDefaultPresets(PresetType.HSLCCT)
            }
        } else {
            // Any other type, including CCT, reads kelvin presets, where both a color string and a
            // kelvin value are required.
            var cctPresets = product.cctPresets

            if(cctPresets != null) {
                for (j in cctPresets) {
                    val order:Int = (j[VALUE_ORDER] as Double).toInt()
                    val name:String = j[VALUE_NAME] as String
                    val color:Int = Color.parseColor(j[VALUE_COLOR] as String)

                    val kelvins:Int = (j[VALUE_KELVINS] as Double).toInt()

                    val saturation:Int = if (j.keys.contains(VALUE_SATURATION)) {
                        (j[VALUE_SATURATION] as Double).toInt()
                    } else {
                        DEFAULT_SATURATION_VALUE
                    }

                    val dimming:Int = if (j.keys.contains(VALUE_DIMMING)) {
                        (j[VALUE_DIMMING] as Double).toInt()
                    } else {
                        DEFAULT_DIMMING_VALUE
                    }

                    presets?.add(Preset(false, order, name, color, kelvins, 0, saturation, dimming))
                }
            } else {
                presets = getDefaultPresets(PresetType.CCT)
            }
        }

        return presets
    }

    /**
     * Returns a LinkedHashSet so the typed overload can assign the result to its mutable variable.
     * CCT gives five kelvin steps, RGB and RGBW give five hue presets, and HSLCCT gives an empty
     * set, with orders running from 1 to 5.
     */
    fun getDefaultPresets(presetType:PresetType): LinkedHashSet<Preset> {
        var presets:LinkedHashSet<Preset> = LinkedHashSet()

        if(PresetType.CCT == presetType) {
            presets.add(Preset(false, 1, "2700K", Color.parseColor(PRESET_2700), 2700, 0, DEFAULT_SATURATION_VALUE, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 2, "3000K", Color.parseColor(PRESET_3000), 3000, 0, DEFAULT_SATURATION_VALUE, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 3, "3500K", Color.parseColor(PRESET_3500), 3500, 0, DEFAULT_SATURATION_VALUE, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 4, "4000K", Color.parseColor(PRESET_4000), 4000, 0, DEFAULT_SATURATION_VALUE, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 5, "5000K", Color.parseColor(PRESET_5000), 5000, 0, DEFAULT_SATURATION_VALUE, DEFAULT_DIMMING_VALUE))
        } else if (PresetType.HSLCCT != presetType) {
            // The hue presets use full saturation, 100. The cast to Int would throw if
            // colorFromHue returned null.
            presets.add(Preset(false, 1, "ROMANTIC", ColorsUtils.colorFromHue(PRESET_ROMANTIC) as Int, 0, 0, 100, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 2, "SUNRISE", ColorsUtils.colorFromHue(PRESET_SUNRISE) as Int,0, 0, 100, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 3, "RELAX", ColorsUtils.colorFromHue(PRESET_RELAX) as Int,0, 0, 100, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 4, "FOCUS", ColorsUtils.colorFromHue(PRESET_FOCUS) as Int,0, 0, 100, DEFAULT_DIMMING_VALUE))
            presets.add(Preset(false, 5, "PARTY", ColorsUtils.colorFromHue(PRESET_PARTY) as Int,0, 0, 100, DEFAULT_DIMMING_VALUE))
        }

        return presets
    }
}
