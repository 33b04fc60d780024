/*
 * Downloads a manga's chapter pages to disk as PNG files and reports progress in a notification.
 * download stores the HTTP client, job scheduler, notification manager and a token from
 * preferences in companion state, then saves one chapter, a given list of chapter indices, or
 * every chapter. For each chapter, saveChapter asks ParserHelper for the page list, loads each
 * page image through Glide and hands it to saveImage, which writes it under the chapter's folder.
 * After each chapter the manga is passed to the view model, progress is shown and a "done"
 * broadcast is sent. When the last chapter is done, a completion notice is posted and the
 * scheduled job is cancelled. saveChapter reads the client that download sets, so download must
 * run first.
 */
package com.renledor.core.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.renledor.R
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.Page
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.splashScreen.SplashScreen
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient

class DownloadChapters {
    companion object {
        lateinit var notifyManager: NotificationManager
        lateinit var scheduler: JobScheduler
        /**
         * Stays null until download runs, and while it is null saveChapter fetches nothing and
         * returns false.
         */
        var client: OkHttpClient? = null
        /**
         * Read again on each download call and passed to the page parser for every source, not
         * only the one whose name forms the key.
         */
        var accessToken: String? = null

        /**
         * Mode order: chapterNum other than -1 wins, even if bulkChapters is given; otherwise a
         * non-null bulkChapters is used; otherwise every chapter is downloaded. Must run off the
         * main thread, because saveChapter waits on each Glide load.
         */
        fun download(context: Context, okClient: OkHttpClient, notify: NotificationManager, manga: CurrentManga, dir: String, id: Int, chapterNum: Int, bulkChapters: IntArray?, mangaViewModel: MangaViewModel) {
            client = okClient
            scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            notifyManager = notify

            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            accessToken = prefs.getString(RuSources.REMANGA.name + "Token", null)

            // Channels exist only from API 26; the id "download" must match the builder's channel
            // id below.
            if (Build.VERSION.SDK_INT >= 26) {
                val channel = NotificationChannel("download", "Update", NotificationManager.IMPORTANCE_LOW)
                this.notifyManager.createNotificationChannel(channel)
            }

            val intent = Intent(context, SplashScreen::class.java)
            // From API 31 a PendingIntent must declare its mutability, so the immutable flag is
            // used there.
            val pendingIntent = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            }
            // One builder is shared by every sendNotify call, so each call changes the text,
            // progress and ongoing state left by the last one.
            val builder = NotificationCompat.Builder(context, "download").apply {
                setContentIntent(pendingIntent)
                setSmallIcon(R.drawable.ic_notification)
                setWhen(System.currentTimeMillis())
                setContentTitle("Загрузка глав: ${manga.fullName}")
            }

            when {
                // Example: chapterNum 3 saves only chapters[3], into folder "$dir/3".
                chapterNum != -1 -> {
                    sendNotify(builder, 0, 1, false)
                    // The path is stored only for a chapter whose pages were saved.
                    if (saveChapter(context, manga.chapters[chapterNum], dir, chapterNum, manga.source))
                        // On failure the chapter keeps whatever path it had before.
                        manga.chapters[chapterNum].path = "$dir/$chapterNum"
                    // The new CurrentManga carries the same chapters list, so the path just set is
                    // stored along with it.
                    mangaViewModel.updateCurrent(CurrentManga(
                        id = manga.id,
                        desc = manga.desc,
                        author = manga.author,
                        status = manga.status,
                        genre = manga.genre,
                        chapters = manga.chapters,
                        fullName = manga.fullName,
                        source = manga.source
                    ))
                    sendNotify(builder, 1, 1, false)
                    // The completion notice posts under id 4 and removes the progress notice under id 1.
                    sendNotify(builder, 0, 0, true)

                    scheduler.cancel(id)
                    context.sendBroadcast(Intent("done"))
                }
                bulkChapters != null -> {
                    // Progress counts the requested chapters: for [2, 5, 7] it goes 0/3, 1/3, 2/3,
                    // 3/3.
                    sendNotify(builder, 0, bulkChapters.size, false)
                    for ((index, chapter) in bulkChapters.withIndex()) {
                        // Each value is both an index into manga.chapters and the folder name, so
                        // 5 is saved in "$dir/5".
                        if (saveChapter(context, manga.chapters[chapter], dir, chapter, manga.source))
                            manga.chapters[chapter].path = "$dir/$chapter"
                        mangaViewModel.updateCurrent(CurrentManga(
                            id = manga.id,
                            desc = manga.desc,
                            author = manga.author,
                            status = manga.status,
                            genre = manga.genre,
                            chapters = manga.chapters,
                            fullName = manga.fullName,
                            source = manga.source
                        ))
                        sendNotify(builder, index+1, bulkChapters.size, false)

                        // With an empty array the loop never runs, so no completion notice is
                        // posted and the job is not cancelled here.
                        if (index == bulkChapters.size-1) {
                            sendNotify(builder, 0, 0, true)

                            scheduler.cancel(id)
                        }

                        // Sent after every chapter, not only after the last one.
                        context.sendBroadcast(Intent("done"))
                    }
                }
                else -> {
                    sendNotify(builder, 0, manga.chapters.size, false)
                    // Folders are named by list position, so the first chapter goes to "$dir/0".
                    for (index in manga.chapters.indices) {
                        if (saveChapter(context, manga.chapters[index], dir, index, manga.source))
                            manga.chapters[index].path = "$dir/$index"
                        mangaViewModel.updateCurrent(CurrentManga(
                            id = manga.id,
                            desc = manga.desc,
                            author = manga.author,
                            status = manga.status,
                            genre = manga.genre,
                            chapters = manga.chapters,
                            fullName = manga.fullName,
                            source = manga.source
                        ))
                        sendNotify(builder, index+1, manga.chapters.size, false)

                        // With an empty chapter list the loop never runs, as with an empty array
                        // above.
                        if (index == manga.chapters.size-1) {
                            sendNotify(builder, 0, 0, true)

                            scheduler.cancel(id)
                        }

                        context.sendBroadcast(Intent("done"))
                    }
                }
            }
        }

