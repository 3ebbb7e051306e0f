/*
 * Reads a lighting controller's state over BLE and edits it for a details screen, then saves
 * changes to the session and announces them. A read starts in readControllerConfiguration: it
 * checks the mesh, pings the controller, then calls the subclass's fetchConfiguration. If
 * readAssociationAndBehaviors is set, it then counts and reads associations and schedules one id
 * at a time through chained callbacks. The read ends at view.onConfigurationReadFinished, which
 * the schedule path reaches through saveReadResultsAndUpdateView. Name and picture edits are held
 * in pending fields (newName, newPictureID, requestedPictureUri) and only written to the item by
 * confirmChanges. The schedule decoders turn packed trigger, dim and day values into Behavior
 * fields.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.net.Uri
import android.util.Log

import com.alvafen.R
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadAssociationMessageResponse
import com.alvafen.app.ble.response.ReadScheduleMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.domain.Week
import com.alvafen.domain.schedule.Day
import com.alvafen.domain.schedule.Time
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper
import com.alvafen.util.StringUtils
import com.google.common.base.Optional
import com.google.common.collect.Sets
import com.google.common.collect.Lists

import java.io.FileNotFoundException
import java.util.HashSet

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

/**
 * Subclasses give the controller type T and must implement fetchConfiguration, which the read
 * chain calls after a successful ping and which must invoke its callback for the chain to go on.
 * The two list fields keep results between the chained BLE callbacks, so only one read should run
 * at a time.
 */
@EBean
abstract class BaseControllerDetailsViewModel<T : Controller> : ItemViewModel<T, ControllersDetailsView>() {

    companion object {
        /**
         * Log tag taken from the simple class name.
         */
        private val TAG = BaseControllerDetailsViewModel::class.java.simpleName

        /**
         * Put before the item identifier to name the temporary picture file; savePicture swaps
         * that name for the bare identifier when the picture is confirmed.
         */
        private val TEMPORAL_PICTURE_PREFIX = "TEMP_"
    }

    /**
     * Set by the ping in readControllerConfiguration: true on success and false on failure. It
     * keeps its last value when the mesh is inactive or the BLE service is missing.
     */
    var isReachable: Boolean = false

    /**
     * When false, a read stops after fetchConfiguration and leaves associations and behaviors
     * untouched; when true, both are read back from the controller and replace the local ones.
     */
    var readAssociationAndBehaviors = false

    val FIRST_EVENT = 1
    val SECOND_EVENT = 2
    val THIRD_EVENT = 3

    /**
     * Both flags are read only in doAfterInit, so they must be set before it runs to skip the
     * change registration or the configuration read.
     */
    var avoidReRegister = false
    var avoidReadConfiguration = false

    /**
     * Pending name, applied by confirmChanges only when not null or empty and then reset to "".
     */
    var newName = ""
    /**
     * Pending picture id, set by changePicture or seeded by setOriginalItems; savePicture writes
     * it to the item only if it differs from item.pictureID.
     */
    var newPictureID: String? = ""

    val MAX_DIM_VALUE = 255.0f;
    /**
     * Half of 255, so 127.5.
     */
    val HALF_MAX_DIM_VALUE = MAX_DIM_VALUE/2

    /**
     * Emits each new picture id chosen by the user, before it is saved to the item.
     */
    val userUpdatedPicture = ActionLiveData<String>()
    var newControlledOperableItem: OperableItem? = null

    /**
     * Filled by fetchSchedules and fetchAssociations. Both loops stop when a list's size reaches
     * the count reported by the controller, so the lists are cleared after every successful ping,
     * before a new read.
     */
    val listSchedules: MutableList<ReadScheduleMessageResponse> = Lists.newArrayList()
    val listAssociation: MutableList<ReadAssociationMessageResponse> = Lists.newArrayList()

    /**
     * Shows the name of the associated item, or the "tap to associate" string when the controller
     * has none.
     */
    open fun getAssociatedDeviceText(context: Context): String {
        return if (item.operableItem == null) {
            context.getString(R.string.tap_to_associate_sensor)
        } else {
            item.operableItem!!.name
        }
    }

