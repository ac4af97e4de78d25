/*
 * Binds a list of scope items to checkbox rows in a RecyclerView and keeps a separate select-all
 * checkbox in step with them. Tapping a row flips its checkbox and writes the new state back into
 * the shared item list. The select-all box is then cleared when that row became unchecked, and set
 * only once every item is checked.
 */
package com.huawei.astp.macle.permission

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.ScopeAuthViewItem

class ScopeAuthAdapter(
    val activity: Activity,
    val allBtn: CheckBox,
    val items: List<ScopeAuthViewItem>,
) : RecyclerView.Adapter<ScopeViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScopeViewHolder {
        val itemView: View = LayoutInflater.from(activity)
            .inflate(R.layout.permission_item, parent, false)
        return ScopeViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: ScopeViewHolder, position: Int
    ) {
        val checkbox = holder.itemView.findViewById<CheckBox>(R.id.item_checkbox)
        checkbox.isChecked = items[position].checked
        holder.itemView.findViewById<TextView>(R.id.item_name).text = items[position].scopeName
        // The listener captures the bound position and passes the tapped row view, from which the
        // checkbox is looked up again.
        holder.itemView.setOnClickListener { v -> onItemClick(this, position, v) }
    }

    companion object {
        private fun onItemClick(
            adapter: ScopeAuthAdapter, position: Int, v: View
        ) {
            val checkbox = v.findViewById<CheckBox>(R.id.item_checkbox)
            checkbox.isChecked = !checkbox.isChecked
            adapter.items[position].checked = checkbox.isChecked

            // One unchecked row is enough to clear select-all, so the scan over all items is
            // skipped.
            if (!adapter.items[position].checked) {
                adapter.allBtn.isChecked = false
                return
            }

            // Any item still unchecked leaves select-all untouched; e.g. with three items of which
            // two are checked, nothing changes.
            for (item in adapter.items) {
                if (!item.checked) {
                    return
                }
            }

            adapter.allBtn.isChecked = true

        }
    }
}