        /** Returns whether the chapter's pages were saved. */
        fun saveChapter(context: Context, chapter: Chapter, folder: String, chapterNum: Int, source: String): Boolean {
            // Any exception from fetching the page list or loading an image ends the chapter with
            // false; pages already written stay on disk.
            try {
                // If client is null, nothing is fetched.
                return this.client?.let { client ->
                    val listPages: List<Page> = ParserHelper.getPages(source, chapter.url, client, accessToken)
                    // Pages are named by position, so the first page becomes 0.png.
                    for ((index, page) in listPages.withIndex()) {
                        // submit().get() blocks until the bitmap is loaded; the page's referer
                        // goes in the Referer header of the request.
                        val image = Glide.with(context).asBitmap()
                            .load(GlideUrl(page.url, LazyHeaders.Builder()
                                .addHeader("Referer", page.referer)
                                .addHeader("Accept", "image/webp,image/png;q=0.9,image/jpeg,*/*;q=0.8")
                                .build()))
                            .submit()
                            .get()

                        saveImage(image, index.toString(), "$folder/$chapterNum")
                    }
                    // True whenever the page list was not empty, even if saveImage failed to write
                    // a page, because saveImage catches its own errors.
                    listPages.isNotEmpty()
                } ?: false
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        fun saveImage(finalBitmap: Bitmap, imageName: String, folder: String) {
            val fileName = "$imageName.png"
            val myDir = File(folder)

            // If the folder neither exists nor can be created, the image is skipped without an
            // error.
            if (myDir.exists() || myDir.mkdirs()) {
                val file = File(myDir, fileName)
                try {
                    // use closes the stream even when compress throws; PNG is lossless, so the
                    // quality value has no effect.
                    FileOutputStream(file).use { out ->
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * finished switches the notice between ongoing with "progress/max" text and
         * auto-cancelling with the finished text.
         */
        fun sendNotify(builder: NotificationCompat.Builder, progressInt: Int, progressMax: Int, finished: Boolean) {
            if (finished) {
                builder.setAutoCancel(true)
                builder.setContentText("Загружено")
                builder.setOngoing(false)
            } else {
                builder.setAutoCancel(false)
                builder.setContentText("$progressInt/$progressMax")
                builder.setOngoing(true)
            }

            // The argument order is max, then progress: sendNotify(b, 2, 5, false) shows "2/5"
            // with the bar at 2 of 5.
            builder.setProgress(progressMax, progressInt, false)
            val notification = builder.build()
            if (finished) {
                // The progress notice ends with the download.
                notifyManager.cancel(1)
                notifyManager.notify(4, notification)
            } else {
                notifyManager.notify(1, notification)
            }
        }
    }
}
