package com.alvafen.app.device.schedule

/**
 * Screen of the schedule check-up: told when each step ends (and whether it passed) and how far
 * the schedule rewrite of step 3 is.
 */
interface ScheduleCheckUpContext {
    fun onStep1Finish(success: Boolean)
    fun onStep2Finish(success: Boolean)
    fun onStep3Finish(success: Boolean)
    fun onStep3ProcessingSchedule(processed: Int, total: Int, replacing: Boolean)
}
