/*
 * Persists a single AppData record through the Manager base class. Every read of appData reloads
 * from storage, and if loading throws, it falls back to the last value held. save catches and logs
 * any Exception, so callers do not see persistence failures.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.persistence.Manager
import org.androidannotations.annotations.EBean

@EBean
open class AppDataManager : Manager<AppData>(AppData::class.java) {

    companion object {
        private val TAG = AppDataManager::class.java.simpleName
    }

    fun reset() {
        val newData = AppData()
        appData = newData
        save(newData)
    }

    var appData: AppData = AppData()
        get() {
            try {
                field = load() as AppData
            } catch (e: Exception) {
                // Keep the last known data when loading fails
                AviOnLogger.i(TAG, "Error getting AppData")
            }

            return field
        }

    override fun save(data: AppData) {
        try {
            super.save(data)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Error saving AppData")
            e.printStackTrace()
        }

    }

    /**
     * Writes a fresh default first and then the given data, so the stored record ends up as
     * appData.
     */
    fun update(appData: AppData) {
        reset()
        save(appData)
    }
}
