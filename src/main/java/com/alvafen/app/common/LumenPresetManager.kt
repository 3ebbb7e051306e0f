/*
 * Turns a product's raw lumen preset data, a list of Gson maps, into an insertion-ordered set of
 * LumenPreset objects. Each map entry gives the preset name under "name" and its number under
 * "value".
 */
package com.alvafen.app.common

import com.alvafen.domain.LumenPreset
import com.alvafen.domain.Product
import com.google.gson.internal.LinkedTreeMap
import java.util.ArrayList
import java.util.LinkedHashSet
import org.androidannotations.annotations.EBean

@EBean
class LumenPresetManager {

    val VALUE_NAME = "name"
    val VALUE_COLOR = "value"

    fun getLumenPresetsForProduct(product: Product): Set<LumenPreset> {
        val lumenPresetRaw = product.lumenPreset

        val lumenPresets: MutableSet<LumenPreset> = LinkedHashSet<LumenPreset>()

        // Any raw value that is not an ArrayList, null included, yields an empty set.
        if (lumenPresetRaw is ArrayList<*>) {
            var name: String
            var color: Int
            // Presets come as Gson maps, where numbers are parsed as Double
            for (rawObject: Any? in lumenPresetRaw as ArrayList<LinkedTreeMap<String, Any?>>) {
                name = (rawObject as MutableMap<String, Any?>).get(VALUE_NAME) as String
                // A stored 255.0 becomes 255, and toInt drops any fraction.
                color = (rawObject.get(VALUE_COLOR) as Double).toInt()
                lumenPresets.add(LumenPreset(name, color))
            }
        }
        return lumenPresets
    }
}
