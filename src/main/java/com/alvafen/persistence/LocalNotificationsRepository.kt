package com.alvafen.persistence

import androidx.lifecycle.LiveData
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.TargetItem

/**
 * Where the local notifications are kept.
 */
interface LocalNotificationsRepository {

    /** The notifications of the location that are still pending. */
    fun countPendingNotifications(fromTime: Long): Int

    /** The pending notifications of the location, newest first, kept up to date. */
    fun getLatestNotifications(since: Long): LiveData<List<AviOnLocalNotification>>

    fun getNotificationByAviId(aviId: Long, sourceId: Long): AviOnLocalNotification?

    fun getNotificationByCodeAndTarget(code: Int, target: TargetItem): AviOnLocalNotification?

    fun removeAll()

    fun removeForTarget(target: TargetItem)

    fun add(item: AviOnLocalNotification)

    fun add(items: Iterable<AviOnLocalNotification>)

    fun remove(item: AviOnLocalNotification)

    fun update(item: AviOnLocalNotification)
}
