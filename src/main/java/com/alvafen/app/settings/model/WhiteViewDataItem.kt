/*
 * Holds a Gson-exposed color integer; updateValue changes it in place and returns the same
 * instance for chaining.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class WhiteViewDataItem(@Expose var color: Int = 0) {
	fun updateValue(color: Int): WhiteViewDataItem {
		this.color = color
		return this
	}
}