    /**
     * Loads the item again through find(itemLocator) before setting the association, so the change
     * lands on the instance that find returns. A BLE association with basic action 0 is sent only
     * for a non-null item. The result is always saved and announced, including when the item is
     * cleared.
     */
    fun updateAssociatedItem(item: OperableItem?) {
        this.item = find(itemLocator) as T
        this.item.operableItem = item

        if (item != null) {
            sendBLEAssociation(this.item, 0)
        }

        saveAndUpdate()
    }

    /**
     * Sends the association without waiting: the callback only logs, and it logs "associated"
     * whatever the response code. Nothing is sent when the BLE service is null.
     */
    protected open fun sendBLEAssociation(controller: Controller, basicAction: Int) {
        val bleService = bleService

        if (bleService != null) {
            bleService.associate(controller, object : MessageResponseCallback<AcknowledgeMessageResponse?> {
                override fun onMessageEnd(
                    response: AcknowledgeMessageResponse?,
                    code: MessageResponseCode
                ) {
                    Log.i(TAG, "Controller " + controller.aviId + " associated")
                }
            }, basicAction)
        }
    }

    /**
     * Changes the in-memory name only; saving is left to confirmChanges or saveAndUpdate.
     */
    override fun changeName(name: String) {
        if (name != item.name) {
            item.name = name
        }
    }

    /**
     * Records the picture as pending: the id is stored in newPictureID, while item.pictureID stays
     * the same until savePicture runs. Setting the timestamp and clearing isPictureUploaded here
     * marks the item as changed at once, and the view refreshes to show the new picture.
     */
    override fun changePicture(newPictureID: String) {
        userUpdatedPicture.sendAction(newPictureID)
        this.newPictureID = newPictureID
        item.pictureLastUpdate = DateUtils.get().getCurrentTimeInMillis()
        item.isPictureUploaded = false

        view?.refresh()
    }

    /**
     * Stores the temporary file URI in requestedPictureUri and returns it. savePicture later reads
     * the picture from that same field, so it must be set before confirmChanges.
     */
    override fun requestPicture(): Uri {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(TEMPORAL_PICTURE_PREFIX + item.identifier)

        return requestedPictureUri as Uri
    }

    /**
     * Order matters: the name and picture are applied to the item first, and saveAndUpdate then
     * saves and announces them together. It saves even when nothing is pending.
     */
    fun confirmChanges() {
        if (!StringUtils.isNullOrEmpty(newName)) {
            changeName(newName)
            newName = ""
        }

        saveNewPicture()
        saveAndUpdate()
    }

    /**
     * Seeds the pending fields from the item. A confirm with no edits then finds newPictureID
     * equal to item.pictureID, so savePicture does nothing.
     */
    fun setOriginalItems() {
        newPictureID = item.pictureID
        newControlledOperableItem = item.operableItem
    }

    /**
     * Skips the picture step when newPictureID is null or empty.
     */
    protected fun saveNewPicture() {
        if (!StringUtils.isNullOrEmpty(newPictureID)) {
            savePicture(newPictureID)
        }
    }

    /**
     * Builds the final id by swapping the temporary name in the pending URI string for the
     * identifier. For identifier "abc", any "TEMP_abc" in the string becomes "abc". The picture is
     * copied from requestedPictureUri to that URI. The item fields change only if preparePicture
     * does not throw; on FileNotFoundException the error is logged and the item keeps its old
     * picture.
     */
    private fun savePicture(newPicture: String?) {
        if (newPicture != null) {
            if (newPicture != item.pictureID) {
                val temporalName: String = TEMPORAL_PICTURE_PREFIX + item.identifier

                val pictureID = newPicture.replace(temporalName, item.identifier)
                val outputUri = Uri.parse(pictureID)

                try {
                    PictureMapper.preparePicture(this.requestedPictureUri, outputUri)

                    item.pictureID = pictureID
                    item.pictureLastUpdate = DateUtils.get().getCurrentTimeInMillis()
                    item.isPictureUploaded = false
                } catch (ex: FileNotFoundException) {
                    Log.e(TAG, "Error updating item " + item.identifier + " image")
                }
            }
        }
    }

    /**
     * Saves the session, then tells both ChangesListener and the application's changesService
     * about the item. The name, picture, association, read-back and ALS edits are all persisted
     * through this method.
     */
    fun saveAndUpdate() {
        AviOnLogger.i(TAG, "saveAndUpdate()")
        session.save()
        ChangesListener.getInstance().notifyChanges(item)
        application.changesService.itemUpdated(item)
    }

