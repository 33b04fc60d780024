/*
 * Settings screen for the theme, storage and background updates. onCreate reads saved flags into
 * three switches, and their listeners write each change straight back to the default shared
 * preferences. It also shows the storage path with its size on disk. Picking a folder starts
 * ACTION_OPEN_DOCUMENT_TREE with request code 2 and returns through onActivityResult, which turns
 * the URI into a file path, saves it under "storage" and updates the path field. The remove-all
 * button deletes the cache and that folder, then clears download records through MangaViewModel in
 * a background coroutine.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.renledor.R
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.update.service.UpdateService
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.utils.paths.getDataColumn

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The layout must be set in onCreate before chooseTheme can find its views, since every view is
 * looked up by id.
 */
class MoreActivity : BaseActivity() {

    /**
     * Supplies the download and manga records used by the remove-all button.
     */
    private val mangaViewModel: MangaViewModel by viewModels()

    /**
     * Current storage folder, set in onCreate and again after a folder is picked. The remove-all
     * button reads it at click time, so a newly picked folder is the one deleted.
     */
    var path: String = ""

    /**
     * Recolours the toolbar, buttons, switches and labels from themeHelper. When colorBack or
     * colorBars is null, the let yields null and that view's background is cleared rather than
     * kept.
     */
    override fun chooseTheme() {
        super.chooseTheme()

        findViewById<LinearLayout>(R.id.more)
            .background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        findViewById<Toolbar>(R.id.toolbar_more).background =
            themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }

        findViewById<TextView>(R.id.toolbarTitle).setTextColor(themeHelper.colorText)

        findViewById<ImageButton>(R.id.backBtn).backgroundTintList = themeHelper.colorBars
        findViewById<ImageButton>(R.id.backBtn).imageTintList = themeHelper.colorImageButton

        findViewById<Button>(R.id.themeButton).backgroundTintList = themeHelper.colorBack
        findViewById<Button>(R.id.themeButton).setTextColor(themeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(
            findViewById(R.id.themeButton),
            themeHelper.colorText
        )

        findViewById<SwitchCompat>(R.id.auto_delete).setTextColor(themeHelper.colorText)
        findViewById<SwitchCompat>(R.id.auto_download).setTextColor(themeHelper.colorText)
        findViewById<SwitchCompat>(R.id.notification).setTextColor(themeHelper.colorText)

        findViewById<TextView>(R.id.path_in_app).setTextColor(themeHelper.colorText)
        findViewById<TextView>(R.id.textViewPath).setTextColor(themeHelper.colorText)
        findViewById<TextView>(R.id.textViewMemory).setTextColor(themeHelper.colorText)
    }

    /**
     * Adds up file lengths under folder, descending into each subfolder. listFiles returns null
     * for a non-directory or an unreadable folder, so such a node adds 0 instead of failing.
     */
    fun getFolderSize(folder: File): Long {
        var size: Long = 0
        val files = folder.listFiles()
        if (files != null)
            for (node in files) {
                if (node.isFile)
                    size += node.length()
                else
                    size += getFolderSize(node)
            }
        return size
    }

