/*
 * Copies a signed-in user's manga favorites between the local database, reached through
 * MangaViewModel, and the Firestore collection users/<uid>/favorite. onCreate attaches a snapshot
 * listener that refills refList and list with the cloud documents and enables or disables the
 * import button. infDialog builds a confirmation dialog whose apply button either replaces the
 * local favorites with list, or deletes the documents in refList and writes the local favorites to
 * the cloud. The listener is the only code that fills both lists, so an import uses whatever the
 * latest snapshot held, and onDestroy removes that listener.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.firestore.FirestoreFav
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.ui.base.activity.BaseActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class ImportActivity : BaseActivity() {

    /**
     * Set once in onCreate; when no one is signed in it stays null, so no listener is attached and
     * an export writes nothing.
     */
    private var currentUser: FirebaseUser? = null

    private val mangaViewModel: MangaViewModel by viewModels()

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Kept parallel with list: index i in both refers to the same cloud document, and the listener
     * clears and refills both together on every snapshot.
     */
    private val refList: MutableList<DocumentReference> = mutableListOf()

    private val list: MutableList<FirestoreFav> = mutableListOf()

    /** The cloud copy's snapshot listener, removed when the screen is destroyed. */
    private var registration: ListenerRegistration? = null

    /**
     * Builds a new Dialog on every call; import true gives the import wording and action, false
     * gives the export ones.
     */
    private fun infDialog(import: Boolean): Dialog {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_cloud_data)
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)
        val dialogLayout: LinearLayout = dialog.findViewById(R.id.dialog_cloud)
        // When themeHelper.colorDialog is null the layout gets a null background instead of a
        // themed colour.
        dialogLayout.background = (themeHelper.colorDialog)?.let { ColorDrawable(it.defaultColor) }
        dialog.findViewById<TextView>(R.id.dialogTitle).apply {
            setTextColor(themeHelper.colorText)
            text = when {
                import -> getString(R.string.im_ex_import_btn)
                else -> getString(R.string.im_ex_export_btn)
            }
        }
        dialog.findViewById<TextView>(R.id.dialogDescription).text = when {
            import -> getString(R.string.im_ex_desc_import)
            else -> getString(R.string.im_ex_desc_export)
        }
        dialog.findViewById<Button>(R.id.dialog_cancel).setOnClickListener {
            dialog.cancel()
        }
        dialog.findViewById<Button>(R.id.dialog_but).apply {
            text = when {
                import -> getString(R.string.dialog_import_apply)
                else -> getString(R.string.dialog_export_apply)
            }
            setOnClickListener {
                when {
                    import -> {
                        // Each cloud entry becomes a FavoriteManga with 0 as its first argument
                        // and the same fields, kept in snapshot order.
                        val favorites = ArrayList<FavoriteManga>()
                        for (i in list.indices) {
                            favorites.add(
                                FavoriteManga(
                                    0,
                                    press = list[i].press,
                                    collection = list[i].collection,
                                    name = list[i].name,
                                    imgUrl = list[i].imgUrl,
                                    urlManga = list[i].urlManga,
                                    newChapter = list[i].newChapter,
                                    source = list[i].source
                                )
                            )
                            // The toast and dismissal come with the last item.
                            if (i == list.size - 1) {
                                Toast.makeText(
                                    this@ImportActivity,
                                    getString(R.string.toast_import),
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialog.cancel()
                            }
                        }
                        // The whole converted list replaces the local favorites; with an empty
                        // list the loop never runs, so no toast appears and the dialog stays open.
                        mangaViewModel.replaceFavManga(favorites)
                    }
                    else -> {
                        // Replace the cloud copy with the local favorites
                        mangaViewModel.readFavManga.observe(
                            this@ImportActivity,
                            Observer { mangas ->
                                // Once per tap: later local changes must not rewrite the cloud copy.
                                mangaViewModel.readFavManga.removeObservers(this@ImportActivity)
                                // Issues a delete for every document seen in the last snapshot;
                                // the isNotEmpty check only skips an empty loop.
                                if (refList.isNotEmpty()) {
                                    for (i in refList.indices) {
                                        refList[i].delete()
                                    }
                                }
                                // Marks import as available at once, without waiting for the
                                // listener to deliver the newly written documents.
                                this@ImportActivity.findViewById<TextView>(R.id.import_not_enough)
                                    .visibility = View.GONE
                                this@ImportActivity.findViewById<Button>(R.id.import_btn).let {
                                    it.isClickable = true
                                    it.backgroundTintList =
                                        ContextCompat.getColorStateList(
                                            this@ImportActivity,
                                            R.color.blue
                                        )
                                }
                                currentUser?.let {
                                    for (i in mangas.indices) {
                                        // Documents are named by list position, so three local
                                        // favorites go to favorite/0, favorite/1 and favorite/2,
                                        // and set overwrites any document already at that path.
                                        db.document("users/${it.uid}/favorite/$i")
                                            .set(mangas[i])
                                        // With no local favorites, or with a null user, nothing is
                                        // written, no toast appears and the dialog stays open.
                                        if (i == mangas.size - 1) {
                                            Toast.makeText(
                                                this@ImportActivity,
                                                getString(R.string.toast_export),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            dialog.cancel()
                                        }
                                    }
                                }
                            })
                    }
                }
            }
        }


        return dialog
    }

    /**
     * Applies themeHelper colours to the root layout, toolbar, back button and hint text; a null
     * colour leaves the matching view with a null background.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<LinearLayout>(R.id.import_activity).background =
            themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        findViewById<Toolbar>(R.id.toolbar_import).background =
            themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
        findViewById<ImageButton>(R.id.import_back).apply {
            backgroundTintList = themeHelper.colorBars
            imageTintList = themeHelper.colorImageButton
        }
        findViewById<TextView>(R.id.export_textHint).setTextColor(themeHelper.colorText)
    }

    /**
     * Order matters here: the layout must be set before any findViewById, and the import button's
     * listener must be set before it is made unclickable, since setting a listener makes the
     * button clickable again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_import)

        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
        currentUser = mAuth.currentUser

        // Every snapshot fully replaces both lists; the error argument is ignored, and a null
        // snapshot leaves the lists empty while the hint and button keep their previous state.
        currentUser?.let {
            registration = db.collection("users/${it.uid}/favorite")
                .addSnapshotListener { snapshot, _ ->
                    refList.clear()
                    list.clear()
                    snapshot?.let { documents ->
                        for (document in documents) {
                            refList.add(document.reference)
                            list.add(document.toObject(FirestoreFav::class.java))
                        }
                        findViewById<TextView>(R.id.import_not_enough)
                            .visibility = if (documents.isEmpty) View.VISIBLE else View.GONE
                        // With zero documents the hint shows and the button is unclickable and
                        // dark grey; with one or more the hint hides and the button turns blue and
                        // takes taps.
                        findViewById<Button>(R.id.import_btn).let { button ->
                            button.isClickable = !documents.isEmpty
                            if (!documents.isEmpty)
                                button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.blue)
                            else
                                button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.dark_grey)
                        }
                    }
                }
        }

        // Opens the import confirmation, which copies the cloud favorites from the last snapshot
        // into the local database.
        findViewById<Button>(R.id.import_btn).setOnClickListener {
            infDialog(false).cancel()
            infDialog(true).show()
        }
        // Setting the listener made it clickable; it takes taps only once a snapshot or an export
        // shows cloud data, so an import never replaces the favorites with an empty list.
        findViewById<Button>(R.id.import_btn).isClickable = false

        // Opens the export confirmation, which overwrites the cloud copy with the local favorites.
        findViewById<Button>(R.id.button_import).setOnClickListener {
            infDialog(true).cancel()
            infDialog(false).show()
        }

        // Closes the screen; onDestroy then removes the snapshot listener.
        findViewById<ImageButton>(R.id.import_back).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the listener would keep firing and call findViewById on the destroyed
        // activity's views.
        registration?.remove()
    }
}
