package com.renledor.ui.reader.model

/** The screen between chapter [from] and the chapter [to] after or before it (null: none). */
sealed class ChapterTransition(val from: ReaderChapter, val to: ReaderChapter?) {

    class Next(from: ReaderChapter, to: ReaderChapter?) : ChapterTransition(from, to)

    class Prev(from: ReaderChapter, to: ReaderChapter?) : ChapterTransition(from, to)
}