    /**
     * The local path declared below shadows the field; only the last statement in the branch
     * copies it into the field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var path: String? = null
        // The ACTION_OPEN_DOCUMENT_TREE action.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            val dataUri = data.data

            // Turns the picked tree URI into a document URI for the tree's root document, so the
            // isDocumentUri check and getDocumentId below apply to it.
            val uri = DocumentsContract.buildDocumentUriUsingTree(
                dataUri,
                DocumentsContract.getTreeDocumentId(dataUri)
            )

            // DocumentProvider
            if (DocumentsContract.isDocumentUri(this, uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents" == uri!!.authority) {
                    // A document id here has the form "volume:relative", for example
                    // "primary:Manga".
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":")
                    val type = split[0]
                    // For "primary:Manga", with external files dir
                    // /storage/emulated/0/Android/data/com.renledor/files, the app-specific suffix
                    // is stripped and the result is /storage/emulated/0/Manga. Any other volume
                    // gives null, which is saved and leaves the field as "".
                    path = if ("primary".equals(type, ignoreCase = true)) {
                        "${getExternalFilesDir(null)}".replace("/Android/data/com.renledor/files", "") + "/" + split[1]
                    } else {
                        null
                    }
                } else if ("com.android.providers.downloads.documents" == uri.authority) {
                    // Only the root of the downloads provider is mapped, to
                    // /storage/emulated/0/Download; any other path does not match and is kept
                    // unchanged.
                    path =
                        uri.path?.replace(
                            "/tree/downloads/document/downloads",
                            "/storage/emulated/0/Download"
                        )
                } else if ("com.android.providers.media.documents" == uri.authority) {
                    // Media ids look like "image:42": the type picks the MediaStore table and the
                    // number becomes the _id argument.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]

                    // A type other than audio, image or video leaves contentUri as Uri.EMPTY for
                    // the query.
                    var contentUri: Uri? = Uri.EMPTY
                    when (type) {
                        "audio" -> {
                            contentUri =
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                        "image" -> contentUri =
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri =
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    val selection =
                        "_id=?"
                    val selectionArgs =
                        arrayOf(
                            split[1]
                        )
                    path = getDataColumn(this, contentUri!!, selection, selectionArgs)
                }
            } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
                // For that one photos authority, the last path segment is taken as the path; other
                // content URIs go through getDataColumn with no selection.
                path = if ("com.google.android.apps.photos.content" == uri.authority) uri.lastPathSegment
                else getDataColumn(this, uri, null, null)
            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                path = uri.path
            }
            // Shows the resolved path; the size label is not recomputed here.
            val textPath: TextView = findViewById(R.id.place_storage)
            textPath.text = path

            // save
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putString("storage", path)
            editor.apply()
            this.path = path ?: ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_more)

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.themeButton).setOnClickListener {
            val themeIntent = Intent(this@MoreActivity, ThemeActivity::class.java)
            startActivity(themeIntent)
        }

        // Both flags default to false when never saved.
        var isAutoDelete: Boolean = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("isAutoDelete", false)
        var isAutoDownload: Boolean = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("isAutoDownload", false)

        // isChecked is set before the listeners are attached, so restoring the saved state does
        // not write it back.
        findViewById<SwitchCompat>(R.id.auto_delete).isChecked =
            isAutoDelete
        findViewById<SwitchCompat>(R.id.auto_download).isChecked =
            isAutoDownload

        findViewById<SwitchCompat>(R.id.auto_delete).setOnCheckedChangeListener { _, check ->

            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean("isAutoDelete", check)
            editor.apply()

        }

        findViewById<SwitchCompat>(R.id.auto_download).setOnCheckedChangeListener { _, check ->

            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean("isAutoDownload", check)
            editor.apply()

        }

        // A missing path becomes "", so File("") below fails the exists check and the size shows
        // as 0.
        path = prefHelper.getPath(this) ?: ""

        findViewById<TextView>(R.id.place_storage).text = path

        val pathDir = File(path)

        if (pathDir.exists()) {
            // The size is converted to mebibytes and rounded to two decimals: 1,500,000 bytes /
            // 1024 / 1024 = 1.4305, times 100 is 143.05, rint gives 143, and the result is 1.43.
            val byteSize = getFolderSize(pathDir).toDouble()
            val mByteSize = 1024.0
            val sizeMb = Math.rint(byteSize / mByteSize / mByteSize * 100.0) / 100.0
            findViewById<TextView>(R.id.memory_storage).text = "$sizeMb МБ"
        } else {
            findViewById<TextView>(R.id.memory_storage).text = "0 МБ"
        }

        // The result arrives in onActivityResult under request code 2, which must match the check
        // there.
        findViewById<Button>(R.id.btnSelectDir).setOnClickListener {
            try {
                // Starting the picker throws if no activity handles the action; the catch only
                // prints the trace.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                startActivityForResult(intent, 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var isUpdate: Boolean = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("isUpdate", false)


        // As with the other switches, the saved state is restored before the listener exists, so
        // opening the screen does not trigger the battery prompt, the broadcast or the alarm
        // cancel.
        findViewById<SwitchCompat>(R.id.notification).isChecked =
            isUpdate

        findViewById<SwitchCompat>(R.id.notification).setOnCheckedChangeListener { _, check ->

            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean("isUpdate", check)
            editor.apply()

            // Turning updates on asks, from API 23, for an exemption from battery optimisation
            // when the app lacks one. It then broadcasts UPDATE_ACTION whether or not the
            // exemption is granted.
            if (check) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val powerManager =
                        getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)

                    if (!isIgnoring) {
                        try {
                            val intent = Intent()
                            intent.action =
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            intent.data =
                                Uri.parse("package:$packageName")
                            // The system screen may be missing on some devices; the error message
                            // is then shown as a toast and the broadcast still goes out.
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(
                                this,
                                e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                val intent = Intent(
                    "UPDATE_ACTION"
                )
                sendBroadcast(intent)
            } else {
                // Turning updates off rebuilds a PendingIntent for UpdateService.
                // AlarmManager.cancel only removes an alarm whose PendingIntent matches this
                // service intent and request code 1.
                val intentCancel = Intent(
                    this,
                    UpdateService::class.java
                )
                val idBroadcast = 1
                val pendingIntentCancel =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getService(
                            this,
                            idBroadcast,
                            intentCancel,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getService(
                            this,
                            idBroadcast,
                            intentCancel,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    }

                val alarmManager =
                    getSystemService(Context.ALARM_SERVICE) as AlarmManager

                alarmManager.cancel(pendingIntentCancel)
            }

        }

        // The cache and the storage folder are deleted synchronously on the main thread before the
        // download records are processed.
        findViewById<Button>(R.id.btnRemoveAll).setOnClickListener {

            val cache = cacheDir
            val isCacheDir = cache.deleteRecursively()

            val myFile = File(path)
            val isMyDir = myFile.deleteRecursively()

            // A new observer is attached on every click. It detaches at its first emission, so
            // the cleanup runs once, on the download list of the time of the click.
            val downloads = mangaViewModel.readDownload()
            downloads
                .observe(this@MoreActivity, object : Observer<List<DownloadManga>> {
                    override fun onChanged(mangas: List<DownloadManga>) {
                        downloads.removeObserver(this)
                        // The per-download database and file work runs on the IO dispatcher inside
                        // lifecycleScope, so it stops if the activity is destroyed first.
                        lifecycleScope.launch(Dispatchers.IO) {
                            for (manga in mangas) {

                                val currentManga = mangaViewModel.readCurrent(
                                    manga.name,
                                    manga.source
                                )

                                if (currentManga != null) {
                                    for (chapter in currentManga.chapters) {

                                        // The old path is kept locally because the chapter's field
                                        // is cleared next. Every chapter of a found manga
                                        // therefore loses its path, whether or not its folder
                                        // still exists.
                                        val path: String = chapter.path

                                        chapter.path = ""

                                        if (path.isNotEmpty()) {

                                            val folder =
                                                File(path)

                                            // Chapter folders already removed together with the
                                            // storage folder fail this check, so only folders
                                            // elsewhere are deleted here.
                                            if (folder.exists()) {

                                                // Cuts the parent path just after its last folder
                                                // named as the manga to delete the whole manga
                                                // folder. "/s/Name/Vol1" becomes "/s/Name/". If no
                                                // folder has that name, replaceAfterLast returns the
                                                // path unchanged and only that parent is deleted.
                                                folder.parent?.let { parentPath ->
                                                    val mainParentPath =
                                                        "$parentPath/".replaceAfterLast(
                                                            "/${manga.name}/",
                                                            ""
                                                        )

                                                    File(mainParentPath).deleteRecursively()
                                                }

                                            }

                                        }

                                    }


                                    // Saves the cleared chapter paths before the download record
                                    // is removed; a manga with no current record keeps its
                                    // download entry.
                                    mangaViewModel.updateCurrent(currentManga)

                                    mangaViewModel.deleteDownload(
                                        manga.name,
                                        manga.source
                                    )
                                }


                            }
                        }
                    }
                })

            // Only the two synchronous deletions decide the toast and deleteAllFavManga; the
            // background cleanup may still be running at this point.
            if (isCacheDir && isMyDir) {
                mangaViewModel.deleteAllFavManga()
                Toast.makeText(
                    this,
                    this.getString(R.string.toast_clear),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

        }

    }

}
