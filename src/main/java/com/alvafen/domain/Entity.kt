/*
 * Base for entities identified by aviId.
 */
package com.alvafen.domain

import com.google.gson.annotations.Expose

abstract class Entity(@Expose open var aviId: Long) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Requires the exact runtime class, so subclasses with equal aviId differ.
        if (o == null || javaClass != o.javaClass) return false
        val entity = o as Entity
        return aviId == entity.aviId
    }

    override fun hashCode(): Int {
        // Truncates the Long id.
        return aviId.toInt()
    }
}
