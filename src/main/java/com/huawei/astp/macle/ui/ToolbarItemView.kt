/*
 * A menu entry view that inflates toolbar_menu_item into itself and sets its icon and label once
 * from the constructor arguments.
 */
package com.huawei.astp.macle.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.huawei.astp.macle.R

class ToolbarItemView(context: Context, icon: Int, name: String) :
    LinearLayout(context) {
    init {
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // can find them.
        View.inflate(context, R.layout.toolbar_menu_item, this)
        val menuIcon = findViewById<ImageView>(R.id.menu_icon)
        val menuName = findViewById<TextView>(R.id.menu_name)
        menuIcon.setImageResource(icon)
        menuName.text = name
    }
}
