package com.alvafen.app.settings.model

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * LiveData used for one-off actions coming from a view (a button tap, a preset choice): each
 * [sendAction] reaches the observers registered at that time once. An observer registered later
 * (e.g. after the screen is rebuilt) does not receive the last action again.
 */
open class ActionLiveData<T> : MutableLiveData<T>() {

    private var version = 0

    /**
     * Sends [action] to the observers. Must be called on the main thread.
     */
    fun sendAction(action: T) {
        version++
        value = action
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val registeredAt = version
        super.observe(owner, object : Observer<T> {
            private var seen = registeredAt
            override fun onChanged(t: T) {
                if (version > seen) {
                    seen = version
                    observer.onChanged(t)
                }
            }
        })
    }
}
