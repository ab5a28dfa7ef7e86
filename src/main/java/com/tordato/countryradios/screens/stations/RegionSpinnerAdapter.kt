/*
 * Spinner adapter over RegionData that shows each region's name, inflating resource for the closed
 * spinner view and itemResource for drop-down rows, and filling the TextView found by textViewId
 * in either. setItems replaces the contents with one change notification, and item ids come from
 * the regions' own ids.
 */
package com.tordato.countryradios.screens.stations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.garlano.ituner.repositories.model.RegionData

import timber.log.Timber

class RegionSpinnerAdapter(context: Context, private val resource: Int, private val itemResource: Int, private val textViewId: Int) : ArrayAdapter<RegionData>(context, itemResource) {
    init {
        setDropDownViewResource(itemResource)
    }

    fun setItems(items: kotlin.collections.List<RegionData>) {
        // Notifications are off during clear and back on for addAll, so observers are told once,
        // after the new items are in.
        setNotifyOnChange(false)
        clear()
        setNotifyOnChange(true)
        addAll(items)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused and only its text is reset.
        val rv = convertView ?: inflater.inflate(resource, parent, false)
        tvText(rv).text = getItem(position)!!.name
        return rv
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rv = convertView ?: inflater.inflate(itemResource, parent, false)
        tvText(rv).text = getItem(position)!!.name
        return rv
    }

    override fun getItemId(position: Int): Long {
        val item: RegionData? = getItem(position)

        // Returns the region's id, or -1 when getItem yields null.
        return if (item == null) {
            Timber.d("calling getItemId() with invalid position=$position (size=" + getCount() + ")")
            -1
        } else {
            item.id
        }
    }

    val inflater: LayoutInflater
        get() = LayoutInflater.from(getContext())

    fun tvText(v: View): TextView {
        return v.findViewById(textViewId)
    }
}
