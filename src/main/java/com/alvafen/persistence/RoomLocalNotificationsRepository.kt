/*
 * Implements the notification repository over the Room DAO: reads pass straight through, and each
 * write posts an AviOnLocalNotificationsModifiedEvent once the DAO call returns. The DAO is
 * fetched in afterInject from the shared database. That hook must therefore run before any other
 * method, or the lateinit field throws.
 */
package com.alvafen.persistence

import android.content.Context
import androidx.lifecycle.LiveData
import com.alvafen.bus.AviOnLocalNotificationsModifiedEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.TargetItem
import com.alvafen.event.EventManager
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

/**
 *  Use Room to create an implementation of [LocalNotificationsRepository]
 */
@EBean
open class RoomLocalNotificationsRepository : LocalNotificationsRepository {

    @RootContext
    protected lateinit var context: Context

    protected val eventManager = EventManager()

    private lateinit var aviOnLocalNotificationDao: AviOnLocalNotificationDao

    /**
     * Posted once per public write call, whatever the number of rows touched.
     */
    private fun updateNotifications() {
        eventManager.post(AviOnLocalNotificationsModifiedEvent())
    }

    @AfterInject
    protected fun afterInject() {
        aviOnLocalNotificationDao = AviOnDatabase.getInstance(context).aviOnLocalNotificationDao()
    }

    override fun countPendingNotifications(fromTime: Long): Int {
        return aviOnLocalNotificationDao.countNotifications(fromTime)
    }

    /**
     * Returns LiveData, so callers observe later changes rather than a single snapshot.
     */
    override fun getLatestNotifications(since: Long): LiveData<List<AviOnLocalNotification>> {
        return aviOnLocalNotificationDao.queryAllNotifications(since)
    }

    override fun getNotificationByAviId(aviId: Long, sourceId: Long): AviOnLocalNotification? {
        return aviOnLocalNotificationDao.queryNotificationByAviId(aviId, sourceId)
    }

    override fun getNotificationByCodeAndTarget(code: Int, target: TargetItem): AviOnLocalNotification? {
        return aviOnLocalNotificationDao.queryNotificationByCodeAndTarget(code, target)
    }

    override fun removeAll() {
        // The event follows the delete, so listeners see the emptied table.
        aviOnLocalNotificationDao.deleteAll()
        updateNotifications()
    }

    override fun removeForTarget(target: TargetItem) {
        aviOnLocalNotificationDao.deleteForTarget(target)
        updateNotifications()
    }

    override fun add(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.insert(item)
        updateNotifications()
    }

    /**
     * Inserts rows one at a time and posts a single event after the loop. An empty iterable still
     * posts the event, and if an insert throws, no event is posted.
     */
    override fun add(items: Iterable<AviOnLocalNotification>) {
        items.forEach {
            aviOnLocalNotificationDao.insert(it)
        }
        updateNotifications()
    }

    override fun remove(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.delete(item)
        updateNotifications()
    }

    override fun update(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.update(item)
        updateNotifications()
    }

}
