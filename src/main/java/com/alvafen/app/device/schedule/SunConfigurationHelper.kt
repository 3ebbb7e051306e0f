package com.alvafen.app.device.schedule

import com.alvafen.app.AviOnApplication
import com.alvafen.app.LocationService.SunConfiguration
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.OperableItem

import org.androidannotations.annotations.App
import org.androidannotations.annotations.EBean

/**
 * This class is responsible for configuring sunrise and sunset data to operable items.
 */
@EBean
open class SunConfigurationHelper {

    private val TAG = SunConfigurationHelper::class.java.simpleName

    @App
    protected lateinit var application: AviOnApplication


    /**
     * This method is responsible for starting the process of sending all sunrise/sunset to the operable items.
     */
    fun configureSunriseSunsetForAllMonths(operableItems: Set<OperableItem>?, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // With no items, the caller gets this SUCCESS response with no fail ids.
        val response = AcknowledgeMessageResponse(MessageResponseCode.SUCCESS)

        if (operableItems.isNullOrEmpty()) {
            callback.onMessageEnd(response, response.code)
            return
        }

        AviOnLogger.i(TAG, "configureSunriseSunsetForAllMonths items qty: ${operableItems.size}")

        // Items are sent one at a time; the next starts only when the previous item's callback
        // fires.
        processSunConfigurationForOperableItemList(operableItems.iterator(), response, callback)
    }

    /**
     * This method is responsible for sending each item's location sunrise and sunset for each month to each operable item.
     *
     * The items are processed one by one through the Iterator parameter.
     */
    private fun processSunConfigurationForOperableItemList(items: Iterator<OperableItem>, previousResponse: AcknowledgeMessageResponse, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        if (items.hasNext()) {
            val item = items.next()
            AviOnLogger.i(TAG, "processSunConfigurationForOperableItemList item: ${item.name}")

            val location = item.location
            // The flag is true when the item does not use schedules V2.
            configureSunriseSunsetForAllMonths(location.sunriseSunset, item.aviId, !item.usesSchedulesV2(), object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                    // Fail ids build up across items. The code passed on is the latest response's,
                    // so after items A, B and C the final code is C's, while the fail ids of all
                    // three are kept.
                    response.failIds = response.failIds + previousResponse.failIds
                    processSunConfigurationForOperableItemList(items, response, callback)
                }
            })
        } else {
            // The iterator is exhausted, so the caller gets the last response with every fail id
            // collected.
            callback.onMessageEnd(previousResponse, previousResponse.code)
        }
    }

    private fun configureSunriseSunsetForAllMonths(sunConfigurationList: List<SunConfiguration>?, operableItemId: Long, operableItemType: Boolean, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        val response = AcknowledgeMessageResponse(MessageResponseCode.SUCCESS)

        // An item with no sun data counts as success and sends no message.
        if (sunConfigurationList.isNullOrEmpty()) {
            callback.onMessageEnd(response, response.code)
            return
        }

        AviOnLogger.i(TAG, "configureSunriseSunsetForAllMonths sunConfigurationList qty: ${sunConfigurationList.size}")

        processSunConfigurationForOperableItem(operableItemId, operableItemType, sunConfigurationList.iterator(), response, callback)
    }

    /**
     * This method is responsible for sending the location sunrise and sunset for each month for a specific item.
     *
     * The months are sent one by one through the Iterator parameter.
     */
    private fun processSunConfigurationForOperableItem(operableItemId: Long, operableItemType: Boolean, sunConfigurationListIterator: Iterator<SunConfiguration>, previousResponse: AcknowledgeMessageResponse, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // Months are sent one at a time, each after the previous month's callback.
        if (sunConfigurationListIterator.hasNext()) {
            val sunConfiguration = sunConfigurationListIterator.next()

            AviOnLogger.i(TAG, "processSunConfigurationForOperableItem month: ${sunConfiguration.month}")

            application.bleService.insertCurrentSunriseSunset(operableItemId, sunConfiguration, operableItemType, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode?) {
                    // The nullable responseCode is ignored. The fail ids of earlier months are
                    // carried forward, and the last month's response is the one reported for the
                    // item.
                    response.failIds = response.failIds + previousResponse.failIds
                    processSunConfigurationForOperableItem(operableItemId, operableItemType, sunConfigurationListIterator, response, callback)
                }
            })
        } else {
            callback.onMessageEnd(previousResponse, previousResponse.code)
        }
    }
}
