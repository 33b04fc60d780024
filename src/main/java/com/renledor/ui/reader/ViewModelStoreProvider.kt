/*
 * Supplies the activity's ViewModelStore each time it is invoked, for code that takes the store
 * provider as a Kotlin function value.
 */
package com.renledor.ui.reader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

/** Provide the ViewModelStore from the activity */
class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
