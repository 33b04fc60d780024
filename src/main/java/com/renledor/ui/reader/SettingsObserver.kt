/*
 * Copies each non-null ReaderSettings emission into the activity, so a null emission leaves the
 * earlier settings unchanged.
 */
package com.renledor.ui.reader

import androidx.lifecycle.Observer

import com.renledor.core.db.model.ReaderSettings

class SettingsObserver(private val activity: ReaderActivity) : Observer<ReaderSettings?> {
    override fun onChanged(settings: ReaderSettings?) {
        if (settings != null) activity.readSettings = settings
    }
}
