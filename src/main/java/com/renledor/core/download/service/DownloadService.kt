/*
 * Runs one manga download per queued intent on the IntentService worker thread. It first moves
 * itself to the foreground with a low-importance notification that opens the splash screen. It
 * then reads the manga, source, chapter and job id extras, resolves the target folder from the
 * storage preference, and passes the work to DownloadChapters. Afterwards a DownloadManga record
 * is stored through the view model when the search lookup succeeds and the folder exists. Failures
 * inside that block are shown as a short toast.
 */
package com.renledor.core.download.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.renledor.R
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.download.DownloadChapters
import com.renledor.core.network.NetworkHelper
import com.renledor.splashScreen.SplashScreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File

class DownloadService : IntentService("DownloadService"){

    lateinit var notifyManager: NotificationManager
    lateinit var mangaViewModel: MangaViewModel

    var chapter = -1
    var chapters : IntArray? = null

    override fun onHandleIntent(intent: Intent?) {
        notifyManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mangaViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(MangaViewModel::class.java)

        val notificationChannelId = "foregroundDownload"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                "ForegroundDownload",
                NotificationManager.IMPORTANCE_LOW
            )
            notifyManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(applicationContext, SplashScreen::class.java)

        // On Android S and later a pending intent must state its mutability, so the immutable
        // variant is used there.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(applicationContext, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(
                applicationContext, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
            )
        }

        val builder = NotificationCompat.Builder(applicationContext, notificationChannelId)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setContentTitle("Загрузка")

        val notification = builder.build()
        // This must happen early: on Android O and later the job starts this service with
        // startForegroundService, which expects startForeground soon after.
        startForeground(1, notification)

        val manga = intent?.getStringExtra("manga")
        val jobId = intent?.getIntExtra("jobId",0)?:0
        chapter  = intent?.getIntExtra("chapter", -1)?:-1
        chapters = intent?.getIntArrayExtra("chapters")
        val sourcePath = intent?.getStringExtra("source")

        val sharedPreference =  PreferenceManager.getDefaultSharedPreferences(applicationContext);
        val defaultDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Falls back to the app's external Downloads folder when no storage path has been set.
        val mangaDir = sharedPreference.getString("storage", defaultDir?.absolutePath)

        // With no current manga for this name and source, the whole download is skipped without
        // any message.
        val lastManga = mangaViewModel.readCurrent(manga, sourcePath)

        if(lastManga!= null)try {
            val client = NetworkHelper(applicationContext).client
            // Example: storage /sdcard/M, manga One and source site/list/title give
            // /sdcard/M/One/title.
            val dirPath = "${mangaDir}/${manga}/${sourcePath?.substringAfterLast("/")}"
            // Rejects names whose segments, such as .., would put the folder outside the storage
            // root. The thrown exception lands in the catch below and its message is shown as a
            // toast.
            require(isInsideDir(File("${mangaDir}"), File(dirPath))) { "Invalid download path" }

            DownloadChapters.download(applicationContext, client,  notifyManager, lastManga
                , dirPath, jobId, chapter, chapters, mangaViewModel)

            val mangaSearch = mangaViewModel.mangaSearch(manga, sourcePath)
            // The download record is kept only once pages of the manga were saved in its folder.
            if(mangaSearch != null && File(dirPath).exists()) {
                val downloadManga = DownloadManga(
                    0, mangaSearch.name, mangaSearch.imgUrl,
                    mangaSearch.urlManga, mangaSearch.source
                )
                // The insert runs asynchronously on the IO dispatcher, so onHandleIntent returns
                // without waiting for it.
                mangaViewModel.viewModelScope.launch(Dispatchers.IO) {
                    mangaViewModel.addDownloadManga(downloadManga)
                }
            }

        }catch (ex : Exception){
            ex.printStackTrace()
            val text = ex.message
            val duration = Toast.LENGTH_SHORT

            val toast = Toast.makeText(applicationContext, text, duration)
            toast.show()
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. Example: base /a
     * accepts /a/b/c through the prefix /a/, but rejects /a itself and /ab/c, because the prefix
     * ends in a separator.
     */
    private fun isInsideDir(base: File, target: File): Boolean {
        val basePath = base.canonicalFile.path
        val targetPath = target.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath != basePath && targetPath.startsWith(prefix)
    }

}
