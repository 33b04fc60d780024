/*
 * Shows the signed-in user's account screen. onCreate sets up the billing helper, reads the
 * current Firebase user once into currentUser, and fills the email, name and avatar from it. It
 * then wires the nickname editor, avatar picker, delete menu, sign-out button and premium dialog.
 * The avatar picker started with request code 1 comes back through onActivityResult, which uploads
 * to the same avatars/<uid> path that onCreate reads. PremiumHelper.checkPremium gets this
 * activity as its PremiumInterface, whose getPremium shows or hides the badge, and onResume runs
 * the check again.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.renledor.R
import com.renledor.core.billing.BillingDataSource
import com.renledor.core.billing.PremiumHelper
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.utils.glide.GlideApp
import com.renledor.utils.interfaces.PremiumInterface
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AccActivity : BaseActivity(), PremiumInterface {

    /**
     * Assigned in onCreate; the premium dialog's pay button uses it, so it must not be touched
     * earlier.
     */
    lateinit var billingHelper: BillingDataSource
    val storageRef = Firebase.storage.reference
    lateinit var mAuth: FirebaseAuth
    /**
     * Read once in onCreate and never refreshed. onActivityResult and onResume reuse this value,
     * and it stays null when nobody is signed in.
     */
    var currentUser: FirebaseUser? = null

    override fun chooseTheme() {
        super.chooseTheme()
        val layoutSettingScroll = findViewById<LinearLayout>(R.id.acc)
        layoutSettingScroll.background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }

        val toolbar = findViewById<Toolbar>(R.id.toolbar_acc)
        toolbar.background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }

        val buttonDown = findViewById<ImageButton>(R.id.back_acc)
        buttonDown.backgroundTintList = themeHelper.colorBars
        buttonDown.imageTintList = themeHelper.colorImageButton

        val textEmail = findViewById<TextView>(R.id.acc_text_email)
        textEmail.setTextColor(themeHelper.colorText!!)

        val nameAcc = findViewById<TextView>(R.id.acc_name_set)
        nameAcc.setTextColor(themeHelper.colorText!!)

        val buttonMore = findViewById<ImageButton>(R.id.acc_button_more)
        buttonMore.backgroundTintList = themeHelper.colorBars
        buttonMore.imageTintList = themeHelper.colorImageButton

        val buttonLogout = findViewById<Button>(R.id.sign_out_btn)
        // The sign-out button is tinted with the background colour, while the other buttons use
        // the bar colour.
        buttonLogout!!.backgroundTintList = themeHelper.colorBack

        val changeEmail = findViewById<EditText>(R.id.acc_email_edittext)
        changeEmail.setTextColor(themeHelper.colorText!!)

        val changeName = findViewById<EditText>(R.id.nickname)
        changeName.setTextColor(themeHelper.colorText!!)
    }

    /**
     * Arguments run left, top, right, bottom, and 0 means no drawable. True puts ic_acc_premium to
     * the right of the name; false clears all four sides.
     */
    override fun getPremium(premium: Boolean) {
        if (premium) {
            findViewById<TextView>(R.id.acc_name_set).setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.ic_acc_premium, 0
            )
        }
        else {
            findViewById<TextView>(R.id.acc_name_set).setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                0, 0
            )
        }
    }

    // The picked image is shown at once and uploaded as the user's avatar
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 matches the picker started from the change-avatar card. Cancelled picks and other
        // requests are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                val dataPath = data.data
                val avatarRef: StorageReference = storageRef.child("avatars/" + currentUser?.uid)
                try {
                    // The stream is opened before the preview is set, so a URI that cannot be read
                    // throws first and leaves the shown avatar unchanged. The exception is printed
                    // and swallowed.
                    val inputStream = contentResolver.openInputStream(dataPath!!)
                    findViewById<ImageView>(R.id.acc_avatar).setImageURI(dataPath)
                    // Starts an asynchronous upload of the stream's bytes to avatars/<uid>,
                    // overwriting any earlier avatar at that path.
                    avatarRef.putStream(inputStream!!)
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_acc)

        val app = application
        // The product id here matches the one passed to launchBillingFlow in the premium dialog.
        billingHelper = BillingDataSource.getInstance(
            application, CoroutineScope(Dispatchers.IO), null,
            arrayOf("premium.subscribe"), null)

        mAuth = FirebaseAuth.getInstance()
        currentUser = mAuth.currentUser

        // Runs at creation and again in onResume, so returning to this screen re-evaluates the
        // badge.
        PremiumHelper.checkPremium(this, app, currentUser, this)

        if (currentUser != null) {
            val avatarRef: StorageReference = storageRef.child("avatars/" + currentUser?.uid)
            // The URL lookup is asynchronous and only a success loads the image. If no avatar
            // exists at the path, the image view keeps what the layout gave it.
            avatarRef.downloadUrl.addOnSuccessListener { uri ->
                try {
                    GlideApp.with(this)
                        .asDrawable()
                        .load(uri)
                        .centerCrop()
                        .into(findViewById<ImageView>(R.id.acc_avatar))
                }
                catch (e : Exception) {
                    e.printStackTrace()
                }
            }

            val changeEmail = findViewById<EditText>(R.id.acc_email_edittext)
            changeEmail.setText(currentUser?.email)

            findViewById<TextView>(R.id.acc_name_set).setText(currentUser?.displayName)

            val changeUserName = findViewById<EditText>(R.id.nickname)
            changeUserName.setText(currentUser?.displayName)

            // Enter saves a non-blank nickname as the new display name
            findViewById<EditText>(R.id.nickname).setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Blank text such as three spaces is skipped. Any other text is saved
                    // untrimmed, so " Ann " keeps its spaces.
                    if (!findViewById<EditText>(R.id.nickname).text.isBlank()) {
                        val textUsername =
                            findViewById<EditText>(R.id.nickname).text.toString()
                        val userProfileChangeRequest = UserProfileChangeRequest.Builder().setDisplayName(textUsername).build()
                        // The label changes at once, before updateProfile finishes. The result of
                        // updateProfile is not checked here.
                        findViewById<TextView>(R.id.acc_name_set).text = textUsername
                        currentUser?.updateProfile(userProfileChangeRequest)
                    }
                }
                // Returning false leaves the key unconsumed, so the EditText still handles Enter
                // itself. Only ACTION_DOWN saves, so one press saves once.
                false
            }
        }
        findViewById<CardView>(R.id.acc_change_avatar).setOnClickListener {
            val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, 1)
        }

        val buttonDown = findViewById<ImageButton>(R.id.back_acc)
        buttonDown.setOnClickListener {
            finish()
        }

        // The menu is built once, anchored to the more button; each click only shows it.
        val popupMenuMore = PopupMenu(popupContext, findViewById(R.id.acc_button_more))

        popupMenuMore.inflate(R.menu.popup_menu_acc)

        popupMenuMore.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                // Sign-out and finish follow a completed deletion only; a failed one, e.g. when a
                // recent login is required, leaves the user signed in and shows why.
                R.id.acc_menu_delete -> {
                    currentUser?.delete()?.addOnSuccessListener {
                        mAuth.signOut()
                        Toast.makeText(this, getText(R.string.toast_acc_delete), Toast.LENGTH_SHORT).show()
                        finish()
                    }?.addOnFailureListener { e ->
                        Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                    // The item counts as handled as soon as the delete request starts, whatever
                    // its later outcome.
                    true
                }
                else -> false
            }
        }
        findViewById<ImageButton>(R.id.acc_button_more).setOnClickListener {
            popupMenuMore.show()
        }

        val buttonLogout = findViewById<Button>(R.id.sign_out_btn)
        buttonLogout.setOnClickListener {
            mAuth.signOut()
            finish()
        }


        // The dialog is built once here and its colours are read from themeHelper at this point;
        // chooseTheme does not recolour it.
        val dialogPremium = Dialog(this)
        dialogPremium.setCancelable(true)
        dialogPremium.setContentView(R.layout.dialog_premium)
        dialogPremium.ownerActivity = this
        dialogPremium.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)

        val layoutToolbarBack = dialogPremium!!.findViewById<LinearLayout>(R.id.premium)
        layoutToolbarBack.background =
            themeHelper.colorDialog?.let { ColorDrawable(it.defaultColor) }

        val textPriceYouRu = dialogPremium.findViewById<TextView>(R.id.dialog_prem_price)
        textPriceYouRu.setTextColor(themeHelper.colorText!!)

        val buttonOpenGPay =
            dialogPremium.findViewById<Button>(R.id.dialog_button_open_g_pay)

        buttonOpenGPay.setOnClickListener {
            val billingClient = billingHelper
            billingClient.launchBillingFlow(this, "premium.subscribe")
            // The dialog closes right after the billing flow is launched, and the purchase result
            // is not handled in this activity.
            dialogPremium.cancel()
        }

        val openDialogPremiumButton = findViewById<Button>(R.id.acc_button_more_premium)

        openDialogPremiumButton.setOnClickListener {
            dialogPremium!!.show()
        }
    }


    override fun onResume() {
        super.onResume()

        val app = application

        // Uses the currentUser stored in onCreate, so a sign-in that happens elsewhere is not seen
        // here.
        PremiumHelper.checkPremium(this, app, currentUser, this)
    }
}
