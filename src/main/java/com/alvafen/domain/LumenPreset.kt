/*
 * A named preset holding highDim; two are equal when name and highDim both match.
 */
package com.alvafen.domain

data class LumenPreset(var name: String, val highDim: Int = 0) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LumenPreset) return false

        val that = other
        return (this.name == that.name &&
                this.highDim == that.highDim)
    }
}
