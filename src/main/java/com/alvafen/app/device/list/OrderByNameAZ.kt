package com.alvafen.app.device.list

import com.alvafen.domain.Item

/**
 * Orders items by name, A to Z, ignoring case; items without a name come last.
 */
class OrderByNameAZ : Comparator<Item> {

    override fun compare(item1: Item?, item2: Item?): Int {
        val name1 = item1?.name
        val name2 = item2?.name
        return when {
            name1 == null && name2 == null -> 0
            name1 == null -> 1
            name2 == null -> -1
            else -> name1.compareTo(name2, ignoreCase = true)
        }
    }
}
