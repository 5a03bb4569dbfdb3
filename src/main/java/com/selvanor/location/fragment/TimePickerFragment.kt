/*
 * Shows a 24-hour time picker dialog that opens on the current time and passes the chosen hour
 * (0–23) and minute to an optional callback.
 */
package com.selvanor.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * If this is unset, for example after the framework recreates the fragment, the chosen time is
     * dropped.
     */
    var onTimeSetListener: ((hour: Int, minute: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        // The final true selects the 24-hour view, which matches the HOUR_OF_DAY initial value.
        return TimePickerDialog(requireContext(), this, hour, minute, true)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        onTimeSetListener?.invoke(hourOfDay, minute)
    }
}
