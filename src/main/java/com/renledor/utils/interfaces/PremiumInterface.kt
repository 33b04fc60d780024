/*
 * Single-method callback receiving one boolean premium flag.
 */
package com.renledor.utils.interfaces

interface PremiumInterface {

    fun getPremium(isPremium: Boolean)

}
