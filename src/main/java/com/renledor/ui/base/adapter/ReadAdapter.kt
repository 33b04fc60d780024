/*
 * Contract for adapters that are told when a chapter transition's checked state changes.
 */
package com.renledor.ui.base.adapter

import com.renledor.ui.reader.model.ChapterTransition

interface ReadAdapter {
    fun updateState(mChapter: ChapterTransition, isChecked: Boolean)
}
