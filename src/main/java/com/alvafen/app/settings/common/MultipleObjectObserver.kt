/*
 * Extends the single-value observer with one binder per lighting property. Each binder takes a
 * MutableLiveData and returns the View bound to it. Color mode uses the type parameter U.
 */
package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetViewDataItem

interface MultipleObjectObserver<T, U> : PObjectObserver<T> {
    fun observeCCT(observer: MutableLiveData<DimmingViewDataItem>): View
    /**
     * This is the only binder typed by U; CCT, dimming and saturation share DimmingViewDataItem.
     */
    fun observeColorMode(observer: MutableLiveData<U>): View
    fun observeDimming(observer: MutableLiveData<DimmingViewDataItem>): View
    fun observeSaturation(observer: MutableLiveData<DimmingViewDataItem>): View
    fun observePreset(observer: MutableLiveData<PresetViewDataItem>): View
}
