/*
 * Holder that exposes the LocaleUtil object through one property.
 */
package com.renledor.utils.locale

/**
 * @see LocaleUtil
 */
object LocaleActivity {

    val localeUtil = LocaleUtil

}
