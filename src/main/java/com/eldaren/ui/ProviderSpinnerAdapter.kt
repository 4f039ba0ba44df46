package com.eldaren.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.eldaren.R
import com.eldaren.location.LocationProviderType

/**
 * Custom [BaseAdapter] for the provider spinner.
 *
 * Renders each provider as **"Display Name — hint"** and disables
 * entries that are unavailable on the current device/app.
 *
 * @param context     The calling context (used for layout inflation + color resolution).
 * @param providers   List of all provider types to display.
 * @param availability Map of provider type → whether it's available on this build/device.
 */
class ProviderSpinnerAdapter(
    private val context: Context,
    private val providers: List<LocationProviderType>,
    private val availability: Map<LocationProviderType, Boolean>
) : BaseAdapter() {

    override fun getCount(): Int = providers.size

    override fun getItem(position: Int): LocationProviderType = providers[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createView(position, convertView, parent, isDropdown = false)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createView(position, convertView, parent, isDropdown = true)
    }

    private fun createView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?,
        isDropdown: Boolean
    ): View {
        // A recycled view is reused as is, so every property set below has to be set on both
        // branches to clear state left by another item.
        val view = convertView
            ?: LayoutInflater.from(context)
                .inflate(
                    if (isDropdown) android.R.layout.simple_spinner_dropdown_item
                    else android.R.layout.simple_spinner_item,
                    parent,
                    false
                )
        // Holds only because both platform spinner layouts have a TextView as their root.
        val textView = view as TextView

        val provider = providers[position]
        // A provider missing from the map counts as unavailable.
        val isAvailable = availability[provider] == true

        // Build display text: "Display Name — hint" or "(unavailable)"
        textView.text = if (isAvailable) {
            "${provider.displayName} \u2014 ${provider.hint}"
        } else {
            "${provider.displayName} (unavailable)"
        }

        // Visual muting for unavailable items
        if (isAvailable) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textView.alpha = 1.0f
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            // Half alpha on top of the secondary color marks the item as disabled; the available
            // branch resets it to 1.0 for recycled views.
            textView.alpha = 0.5f
        }

        return view
    }

    /**
     * Disable unavailable items in the dropdown list.
     */
    override fun isEnabled(position: Int): Boolean {
        val provider = providers[position]
        // Same test as createView, so an item shown as unavailable also cannot be selected.
        return availability[provider] == true
    }

    /**
     * False makes the list ask isEnabled for each item instead of treating every item as
     * selectable.
     */
    override fun areAllItemsEnabled(): Boolean = false
}
