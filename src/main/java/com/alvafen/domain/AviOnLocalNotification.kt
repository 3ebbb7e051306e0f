package com.alvafen.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * A notification shown to the user about an item of a location (a firmware update, a group or
 * schedule to repair, an item missing from the account...). Stored in the table local_notification;
 * an id of 0 lets the database assign the next one.
 */
@Entity(tableName = "local_notification")
@TypeConverters(AviOnLocalNotificationConverter::class)
data class AviOnLocalNotification(
        @PrimaryKey(autoGenerate = true) val id: Int,
        val aviId: Long,
        val locationId: Long,
        val code: AviOnLocalNotificationCode,
        val level: AviOnLocalNotificationLevel,
        val action: Map<String, String>,
        var status: AviOnLocalNotificationStatus,
        val target: TargetItem,
        val targets: List<TargetItem>?) {

    /**
     * The ids of the targets (the devices of a group to repair...), or null when there are none.
     */
    fun targetsToIds(): Set<Long>? =
            targets?.takeIf { it.isNotEmpty() }?.mapTo(LinkedHashSet()) { it.targetId }
}
