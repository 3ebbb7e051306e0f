/*
 * Wraps an Item waiting to be claimed, together with its claim status, its MAC address and a
 * last-seen time taken when the object is built. Equality and hashing depend only on macAddress.
 * Hash-based collections therefore treat two wrappers with the same MAC as a single entry, even
 * when their item or status differ.
 */
package com.alvafen.app.device.add

import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.util.DateUtils
import java.util.Date

@Suppress("UNCHECKED_CAST")
class ItemToClaim<T> constructor(item: T, claimStatus: ClaimStatus, macAddress: String) where T : Item, T : HardwareDescriptorable
{
    var item: T = item
    var claimStatus: ClaimStatus
    var macAddress: String

    // Set from DateUtils at construction; nothing in this class updates it later.
    var lastDateSeen: Date = DateUtils.get().now()

    init
    {
        this.macAddress = macAddress
        this.claimStatus = claimStatus
    }

    // The hash comes from macAddress, matching equals.
    override fun hashCode(): Int
    {
        return macAddress.hashCode()
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true
        if (other == null || other.javaClass != ItemToClaim::class.java)
            return false
        // The unchecked cast is harmless because only macAddress is read from it.
        val that = other as ItemToClaim<T>
        return macAddress == that.macAddress
    }

    // Read from the current item on each access, so it follows any reassignment of item.
    val hardwareDescriptor : HardwareDescriptor
        get() = item.hardwareDescriptor
}
