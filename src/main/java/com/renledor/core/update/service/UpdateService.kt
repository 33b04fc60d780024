/*
 * Runs a one-shot background check of every favorite manga for new chapters while holding a
 * foreground notification, then posts one summary notification. onHandleIntent sets up the
 * notification channels and both lateinit fields, reads the stored token and the favorites list,
 * and hands each favorite with its stored current record to ParserHelper.checkUpdate, which writes
 * through the view model. After the last favorite it waits for the view model's pending
 * coroutines, then reads the rows to report from the DAO.
 */
package com.renledor.core.update.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.renledor.R
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.splashScreen.SplashScreen
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class UpdateService : IntentService("UpdateService") {
    lateinit var notifyManager: NotificationManager
    lateinit var mMangaViewModel: MangaViewModel
    override fun onHandleIntent(intent: Intent?) {
        // Both lateinit fields are assigned here at the start of every intent, before anything
        // reads them.
        notifyManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The factory's create builds a fresh view model instance for this run rather than
        // fetching one from a store.
        mMangaViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(MangaViewModel::class.java)
        // Notification channels exist only from Android 8.0; recreating a channel with an existing
        // id leaves it in place, so this can run on every intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "update",
                "Update",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notifyManager.createNotificationChannel(notificationChannel)

            val notificationChannel1 = NotificationChannel(
                "foreground",
                "Foreground",
                NotificationManager.IMPORTANCE_LOW
            )
            notifyManager.createNotificationChannel(notificationChannel1)
        }
        val mIntent = Intent(applicationContext, SplashScreen::class.java)
        // Request code 0 here and 1 for the summary keep the two pending intents distinct, so
        // FLAG_CANCEL_CURRENT on one does not cancel the other; from Android 12 a mutability flag
        // is required.
        val pendingIntent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.getActivity(applicationContext, 0, mIntent, PendingIntent.FLAG_IMMUTABLE)
            }
            else -> {
                PendingIntent.getActivity(applicationContext, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            }
        }
        val foregroundNotification =
            NotificationCompat.Builder(applicationContext, "foreground").run {
                setContentIntent(pendingIntent)
                setSmallIcon(R.drawable.ic_notification)
                setWhen(System.currentTimeMillis())
                setAutoCancel(true)
                setContentTitle("Поиск новых глав")
                setContentText("Проверка избранных манг")
                build()
            }
        // Id 2 is the foreground notification and id 3 the summary, so posting the summary does
        // not replace it.
        startForeground(2, foregroundNotification)

        val client = NetworkHelper(applicationContext).client
        // Null when no token was stored; it is passed on as is to checkUpdate.
        val token = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString(
                RuSources.REMANGA.name + "Token",
                null
            )
        val mangas =
            mMangaViewModel.repository.mangaDao.readFav()
        val isAutoDownload = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean("isAutoDownload", false)

        // An empty favorites list skips the loop entirely, so no summary is built or posted.
        for (i in mangas.indices) {
            // A failure on one favorite is printed and the loop moves on; the summary step sits
            // outside the try, so it still runs on the last index.
            try {
                val current =
                    mMangaViewModel.readCurrent(mangas[i].name, mangas[i].source)
                val favoriteManga = mangas[i]
                ParserHelper.checkUpdate(
                    favoriteManga,
                    current,
                    mMangaViewModel,
                    client,
                    token
                )
                // With "Download new chapters" on, the chapters the check added (the newest ones,
                // first in the list) are downloaded as the chapter list downloads selected ones.
                if (isAutoDownload && current != null) {
                    // Joins the view model's running child jobs so the re-read below sees the
                    // chapters that checkUpdate wrote.
                    runBlocking { mMangaViewModel.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() } }
                    // Example: 10 chapters stored before and 12 after gives added = 2, so indices
                    // [0, 1] are sent; a missing record counts as 0, making added negative and
                    // sending nothing.
                    val added = (mMangaViewModel.readCurrent(favoriteManga.name, favoriteManga.source)
                        ?.chapters?.size ?: 0) - current.chapters.size
                    if (added > 0) sendBroadcast(Intent("ACTION_DOWNLOAD")
                        .putExtra("manga", favoriteManga.name).putExtra("source", favoriteManga.source)
                        .putExtra("chapters", IntArray(added) { it }))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (i == mangas.size - 1) {
                // The checks write through the view model's coroutines; the summary waits for them.
                runBlocking { mMangaViewModel.viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() } }
                val notifyUpdate =
                    mMangaViewModel.repository.mangaDao.readNotifyUpdate()
                val list = arrayListOf<String>()
                // Example: rows (A, 5) and (B, 7) join into "A: 5 \nB: 7"; the separator is
                // skipped after the last row.
                for (j in notifyUpdate.indices) {
                    list.add(notifyUpdate[j].name)
                    list.add(": ")
                    list.add(notifyUpdate[j].number.toString())
                    if (j != notifyUpdate.size - 1) list.add(" \n")
                }
                val intent = Intent(applicationContext, SplashScreen::class.java)
                val pendingIntentNew = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                        PendingIntent.getActivity(applicationContext, 1, intent, PendingIntent.FLAG_IMMUTABLE)
                    }
                    else -> {
                        PendingIntent.getActivity(applicationContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                    }
                }
                val notification =
                    NotificationCompat.Builder(applicationContext, "update").run {
                        setContentIntent(pendingIntentNew)
                        setSmallIcon(R.drawable.ic_notification)
                        setWhen(System.currentTimeMillis())
                        setAutoCancel(true)
                        setContentTitle("Новые главы")
                        setStyle(
                            NotificationCompat.BigTextStyle().bigText(list.joinToString(""))
                        )
                        setContentText(
                            list.joinToString("")
                        )
                        build()
                    }
                // The notification is always built, but posted only when readNotifyUpdate returned
                // at least one row.
                if (list.isNotEmpty()) {
                    notifyManager.notify(3, notification)
                }
            }
        }
    }
}
