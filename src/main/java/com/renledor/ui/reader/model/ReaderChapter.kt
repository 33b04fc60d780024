package com.renledor.ui.reader.model

/**
 * A chapter at [index] of the title's chapter list; [state] 0 until its pages are in an adapter, 1
 * after.
 */
class ReaderChapter(
    val index: Int,
    var state: Int,
    val name: String,
    val pages: List<ReaderPage>
)
