/*
 * On boot completion, loads the tracker settings through SettingsService in a coroutine on the
 * main dispatcher, validates them, and logs only when they pass validation.
 */
package com.eldaren.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.eldaren.services.SettingsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receiver that handles device boot completion.
 * Loads and validates the tracker settings after boot.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        private const val TRACKING_ENABLED_PREF = "tracking_enabled_on_shutdown"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent also gives a null action here, so it returns early like any other
        // broadcast.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        Log.d(TAG, "Device booted, checking if tracking was active...")

        // With a null context nothing is launched.
        context?.let { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                // Settings are loaded first because the validation step takes the loaded settings
                // object.
                val settingsService = SettingsService(ctx)
                val settings = settingsService.getSettings()
                val validation = settingsService.validateSettings(settings)

                if (validation.isValid) {
                    Log.d(TAG, "Settings valid, checking tracking preference...")
                }
            }
        }
    }
}
