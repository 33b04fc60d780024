// View accessors of layout setting_policy, which the Kotlin Android Extensions plugin generated.
package kotlinx.android.synthetic.main.setting_policy

import android.app.Activity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renledor.R

/**
 * Every read searches the activity's content view again, so it finds views only after
 * setContentView with setting_policy or a layout holding these ids.
 */
val Activity.policy_activity: LinearLayout get() = findViewById(R.id.policy_activity)
val Activity.toolbar_policy: Toolbar get() = findViewById(R.id.toolbar_policy)
/**
 * Nothing is cached; where a handler needs the view often, keep it in a local.
 */
val Activity.imgBtn_back_policies: ImageButton get() = findViewById(R.id.imgBtn_back_policies)
val Activity.text_view_policies: TextView get() = findViewById(R.id.text_view_policies)
val Activity.text_view_terms: TextView get() = findViewById(R.id.text_view_terms)
val Activity.policy: LinearLayout get() = findViewById(R.id.policy)
val Activity.terms: LinearLayout get() = findViewById(R.id.terms)
