package com.eldaren.services

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences DataStore holding the tracker settings.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "tracker_settings")