    /**
     * Copies the given picture into the temporary file for this item, then records that file's URI
     * as the pending picture through changePicture(String).
     */
    override fun changePicture(uri: Uri) {
        val temporalName: String = TEMPORAL_PICTURE_PREFIX + item.identifier
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(temporalName)
        PictureMapper.preparePicture(uri, requestedPictureUri)

        val pictureUri = requestedPictureUri.toString()

        changePicture(pictureUri)
    }

    /**
     * Runs preparePicture with the temporary URI as both source and target, so the file already at
     * that path is processed in place and then recorded as pending. requestPicture gives the same
     * path, so it fits a picture first written there.
     */
    override fun changePicture() {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(TEMPORAL_PICTURE_PREFIX + item.identifier)
        PictureMapper.preparePicture(requestedPictureUri, requestedPictureUri)

        val pictureUri = requestedPictureUri.toString()

        changePicture(pictureUri)
    }

    /**
     * Registers the item with ChangesListener and starts the configuration read unless a flag
     * turns that step off. The base initialization runs first.
     */
    override fun doAfterInit() {
        super.doAfterInit()

        if (!avoidReRegister) {
            ChangesListener.getInstance().register(item)
        }

        if(!avoidReadConfiguration){
            readControllerConfiguration()
        }
    }

    @Background
    open fun readControllerConfiguration() {
        AviOnLogger.d(TAG, "readControllerConfiguration start")

        if (view == null) {
            return
        }

        view!!.onConfigurationReadStarted()

        val bleService = bleService

        if (bleService != null) {
            if (bleService!!.isMeshActive()) {
                AviOnLogger.d(TAG, "readControllerConfiguration Mesh active OK")

                val bleService = this.bleService
                if (bleService != null) {
                    bleService!!.ping(aviId!!, object : MessageResponseCallback<MessageResponse> {
                        override fun onMessageEnd(
                            response: MessageResponse?,
                            code: MessageResponseCode
                        ) {
                            // A failed ping marks the controller unreachable and ends the read
                            // with nothing fetched.
                            if (code.isSuccess) {
                                AviOnLogger.d(TAG, "readControllerConfiguration PING OK")

                                // Clears results from any earlier read so the size-versus-count
                                // checks in the fetch loops start from zero.
                                listAssociation.clear()
                                listSchedules.clear()
                                isReachable = true

                                fetchConfiguration(object:
                                    MessageResponseCallback<ConfigurationMessageResponse> {

                                    override fun onMessageEnd(
                                        response: ConfigurationMessageResponse?,
                                        code: MessageResponseCode
                                    ) {
                                        if (readAssociationAndBehaviors) {
                                            AviOnLogger.d(
                                                TAG,
                                                "fetchConfiguration DONE, now readAssociationAndBehaviors"
                                            )

                                            // Sets controlledActions to an empty set so it holds
                                            // only the associations read below, with nothing left
                                            // from earlier.
                                            item.controlledActions = Sets.newHashSet()

                                            val bleService = this@BaseControllerDetailsViewModel.bleService

                                            if (bleService != null) {
                                                bleService.countAssociation(
                                                    aviId!!,
                                                    object :
                                                        MessageResponseCallback<CountMessageResponse> {
                                                        override fun onMessageEnd(
                                                            countResponse: CountMessageResponse?,
                                                            code: MessageResponseCode
                                                        ) {
                                                            // If counting fails, associations are skipped and
                                                            // the schedule read still runs, so the view always
                                                            // gets its finished call on this path.
                                                            if (code.isSuccess) {
                                                                fetchAssociations(
                                                                    countResponse!!.count,
                                                                    0,
                                                                    object :
                                                                        MessageResponseCallback<AcknowledgeMessageResponse?> {
                                                                        override fun onMessageEnd(
                                                                            response: AcknowledgeMessageResponse?,
                                                                            code: MessageResponseCode
                                                                        ) {
                                                                            AviOnLogger.d(
                                                                                TAG,
                                                                                "Associations size: " + listAssociation.size
                                                                            )

                                                                            // Each association becomes a ControlledAction keyed
                                                                            // by its identifier and destination, with [action,
                                                                            // val1] as its primary action.
                                                                            for (association in listAssociation) {
                                                                                run {
                                                                                    val action =
                                                                                        ControlledAction(
                                                                                            association.identifier.toInt(),
                                                                                            association.destination
                                                                                        )
                                                                                    val primaryAction = Lists.newArrayList<Int>(
                                                                                        association.action,
                                                                                        association.val1
                                                                                    )
                                                                                    action.primaryAction = (
                                                                                        primaryAction
                                                                                    )

                                                                                    item.addControlledItem(
                                                                                        action
                                                                                    );

                                                                                    AviOnLogger.d(
                                                                                        TAG,
                                                                                        "Read Association id: " + association.identifier + ", destination: " + association.destination + ", action: " + association.action + ", val1: " + association.val1
                                                                                    )
                                                                                }
                                                                            }

                                                                            // Only the first association read sets the displayed
                                                                            // associated item. updateAssociatedItem runs when
                                                                            // its destination is found in the current location
                                                                            // and the found item's aviId is not 8000.
                                                                            // updateAssociatedItem also sends a BLE association
                                                                            // and saves.
                                                                            if (countResponse!!.count > 0) {
                                                                                if (listAssociation.size > 0) {
                                                                                    val itemOptional: Optional<OperableItem> =
                                                                                        session.getCurrentLocation()
                                                                                            .findOperableItem(
                                                                                                listAssociation.get(
                                                                                                    0
                                                                                                ).destination
                                                                                            )

                                                                                    if (itemOptional.isPresent() && itemOptional.get().aviId != 8000L) {
                                                                                        updateAssociatedItem(
                                                                                            itemOptional.get()
                                                                                        )
                                                                                    }
                                                                                }
                                                                            }

                                                                            // Schedules are always read after associations,
                                                                            // whether or not an associated item was found.
                                                                            countSchedulesAndGetThem()
                                                                        }
                                                                    })
                                                            } else {
                                                                countSchedulesAndGetThem()
                                                            }
                                                        }
                                                    })
                                            }
                                        } else {
                                            AviOnLogger.d(TAG, "fetchConfiguration DONE, not readAssociationAndBehaviors")
                                            view!!.onConfigurationReadFinished()
                                        }
                                    }

                                });

                            } else {
                                isReachable = false
                                AviOnLogger.d(TAG, "readControllerConfiguration PING Error")
                                view!!.onConfigurationReadFinished()
                            }
                        }
                    })
                }
            } else {
                AviOnLogger.d(TAG, "readControllerConfiguration Mesh NOT active")
                view!!.onConfigurationReadFinished()
            }
        }
    }

