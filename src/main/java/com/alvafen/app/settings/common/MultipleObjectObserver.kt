package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.Observer
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetViewDataItem

/**
 * Adds one observer hook per light property. U is the colour-mode payload type, and every hook
 * returns a View.
 */
interface MultipleObjectObserver<T, U> : PObjectObserver<T> {
    fun observeCCT(observer: Observer<DimmingViewDataItem>): View
    fun observeColorMode(observer: Observer<U>): View
    fun observeDimming(observer: Observer<DimmingViewDataItem>): View
    fun observeSaturation(observer: Observer<DimmingViewDataItem>): View
    fun observePreset(observer: Observer<PresetViewDataItem>): View
}
