/*
 * Runs the settings screen: it inflates and themes the layout, shows the signed-in Firebase user's
 * name and avatar, and opens a separate activity for each menu button. Google sign-in starts from
 * the sign-in button or from the auth dialog, and its result comes back through onActivityResult,
 * which trades the Google ID token for a Firebase credential. The outcome is written to isSuccess,
 * whose observer opens AccActivity on true, and is also passed to updateUi to refresh the header.
 * onResume reads the current user again and queries the premium subscription again. It needs
 * onCreateView to have run first, because that is where googleSignInClient and mAuth are set.
 */
package com.renledor.ui.menuFragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData

import com.bumptech.glide.Glide
import com.renledor.R
import com.renledor.core.billing.BillingDataSource
import com.renledor.core.billing.PremiumHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.menuFragments.settingsActivity.AboutActivity
import com.renledor.ui.menuFragments.settingsActivity.AccActivity
import com.renledor.ui.menuFragments.settingsActivity.AdvertActivity
import com.renledor.ui.menuFragments.settingsActivity.AuthorizationActivity
import com.renledor.ui.menuFragments.settingsActivity.ImportActivity
import com.renledor.ui.menuFragments.settingsActivity.LanguageActivity
import com.renledor.ui.menuFragments.settingsActivity.MoreActivity
import com.renledor.ui.menuFragments.settingsActivity.PolicyActivity
import com.renledor.ui.menuFragments.settingsActivity.SaveActivity
import com.renledor.utils.interfaces.PremiumInterface
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SettingsFragment : BaseFragment(), PremiumInterface {

    /**
     * Built in onCreateView. It supplies the sign-in intent for both entry points, and updateUi
     * signs it out when it receives a null user.
     */
    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Set in onCreateView and read again by onResume and by the credential callback, so those
     * paths need the view to have been created first.
     */
    lateinit var mAuth: FirebaseAuth
    /**
     * Cached signed-in user, refreshed when the view is created, after each credential sign-in and
     * on each resume; the import button reads it when clicked.
     */
    var user: FirebaseUser? = null
    /**
     * True only after a successful Firebase sign-in. onCreateView resets it to false before
     * observing, so a leftover true from an earlier view does not reopen AccActivity as soon as
     * the new observer attaches.
     */
    val isSuccess = MutableLiveData<Boolean>()
    /**
     * The sign-in dialog of the current view, dismissed with it.
     */
    private var authDialog: Dialog? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 120 is the request code used when launching the Google sign-in intent
        if (requestCode == 120) {
            // Wraps the returned intent in a Task; when the Google flow was cancelled or failed,
            // the else branch below only logs it.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            if (task.isSuccessful) {
                try {
                    // getResult rethrows a task failure as ApiException, which the catch below
                    // logs without touching the UI.
                    val account = task.getResult(ApiException::class.java)
                    val idToken = account!!.idToken
                    // Local helper, called once right below. The access token is passed as null,
                    // so the Firebase credential rests on the ID token alone.
                    fun firebaseAuthWithGoogle(idToken: String?) {
                        val credential = GoogleAuthProvider.getCredential(idToken, null)
                        // The listener is bound to the activity, so Play services drops it when
                        // that activity stops instead of calling back into a stopped screen.
                        mAuth.signInWithCredential(credential)
                            .addOnCompleteListener(requireActivity()) { task ->
                                if (task.isSuccessful) {
                                    // Setting true fires the observer registered in onCreateView,
                                    // which starts AccActivity; the failure branch sets false,
                                    // which that observer ignores.
                                    isSuccess.value = true
                                    user = mAuth.currentUser
                                    updateUi(user)
                                } else {
                                    isSuccess.value = false
                                    user = mAuth.currentUser
                                    Log.d("SignInActivity", "signInWithCredential:failure")
                                    // Passing null makes updateUi sign out the Google client and
                                    // restore the signed-out header, so a later attempt starts
                                    // from a clean state.
                                    updateUi(null)
                                }
                            }
                    }
                    firebaseAuthWithGoogle(idToken)
                }catch (e: ApiException) {
                    Log.w("SignInActivity", "Google sign in failed", e)
                }
            }else {
                Log.w("SignInActivity", task.exception.toString())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?,
        bundle: Bundle?
    ): View {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val view = inflater.inflate(R.layout.bottom_settings, group, false)
        // Theme colours are applied before the rest of the setup, so every widget found below
        // already has its tint.
        setTheme(view)

        view.findViewById<TextView>(R.id.settings_app_version).text = "4.3.6"

        // requestIdToken is what makes account.idToken non-null in onActivityResult; the value
        // must be the web OAuth client ID of the Firebase project.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()
        googleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
        mAuth = Firebase.auth
        user = mAuth.currentUser
        isSuccess.value = false
        // Bound to viewLifecycleOwner, so this observer is removed with the view and a new one is
        // added each time onCreateView runs.
        isSuccess.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                val intent = Intent(requireContext(), AccActivity::class.java)
                startActivity(intent)
            }
        })

        // Premium state is only checked for signed-in users
        val currentUser = user
        if (currentUser != null) {
            // Asks the billing source whether the "premium.subscribe" product is owned. asLiveData
            // keeps the upstream flow running for 5000 ms after the last observer goes inactive,
            // so a brief stop and start does not restart the query. The result goes to the
            // observer built by PremiumHelper.checkPremium from this fragment, Firestore and the
            // user.
            BillingDataSource.getInstance(
                requireActivity().application,
                CoroutineScope(Dispatchers.IO),
                null,
                arrayOf("premium.subscribe"),
                null
            ).isPurchased("premium.subscribe")
                .asLiveData(timeoutInMs = 5000).observe(viewLifecycleOwner,
                    PremiumHelper.checkPremium(this,
                        FirebaseFirestore.getInstance(), currentUser)
                )
        } else {
            // With nobody signed in, the premium badge is cleared instead of being queried;
            // onResume repeats this after the view is attached.
            getPremium(false)
        }

        if (user != null) {
            view.findViewById<Button>(R.id.sign_in_btn).visibility = View.GONE
            // Looks up avatars/<uid> in Firebase Storage. Only success is handled, so a user
            // without an uploaded avatar keeps whatever the layout shows.
            Firebase.storage.reference.child("avatars/" + user?.uid).downloadUrl.addOnSuccessListener { uri ->
                try {
                    Glide.with(requireContext())
                        .asDrawable()
                        .load(uri)
                        .centerCrop()
                        .into(view.findViewById<ImageView>(R.id.imageView2))
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
            view.findViewById<TextView>(R.id.acc_name).text = user?.displayName
        }

        // One dialog is built per view. Its reference is kept in authDialog so onDestroyView can
        // dismiss it.
        val dialog = Dialog(requireContext())
        authDialog = dialog
        dialog.setContentView(R.layout.dialog_auth)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)
        // If ThemeHelper.colorDialog is null, the safe calls yield null and the layout's
        // background is removed.
        dialog.findViewById<LinearLayout>(R.id.dialog_auth).background = ThemeHelper.colorDialog?.defaultColor?.toDrawable()
        dialog.findViewById<TextView>(R.id.dialogAuthText).setTextColor(ThemeHelper.colorText)
        dialog.findViewById<Button>(R.id.dialogAuthGoBtn).backgroundTintList = ThemeHelper.colorBars
        dialog.findViewById<Button>(R.id.dialogAuthGoBtn).setTextColor(ThemeHelper.colorText)
        // Closes the dialog, then starts the same sign-in flow as the header button with request
        // code 120, so both paths end in onActivityResult.
        dialog.findViewById<Button>(R.id.dialogAuthGoBtn).setOnClickListener {
            dialog.cancel()
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, 120)
        }

        view.findViewById<Button>(R.id.sign_in_btn).setOnClickListener {
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, 120)
        }

        view.findViewById<Button>(R.id.acc_settings).setOnClickListener {
            val intent = Intent(activity, AccActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button3).setOnClickListener {
            val intent = Intent(activity, SaveActivity::class.java)
            startActivity(intent)
        }

        // Import needs a signed-in user. user is read at click time, so a sign-in or resume since
        // the view was built is already taken into account; otherwise the sign-in dialog appears.
        view.findViewById<Button>(R.id.button4).setOnClickListener {
            if (user != null) {
                val intent = Intent(activity, ImportActivity::class.java)
                startActivity(intent)
            } else {
                dialog.show()
            }
        }

        view.findViewById<Button>(R.id.button5).setOnClickListener {
            val intent = Intent(activity, MoreActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button2).setOnClickListener {
            val intent = Intent(activity, AuthorizationActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button9).setOnClickListener {
            val intent = Intent(activity, LanguageActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button1).setOnClickListener {
            val intent = Intent(activity, PolicyActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button7).setOnClickListener {
            val intent = Intent(activity, AdvertActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button).setOnClickListener {
            val intent = Intent(activity, AboutActivity::class.java)
            startActivity(intent)
        }

        return view
    }

    /**
     * Applies ThemeHelper colours. Bars use colorBars, each menu button gets a colorBack
     * background, and colorText is used for the text.
     */
    override fun setTheme(view: View) {
        view.findViewById<AppBarLayout>(R.id.appbarSettings).backgroundTintList = ThemeHelper.colorBars
        view.findViewById<TextView>(R.id.settings).setTextColor(ThemeHelper.colorText)
        view.findViewById<TextView>(R.id.version).setTextColor(ThemeHelper.colorText)

        view.findViewById<Button>(R.id.sign_in_btn).backgroundTintList = ThemeHelper.colorBars
        view.findViewById<Button>(R.id.sign_in_btn).setTextColor(ThemeHelper.colorText)

        view.findViewById<TextView>(R.id.acc_name).setTextColor(ThemeHelper.colorText)

        view.findViewById<Button>(R.id.acc_settings).backgroundTintList = ThemeHelper.colorBack

        view.findViewById<Button>(R.id.button3).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button3).setTextColor(ThemeHelper.colorText)
        // Tints the button's compound icons with the text colour so they match its label; the same
        // three steps repeat for every menu button below.
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button3), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button4).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button4).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button4), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button5).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button5).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button5), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button2).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button2).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button2), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button9).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button9).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button9), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button1).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button1).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button1), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button7).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button7).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button7), ThemeHelper.colorText)

        view.findViewById<Button>(R.id.button).backgroundTintList = ThemeHelper.colorBack
        view.findViewById<Button>(R.id.button).setTextColor(ThemeHelper.colorText)
        TextViewCompat.setCompoundDrawableTintList(view.findViewById<Button>(R.id.button), ThemeHelper.colorText)
    }

    /**
     * Reached from the asynchronous credential callback and from onResume, so every view lookup
     * goes through view?. When no view is attached, only the Google sign-out in the null branch
     * has any effect.
     */
    fun updateUi(user: FirebaseUser?){
        if (user != null) {
            view?.findViewById<Button>(R.id.sign_in_btn)?.isVisible = false
            Firebase.storage.reference.child("avatars/" + user.uid).downloadUrl.addOnSuccessListener { uri ->
                if (view != null) {
                    try {
                        Glide.with(requireContext())
                            .asDrawable()
                            .load(uri)
                            .centerCrop()
                            .into(requireView().findViewById<ImageView>(R.id.imageView2))
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
            // A null displayName clears the label text.
            view?.findViewById<TextView>(R.id.acc_name)?.text = user.displayName
        } else {
            // Clears the account cached by the Google client; the rest of the branch puts back the
            // sign-in button, a blank avatar and the default name string.
            googleSignInClient.signOut()
            view?.findViewById<Button>(R.id.sign_in_btn)?.isVisible = true
            view?.findViewById<ImageView>(R.id.imageView2)?.setImageDrawable(null)
            view?.findViewById<TextView>(R.id.acc_name)?.text = getString(R.string.acc_name)
        }
    }

    /**
     * Shows or hides the premium badge as the end (right-hand) compound drawable of the account
     * name; 0 in a slot means no drawable there.
     */
    override fun getPremium(premium: Boolean) {
        if (premium) {
            view?.findViewById<TextView>(R.id.acc_name)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_acc_premium, 0)
        } else {
            view?.findViewById<TextView>(R.id.acc_name)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Refreshes the header each time the screen returns to the front, so sign-in state changed
     * while another activity was on top is shown.
     */
    override fun onResume() {
        super.onResume()
        user = mAuth.currentUser
        updateUi(user)

        val currentUser = user
        if (currentUser != null) {
            // Repeats the premium query from onCreateView for the freshly read user, so the badge
            // follows purchases or sign-ins made elsewhere.
            BillingDataSource.getInstance(
                requireActivity().application,
                CoroutineScope(Dispatchers.IO),
                null,
                arrayOf("premium.subscribe"),
                null
            ).isPurchased("premium.subscribe")
                .asLiveData(timeoutInMs = 5000).observe(viewLifecycleOwner,
                    PremiumHelper.checkPremium(this,
                        FirebaseFirestore.getInstance(), currentUser)
                )
        } else {
            getPremium(false)
        }
    }

    /**
     * Dismisses the sign-in dialog together with the view, so it does not stay on screen tied to a
     * view that no longer exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        authDialog?.dismiss()
    }
}
