/*
 * Callbacks reporting a ReaderPage, an integer chapter position and a nullable ChapterTransition.
 */
package com.renledor.utils.interfaces

import com.renledor.ui.reader.model.ChapterTransition
import com.renledor.ui.reader.model.ReaderPage

interface ReaderInterface {

    fun getPagePos(page: ReaderPage)

    fun getChapterPos(pos: Int)

    fun clicked(transition: ChapterTransition?)

}
