package com.renledor.ui.reader

/** Clears the reader's exception flag */
class ResetExceptionBlock(private val activity: ReaderActivity) {
    /**
     * Called as a function from a coroutine; it only writes the flag.
     */
    suspend operator fun invoke() {
        activity.isException.value = false
    }
}
