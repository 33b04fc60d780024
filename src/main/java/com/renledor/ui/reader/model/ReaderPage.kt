package com.renledor.ui.reader.model

import com.renledor.core.db.model.Page

/**
 * One page of a chapter: its [index] in the chapter, the chapter's position [chapter] in the
 * title's chapter list and the loaded copy of that chapter it belongs to. Not a data class: pages
 * are found by identity, and equality would recurse through the chapter's pages.
 */
class ReaderPage(
    val index: Int,
    val chapter: Int,
    var readerChapter: ReaderChapter?,
    val page: Page
)
