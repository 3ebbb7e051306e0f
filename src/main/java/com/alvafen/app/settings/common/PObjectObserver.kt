/*
 * Binds one MutableLiveData of T and returns the View that displays it.
 */
package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.MutableLiveData

interface PObjectObserver<T> {
    fun observe(observer: MutableLiveData<T>): View
}
