/*
 * Single-method callback receiving a position and a file name.
 */
package com.renledor.utils.interfaces

interface BackupInterface {

    fun backupClicked(pos: Int, nameFile: String)

}
