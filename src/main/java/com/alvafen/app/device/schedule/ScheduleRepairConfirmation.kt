package com.alvafen.app.device.schedule

/**
 * "Start" of the schedule check-up alert: restarts the mesh, then ScheduleRepairResult writes the
 * model's schedules to the device [targetId] (named [itemName]) behind the repair overlay.
 */
class ScheduleRepairConfirmation(
    val launcher: ScheduleRepairLauncher,
    val targetId: Long,
    val itemName: String
) : Runnable {
    override fun run() {
        launcher.restartMesh(ScheduleRepairResult(this))
    }
}
