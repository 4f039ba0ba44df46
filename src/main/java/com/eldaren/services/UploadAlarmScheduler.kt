package com.eldaren.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.eldaren.receivers.UploadTickReceiver

/**
 * Arms the upload tick that UploadTickReceiver handles; each tick arms the next one itself.
 */
class UploadAlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The first tick comes at once, so the first upload is never more than one interval away.
     */
    fun startAlarmScheduler(@Suppress("UNUSED_PARAMETER") context: Context) {
        scheduleNextAlarm(0L)
    }

    fun stopAlarmScheduler() {
        alarmManager.cancel(tickIntent())
    }

    fun scheduleNextAlarm(intervalMs: Long) {
        val triggerAt = SystemClock.elapsedRealtime() + intervalMs
        val tick = tickIntent()
        // Exact alarms need the user's grant from API 31 on; without it the tick may come late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, tick)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, tick)
        }
    }

    private fun tickIntent(): PendingIntent {
        val intent = Intent(context, UploadTickReceiver::class.java).apply {
            action = UploadTickReceiver.ACTION_UPLOAD_TICK
        }
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
