// View accessors of layout setting_lang, which the Kotlin Android Extensions plugin generated.
package kotlinx.android.synthetic.main.setting_lang

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renledor.R

/**
 * Each property searches the activity's content view for its id on every read; nothing is cached.
 */
val Activity.lang: LinearLayout get() = findViewById(R.id.lang)
val Activity.toolbar_lang: Toolbar get() = findViewById(R.id.toolbar_lang)
val Activity.textView_title_language: TextView get() = findViewById(R.id.textView_title_language)
val Activity.imgButton_back_language: ImageButton get() = findViewById(R.id.imgButton_back_language)
/**
 * The declared widget type must match the layout; a view of another class throws
 * ClassCastException when the property is read.
 */
val Activity.button_lang_ru: Button get() = findViewById(R.id.button_lang_ru)
val Activity.button_lang_en: Button get() = findViewById(R.id.button_lang_en)
