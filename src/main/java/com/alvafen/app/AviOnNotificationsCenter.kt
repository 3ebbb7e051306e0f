package com.alvafen.app

import android.os.Looper
import androidx.lifecycle.LiveData
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationAction
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationLevel
import com.alvafen.domain.AviOnLocalNotificationStatus
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Device
import com.alvafen.domain.TargetItem
import com.alvafen.persistence.RoomLocalNotificationsRepository
import com.alvafen.util.DateUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * The local notifications of the signed-in user's locations (kept in the Room database through
 * [RoomLocalNotificationsRepository]): the ones the app raises itself (group repair, schedule
 * check-up, Wi-Fi not configured), the ones the server sends (through ChangesExecutor), and their
 * resolution. Notifications raised or changed here are pushed to the server as well.
 *
 * The database is never read on the main thread (Room forbids it): such calls run on a worker
 * thread and wait for it.
 */
@EBean(scope = EBean.Scope.Singleton)
open class AviOnNotificationsCenter {

    companion object {
        private val TAG = AviOnNotificationsCenter::class.java.simpleName
    }

    @App
    protected lateinit var application: AviOnApplication

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var repository: RoomLocalNotificationsRepository

    private val dbExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun <T> onDb(block: () -> T): T {
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            dbExecutor.submit(Callable { block() }).get()
        } else {
            block()
        }
    }

    private fun currentLocationAviId(): Long? = session.currentLocation?.aviId

    /**
     * Opens the database, so the first list or count does not wait for it.
     */
    fun init() {
        dbExecutor.execute {
            try {
                currentLocationAviId()?.let { repository.countPendingNotifications(it) }
            } catch (e: Exception) {
                AviOnLogger.e(TAG, "init: " + e.message)
            }
        }
    }

    /**
     * True when the current location has notifications not yet resolved.
     */
    fun hasLocalNotificationsToRead(): Boolean {
        val locationId = currentLocationAviId() ?: return false
        return try {
            onDb { repository.countPendingNotifications(locationId) } > 0
        } catch (e: Exception) {
            AviOnLogger.e(TAG, "hasLocalNotificationsToRead: " + e.message)
            false
        }
    }

    /**
     * The unresolved notifications of a location, newest first, as the database keeps them.
     */
    fun getNotifications(locationAviId: Long): LiveData<List<AviOnLocalNotification>>? {
        return repository.getLatestNotifications(locationAviId)
    }

    fun getLocalNotification(aviId: Long, locationAviId: Long): AviOnLocalNotification? {
        return onDb { repository.getNotificationByAviId(aviId, locationAviId) }
    }

    fun getLocalNotificationByCodeAndTarget(code: Int, target: TargetItem): AviOnLocalNotification? {
        return onDb { repository.getNotificationByCodeAndTarget(code, target) }
    }

    fun addLocalNotification(notification: AviOnLocalNotification) {
        onDb { repository.add(notification) }
    }

    fun deleteLocalNotification(notification: AviOnLocalNotification) {
        onDb { repository.remove(notification) }
    }

    /**
     * Deletes the notification on the server too.
     */
    fun deleteServerNotification(notification: AviOnLocalNotification) {
        application.changesService?.notificationDelete(notification)
    }

    fun deleteAllLocalNotificationsForItem(target: TargetItem) {
        onDb { repository.removeForTarget(target) }
    }

    /**
     * Marks the unresolved notification with this code and target as resolved, here and on the
     * server. Nothing happens when there is none.
     */
    fun updateLocalNotificationToResolved(code: AviOnLocalNotificationCode,
                                          linkedObjectUUID: Long,
                                          targetItemType: AviOnLocalNotificationTargetItemType,
                                          action: AviOnLocalNotificationActionType) {
        val target = TargetItem(linkedObjectUUID, targetItemType)
        val notification = getLocalNotificationByCodeAndTarget(code.codeValue, target) ?: return
        val actionMap = HashMap<String, String>()
        actionMap.putAll(notification.action)
        actionMap[AviOnLocalNotificationAction.TYPE.action] = action.type
        val resolved = copyOf(notification, actionMap, AviOnLocalNotificationStatus.RESOLVED)
        onDb { repository.update(resolved) }
        AviOnLogger.i(TAG, "Notification ${notification.aviId} ($code) resolved")
        application.changesService?.notificationUpdate(resolved)
    }

    /**
     * A group whose members (failedIds) could not all be updated: the user can repair it from
     * the notification.
     */
    fun createGroupRepairLocalNotification(groupId: Long, failedIds: Collection<Long>) {
        val targets = failedIds.map { TargetItem(it, AviOnLocalNotificationTargetItemType.DEVICE) }
        createLocalNotification(AviOnLocalNotificationCode.GROUP_ERROR, AviOnLocalNotificationLevel.WARNING,
            AviOnLocalNotificationActionType.GROUP_REPAIR,
            TargetItem(groupId, AviOnLocalNotificationTargetItemType.GROUP), targets)
    }

    /**
     * One schedule error per device whose schedules failed the check-up, unless it already has one.
     */
    fun createScheduleCheckupLocalNotification(devices: List<Device>) {
        for (device in devices) {
            val target = TargetItem(device.aviId, AviOnLocalNotificationTargetItemType.DEVICE)
            if (getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.SCHEDULE_ERROR.codeValue, target) == null) {
                createLocalNotification(AviOnLocalNotificationCode.SCHEDULE_ERROR, AviOnLocalNotificationLevel.WARNING,
                    AviOnLocalNotificationActionType.SCHEDULE_REPAIR, target, null)
            }
        }
    }

    /**
     * A remote-access bridge whose Wi-Fi is not set up yet.
     */
    fun createWifiNotConfiguredLocalNotification(aviId: Long) {
        val target = TargetItem(aviId, AviOnLocalNotificationTargetItemType.RAB)
        if (getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.WIFI_UNCONFIGURED.codeValue, target) == null) {
            createLocalNotification(AviOnLocalNotificationCode.WIFI_UNCONFIGURED, AviOnLocalNotificationLevel.WARNING,
                null, target, null)
        }
    }

    private fun createLocalNotification(code: AviOnLocalNotificationCode,
                                        level: AviOnLocalNotificationLevel,
                                        actionType: AviOnLocalNotificationActionType?,
                                        target: TargetItem,
                                        targets: List<TargetItem>?) {
        val locationId = currentLocationAviId()
        if (locationId == null) {
            AviOnLogger.e(TAG, "No current location, notification $code not created")
            return
        }
        val action = HashMap<String, String>()
        if (actionType != null) {
            action[AviOnLocalNotificationAction.TYPE.action] = actionType.type
        }
        val notification = AviOnLocalNotification(0, DateUtils.get().now().time, locationId, code, level, action,
            AviOnLocalNotificationStatus.CREATED, target, targets)
        addLocalNotification(notification)
        AviOnLogger.i(TAG, "Notification ${notification.aviId} ($code) created")
        application.changesService?.notificationCreate(notification)
    }

    /**
     * A change of a notification that the server sent: its action and status.
     */
    fun updateNotificationChangesExecutor(aviId: Long, locationAviId: Long, action: HashMap<String, String>?, status: String?) {
        val notification = getLocalNotification(aviId, locationAviId) ?: return
        val newAction: Map<String, String> = action ?: notification.action
        val newStatus = if (status != null) AviOnLocalNotificationStatus.fromStatus(status) else notification.status
        onDb { repository.update(copyOf(notification, newAction, newStatus)) }
    }

    /**
     * A notification that the server deleted.
     */
    fun deleteNotificationChangesExecutor(aviId: Long, locationAviId: Long) {
        val notification = getLocalNotification(aviId, locationAviId) ?: return
        onDb { repository.remove(notification) }
    }

    private fun copyOf(notification: AviOnLocalNotification, action: Map<String, String>,
                       status: AviOnLocalNotificationStatus): AviOnLocalNotification {
        return AviOnLocalNotification(notification.id, notification.aviId, notification.locationId, notification.code,
            notification.level, action, status, notification.target, notification.targets)
    }
}