    abstract fun fetchConfiguration(callback: MessageResponseCallback<ConfigurationMessageResponse>);

    /**
     * Reads the schedule count, then every schedule, and rebuilds item.behaviors from them; both
     * the success and failure branches end in saveReadResultsAndUpdateView. If the count fails,
     * behaviors become an empty set, so a failed read still replaces the local behaviors.
     */
    protected fun countSchedulesAndGetThem() {
        val bleService = bleService

        if (bleService != null) {
            bleService!!.countSchedule(aviId!!, object : MessageResponseCallback<CountMessageResponse> {
                override fun onMessageEnd(response: CountMessageResponse?, code: MessageResponseCode) {
                    if (code.isSuccess) {
                        fetchSchedules(
                            response!!.count,
                            0,
                            object : MessageResponseCallback<AcknowledgeMessageResponse?> {
                                override fun onMessageEnd(
                                    response: AcknowledgeMessageResponse?,
                                    code: MessageResponseCode
                                ) {
                                    AviOnLogger.d(TAG, "Behaviors/Schedules size: " + listSchedules.size)

                                    // Behaviors are rebuilt from listSchedules, so old local
                                    // entries are dropped first.
                                    item.behaviors.clear()

                                    for (schedule in listSchedules) {
                                        run {
                                            // A first name "Behavior N" comes from the current
                                            // behavior count and is then replaced by
                                            // item.getNextBehaviorName for the built behavior.
                                            val behaviorName =
                                                "Behavior " + (item.behaviors.size + 1)

                                            // For each of start and end, the trigger is decoded to
                                            // an ALS/MS mode. That mode then decides which of the
                                            // ALS and motion-sensor modes the dim value sets. The
                                            // occupancy modes come from the dim value alone.
                                            val behavior = Behavior(
                                                schedule.identifier,
                                                behaviorName,
                                                item.aviId,
                                                true,
                                                scheduleDaysToWeek(schedule.startDays),
                                                Time(schedule.startHour, schedule.startMinute),
                                                scheduleALSMSModeForController(schedule.startTrigger),
                                                scheduleALSModeForController(scheduleALSMSModeForController(schedule.startTrigger), schedule.startDim),
                                                scheduleMSModeForController(scheduleALSMSModeForController(schedule.startTrigger), schedule.startDim),
                                                scheduleOccupancyModeForController(schedule.startDim),
                                                scheduleDaysToWeek(schedule.endDays),
                                                Time(schedule.endHour, schedule.endMinute),
                                                scheduleALSMSModeForController(schedule.endTrigger),
                                                scheduleALSModeForController(scheduleALSMSModeForController(schedule.endTrigger), schedule.endDim),
                                                scheduleMSModeForController(scheduleALSMSModeForController(schedule.endTrigger), schedule.endDim),
                                                scheduleOccupancyModeForController(schedule.endDim)
                                            )

                                            behavior.name = item.getNextBehaviorName(behavior)

                                            item.behaviors.add(behavior)

                                            AviOnLogger.d(
                                                TAG,
                                                "Read Behaviors id: " + schedule.identifier + ", startTrigger: " + schedule.startTrigger + ", startDim: " + schedule.startDim
                                            )
                                        }
                                    }

                                    saveReadResultsAndUpdateView()
                                }
                            })
                    } else {
                        item.behaviors = Sets.newHashSet()
                        saveReadResultsAndUpdateView()
                    }
                }

            })
        }
    }

