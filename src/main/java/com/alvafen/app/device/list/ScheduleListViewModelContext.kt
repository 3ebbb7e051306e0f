package com.alvafen.app.device.list

import com.alvafen.app.common.viewmodel.ViewModelContext

/**
 * What the schedule view models report to the screen that applies or edits a schedule.
 */
interface ScheduleListViewModelContext : ViewModelContext {

    /**
     * The schedule was written; failedIds are the items it could not be written to.
     */
    fun onSchedulesUpdateCompleted(failedIds: Set<Long>)

    /**
     * A retry on the failed items ended; failedIds are those that failed again.
     */
    fun onRetryScheduleComplete(failedIds: Set<Long>)
}
