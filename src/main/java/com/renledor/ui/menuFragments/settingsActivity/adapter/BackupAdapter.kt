/*
 * Shows backup entries as RecyclerView rows, one row per date. Callers append entries through
 * setData, which keeps dateList and keyList aligned by index and then refreshes every row. Each
 * row is inflated from item_backup and tinted with the theme's dialog color. Its delete and apply
 * buttons pass the row position and an action word to BackupInterface, so the receiver can read
 * the matching key at that index.
 */
package com.renledor.ui.menuFragments.settingsActivity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.interfaces.BackupInterface

class BackupAdapter // CONSTRUCTOR
    (val listener: BackupInterface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //RECYCLER VIEW VALORES
    var dateList: MutableList<String> = ArrayList<String>()

    //Key List
    var keyList: MutableList<String?> = ArrayList<String?>()

    //CLASE PARA PODER GESTIONAR EL THEME DE LA APP
    val themeHelper: ThemeHelper = ThemeHelper


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_backup, parent, false)

        return BackupViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds BackupViewHolder.
        val viewHolder = holder as BackupViewHolder
        viewHolder.dateBackup.text = dateList[position]
    }

    override fun getItemCount(): Int {
        // Only dates are counted, so keyList has to grow in step with dateList or a clicked
        // position may run past its keys.
        return dateList.size
    }

    /**
     * SET DATE AND KEY
     */
    fun setData(date: String, key: String?) {
        // Both lists grow together. After three calls, row 2 shows dateList[2], and a click on it
        // reports position 2, which matches keyList[2].
        dateList.add(date)
        keyList.add(key)
        // Every row is redrawn, not just the new one.
        this.notifyDataSetChanged()
    }

    /**
     * View Holder:
     */
    inner class BackupViewHolder(itemView: View, listener: BackupInterface) :
        RecyclerView.ViewHolder(itemView) {
        val dateBackup: TextView

        init {
            val buttonsBackup = itemView.findViewById<LinearLayout>(R.id.backup)
            val deleteBackup = itemView.findViewById<ImageButton>(R.id.delete_backup)
            dateBackup = itemView.findViewById<TextView>(R.id.date_backup)
            val applyBackup = itemView.findViewById<Button>(R.id.apply_backup)

            //tint
            buttonsBackup.backgroundTintList = themeHelper.colorDialog
            deleteBackup.backgroundTintList = themeHelper.colorDialog
            applyBackup.backgroundTintList = themeHelper.colorDialog


            //LISTENERS
            deleteBackup.setOnClickListener { v: View? ->
                listener
                    .backupClicked(bindingAdapterPosition, "delete")
            }
            // Like delete, apply reads bindingAdapterPosition at click time, so the position
            // follows the row's current place and is NO_POSITION (-1) once the row is unbound.
            applyBackup.setOnClickListener { v: View? ->
                listener
                    .backupClicked(bindingAdapterPosition, "apply")
            }
        }
    }
}