    /**
     * Saves everything read, then ends the read on the view. The view must be non-null here, since
     * it is dereferenced without a check.
     */
    fun saveReadResultsAndUpdateView() {
        saveAndUpdate()

        view!!.onConfigurationReadFinished()
    }

    /**
     * Reads association ids one by one through chained callbacks rather than a loop; each reply
     * starts the next read. It stops once the list size equals associationCount or the next id
     * would be 21, so ids 1 to 20 are tried at most. For example, with count 2 and ids 1 and 2
     * both stored, the call for id 3 finds size 2 and ends with SUCCESS. A failed or empty reply
     * is not stored, but the id still moves on.
     */
    protected fun fetchAssociations(associationCount: Int, lastAssociationId: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse?>) {
        val id = lastAssociationId + 1

        if (id == 21 || associationCount == listAssociation.size) {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS)
        }
        else{
            val bleService = bleService

            if (bleService != null)
            {
                bleService.readAssociation(aviId!!, id, object : MessageResponseCallback<MessageResponse> {

                    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode) {
                        if (code.isSuccess && response != null) {
                            listAssociation.add(response as ReadAssociationMessageResponse)
                        }

                        // lastAssociationId + 1 is the id just read, so the next call asks for the
                        // one after it.
                        fetchAssociations(associationCount, lastAssociationId + 1, callback)
                    }
                })
            }
        }
    }

    /**
     * Same chained walk as fetchAssociations, applied to schedules: ids from 1 up to 20, stopping
     * early once listSchedules.size equals scheduleCount. Failed reads are skipped but use up an
     * id.
     */
    protected fun fetchSchedules(scheduleCount: Int, lastScheduleId: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse?>) {
        val id = lastScheduleId + 1

        if (id == 21 || scheduleCount == listSchedules.size) {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS)
        }
        else{
            AviOnLogger.d(TAG, "BLEService? read behavior id: " + id)

            val bleService = bleService

            if (bleService != null)
            {
                bleService.readSchedule(aviId!!, id, object : MessageResponseCallback<MessageResponse> {

                    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode) {
                        if (code.isSuccess && response != null) {
                            listSchedules.add(response as ReadScheduleMessageResponse)
                        }

                        fetchSchedules(scheduleCount, lastScheduleId + 1, callback)
                    }
                })
            }
        }
    }

    /**
     * Clears the association on the current item and sends the BLE disassociation for basicAction.
     * The callback only logs, whatever the response, and nothing here saves the change.
     */
    fun disassociate(basicAction: Int) {
        val controller = item
        controller.operableItem = null

        val bleService = bleService

        if (bleService != null) {
            bleService.disassociate(controller, object : MessageResponseCallback<AcknowledgeMessageResponse?> {
                override fun onMessageEnd(
                    response: AcknowledgeMessageResponse?,
                    code: MessageResponseCode
                ) {
                    Log.i(TAG, "Controller " + controller.aviId + " disassociated " + basicAction)
                }
            }, basicAction)
        }
    }

    /**
     * Sets the association on the controller found in the current location by typeTag and aviId,
     * not on item directly, and then sends it. Nothing is saved here.
     */
    fun associate(operableItem: OperableItem, basicAction: Int) {
        val controller = session.getCurrentLocation().getItem(
            item.typeTag,
            item.aviId
        ) as Controller
        controller.operableItem = operableItem

        sendBLEAssociation(controller, basicAction)
    }

    /**
     * Deletes all the associations of this controller.
     */
    fun disassociateAll() {
        // Clears the local association before the BLE request; the callback only logs, and the
        // change is not saved here.
        val controller: Controller = item
        controller.operableItem = null

        val bleService = bleService

        if (bleService != null) {
            bleService.deleteAllAssociations(controller.aviId,
                object : MessageResponseCallback<AcknowledgeMessageResponse?> {
                    override fun onMessageEnd(
                        response: AcknowledgeMessageResponse?,
                        code: MessageResponseCode
                    ) {
                        Log.i(TAG, "Controller " + controller.aviId + " disassociated all")
                    }
                })
        }
    }

    /**
     * The lookups below all read from the session's current location at call time.
     */
    fun findOperableItem(itemLocator: ItemLocator): OperableItem? {
        return session.getCurrentLocation().findOperableItem(itemLocator)
    }

    fun getDevices(): List<Device> {
        return session.getCurrentLocation().getDevices()
    }

    fun getGroups(): List<Group> {
        return session.getCurrentLocation().getGroups()
    }

    fun getScenes(): List<Scene> {
        return session.getCurrentLocation().getScenes()
    }

    fun getControllerConfiguration(): ControllerConfiguration {
        return item.controllerConfiguration
    }

    /**
     * Whole hours in a count of seconds; 3725 gives 1.
     */
    fun getHours(value: Int): Int {
        return value / 3600
    }

    /**
     * Total whole minutes with hours included, not minutes past the hour; 3725 gives 62, where
     * getMinutes gives 2.
     */
    fun getMinutesOverHour(value: Int): Int {
        return value / 60
    }

    /**
     * Minutes left after whole hours; 3725 - 3600 = 125, and 125 / 60 = 2.
     */
    fun getMinutes(value: Int): Int {
        return (value - getHours(value) * 3600) / 60
    }

    /**
     * Seconds left after hours and minutes; 3725 - 3600 - 120 = 5.
     */
    fun getSeconds(value: Int): Int {
        return value - getHours(value) * 3600 - getMinutes(value) * 60
    }

    /**
     * Stores the payload in the controller configuration and writes it over BLE with 28 as the
     * argument before it, keeping the low 8 bits of the payload through toByte. The local save
     * runs at once, without waiting for the callback, and even when the BLE service is null.
     */
    fun saveAlsClosedLoop(payload: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getControllerConfiguration().alsValue = payload

        val bleService = bleService

        if (bleService != null) {
            bleService.writeConfiguration(aviId!!, callback, 28, payload.toByte())
        }

        saveAndUpdate()
    }

    /**
     * Turns a trigger value into a label: 81, 82 and 83 have fixed names, 1 to 20 become "Scene
     * N", and anything else becomes "NONE N". For example, 5 gives "Scene 5" and 0 gives "NONE 0".
     */
    protected fun scheduleTriggerForController(scheduleTrigger: Int): String {
        var triggerSTR = "-"

        when (scheduleTrigger) {
            81 -> triggerSTR = "ALS OpMode"
            82 -> triggerSTR = "MS OpMode"
            83 -> triggerSTR = "ALS OpMode + MS OpMode"

            else -> if (1 <= scheduleTrigger && 20 >= scheduleTrigger) triggerSTR =
                "Scene $scheduleTrigger" else triggerSTR = "NONE $scheduleTrigger"
        }

        return triggerSTR
    }

    /**
     * Scales a 0-100 percentage to 0-255 and rounds; 50 gives 127.5, which rounds to 128. For an
     * "on" operation, 0 gives 1 so the result is never zero. JvmOverloads also makes a
     * one-argument form for Java callers.
     */
    @JvmOverloads
    protected fun dimmingValue(value: Int, isOnOperation: Boolean = false): Int {
        if (isOnOperation && value == 0) {
            return 1
        }

        val dimming = Math.round((value.toDouble() / 100.0) * 255).toInt()
        return dimming
    }

    protected fun scheduleDimForController(dim: Int): String {
        var motionSensorOp: String = "-"

        // Clears the three lowest bits. Only a value with exactly one of bits 8 to 128 set gets a
        // label, so 24 (8 + 16) shows "-". For example, dim 11 gives 8, which is "D2N_N2D", and op
        // bits 3, giving "ALS OPEN Loop / MS Occupancy Mode".
        val occupancyMode: Int = dim shr 3 shl 3
        val occupancyOp: String = when (occupancyMode) {
            8 -> "D2N_N2D"
            16 -> "Last Dim ON"
            32 -> "Full Dim Range Fix Dim"
            64 -> "Emergency Night"
            128 -> "TD2 Endless"
            else -> "-"
        }

        // The operation mode is held in the three lowest bits
        val opModeBits: Int = dim and 7
        val opModeText: String = when (opModeBits) {
            0 -> "ALS OFF / MS OFF"
            3 -> "ALS OPEN Loop / MS Occupancy Mode"
            4 -> "ALS OPEN Loop / MS Vacancy Mode"
            1 -> "ALS CLOSED Loop / MS Occupancy Mode"
            2 -> "ALS CLOSED Loop / MS Vacancy Mode"
            else -> "-"
        }
        motionSensorOp = opModeText

        val dimmingValue = "OccupancyMode: $occupancyOp <> OpMode: $motionSensorOp"

        return dimmingValue
    }

    /**
     * Despite its parameter name, this is called with schedule trigger values. 81 gives ALS, 83
     * gives ALS_MS, and every other value, including scene numbers 1 to 20, gives MS.
     */
    protected fun scheduleALSMSModeForController(dayOfWeeks: Int): ALSMSOpMode {
        var alsmsMode: ALSMSOpMode = ALSMSOpMode.MS

        when (dayOfWeeks) {
            81 -> alsmsMode = ALSMSOpMode.ALS
            82 -> alsmsMode = ALSMSOpMode.MS
            83 -> alsmsMode = ALSMSOpMode.ALS_MS
        }

        return alsmsMode
    }

    /**
     * The dim value sets a mode only when the ALS part is active (ALS or ALS_MS); otherwise the
     * result is OFF.
     */
    protected fun scheduleALSModeForController(alsmsMode: ALSMSOpMode, day: Int): ALSMode {
        var mode: ALSMode = ALSMode.OFF

        if (ALSMSOpMode.ALS_MS == alsmsMode || ALSMSOpMode.ALS == alsmsMode) {
            // Keeps the three lowest bits of the dim value
            val alsOnBinaryAux = day shl 5

            // Going through Byte and then UByte keeps only the bits shifted into the low byte, so
            // shifting right by 5 gives dim and 7. For example, dim 11 gives 3, which is
            // OPEN_LOOP, and values 5 to 7 leave OFF.
            val alsOnBinary = alsOnBinaryAux.toByte()
            val alsByte = (alsOnBinary.toUByte()).toInt() shr 5

            when (alsByte) {
                0 -> mode = ALSMode.OFF
                1 -> mode = ALSMode.CLOSED_LOOP
                2 -> mode = ALSMode.CLOSED_LOOP
                3 -> mode = ALSMode.OPEN_LOOP
                4 -> mode = ALSMode.OPEN_LOOP
            }
        }

        return mode
    }

    /**
     * Builds a set that may hold several occupancy modes. Empty means no occupancy bits are set.
     */
    protected fun scheduleOccupancyModeForController(day: Int): Set<OccupancyMode> {
        val mode: HashSet<OccupancyMode> = Sets.newHashSet()

        // Clears the three lowest bits and keeps the low byte through Byte to UByte, so only bits
        // 8 to 128 are left.
        val occupancyBinaryAux = (day ushr 3) shl 3
        val occupancyBinary = occupancyBinaryAux.toByte()
        val occupancyByte = (occupancyBinary.toUByte()).toInt()

        AviOnLogger.d(TAG, "scheduleOccupancyModeForController binary: " + Integer.toBinaryString(occupancyByte))

        // Padding to 8 characters makes index 0 stand for bit 128 and index 4 for bit 8. Indexes 5
        // to 7 are always '0' here, so they add nothing. For example, 72 gives "01001000", which
        // is EMERGENCY_NIGHT and DAY_TO_NIGHT_NIGHT_TO_DAY.
        val aux = Integer.toBinaryString(occupancyByte).padStart(8, '0')

        var idx = 0

        // Each set bit, starting from the most significant one, enables an occupancy mode
        for (c in aux) {
            if (c == '1') {
                when (idx) {
                    0 -> mode.add(OccupancyMode.TD2_ENDLESS)
                    1 -> mode.add(OccupancyMode.EMERGENCY_NIGHT)
                    2 -> mode.add(OccupancyMode.FULL_DIM_RANGE_FIX_DIM)
                    3 -> mode.add(OccupancyMode.LAST_DIMMING_ON)
                    4 -> mode.add(OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY)
                    else -> {
                    }
                }
            }
            idx += 1
        }

        return mode
    }

    /**
     * The dim value matters only when the MS part is active (MS or ALS_MS); otherwise the result
     * is DISABLED_ON.
     */
    protected fun scheduleMSModeForController(
        alsmsMode: ALSMSOpMode,
        day: Int
    ): MotionSensorMode {
        var mode: MotionSensorMode = MotionSensorMode.DISABLED_ON

        if (ALSMSOpMode.ALS_MS == alsmsMode || ALSMSOpMode.MS == alsmsMode) {
            // Keeps the three lowest bits of the dim value
            val occupancyBinaryAux = day shl 5

            val occupancyBinary = occupancyBinaryAux.toByte()
            // Same three-bit pick as in the ALS decoder: 1 and 3 give OCCUPANCY, 2 and 4 give
            // VACANCY, and 0 or 5 to 7 leave DISABLED_ON.
            val occupancyByte = (occupancyBinary.toUByte()).toInt() shr 5

            when (occupancyByte) {
                1 -> mode = MotionSensorMode.OCCUPANCY
                2 -> mode = MotionSensorMode.VACANCY
                3 -> mode = MotionSensorMode.OCCUPANCY
                4 -> mode = MotionSensorMode.VACANCY
            }
        }

        return mode
    }

    /**
     * Bit 0x01 is Sunday through bit 0x40 for Saturday. Each day found overwrites week, so the
     * last day set wins unless the day count picks a group. 5 days give WEEKDAYS, any 2 days give
     * WEEKEND, and 7 days give EVERY_DAY. For example, 0x3E (Monday to Friday) gives WEEKDAYS.
     */
    protected fun scheduleDaysToWeek(dayOfWeeks: Int): Week {

        var week: Week = Week.EVERY_DAY
        val days = Lists.newArrayList<Day>()

        val monday = dayOfWeeks and 0x02
        val tuesday = dayOfWeeks and 0x04
        val wednesday = dayOfWeeks and 0x08
        val thursday = dayOfWeeks and 0x10
        val friday = dayOfWeeks and 0x20
        val saturday = dayOfWeeks and 0x40

        if ((dayOfWeeks and 0x01) > 0) {
            days.add(Day.SUNDAY)
            week = Week.SUNDAY
        }
        if (monday > 0) {
            days.add(Day.MONDAY)
            week = Week.MONDAY
        }
        if (tuesday > 0) {
            days.add(Day.TUESDAY)
            week = Week.TUESDAY
        }
        if (wednesday > 0) {
            days.add(Day.WEDNESDAY)
            week = Week.WEDNESDAY
        }
        if (thursday > 0) {
            days.add(Day.THURSDAY)
            week = Week.THURSDAY
        }
        if (friday > 0) {
            days.add(Day.FRIDAY)
            week = Week.FRIDAY
        }

        if (saturday > 0) {
            days.add(Day.SATURDAY)
            week = Week.SATURDAY
        }

        // With no day bits set, the list is empty and week keeps its start value, EVERY_DAY.
        // Counts of 1, 3, 4 or 6 keep the last day found.
        when (days.size) {
            5 -> week = Week.WEEKDAYS
            2 -> week = Week.WEEKEND
            7 -> week = Week.EVERY_DAY
        }

        return week
    }

}
