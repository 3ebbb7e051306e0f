/*
 * Serializable wrapper that equals any IdLocator holding the same Long key.
 */
package com.alvafen.domain

import java.io.Serializable

class IdLocator(val key: Long) : Serializable {
    override fun equals(other: Any?): Boolean {
        return if (other is IdLocator) other.key == key else super.equals(other)
    }

    override fun hashCode(): Int {
        // Multiplies key by 31 and truncates to Int, so key 2 gives 62.
        return (key * 31).toInt()
    }

    override fun toString(): String {
        return "" + key
    }

    companion object {
        private const val serialVersionUID = 3202078759776908500L
    }
}
