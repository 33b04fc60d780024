/*
 * The current chapter with the chapters before and after it, each possibly null.
 */
package com.renledor.ui.reader.model

class ViewerChapters(
    val currChapter: ReaderChapter,
    val prevChapter: ReaderChapter?,
    val nextChapter: ReaderChapter?
)
