/*
 * Bottom-anchored dialog that lists string menu items in a ListView and reports the user's choice
 * to a MenuListener. Items come in through addMenuItem, which returns the sheet for chaining, and
 * show refreshes the adapter before displaying. Picking an item reports its position and text,
 * then dismisses the sheet. The cancel button cancels the dialog, which is what triggers onCancel.
 */
package com.huawei.astp.macle.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.util.ColorUtil

class MaActionSheet(context: Context, color: String) :  Dialog(context, R.style.action_sheet_dialog) {
    interface MenuListener {
        fun onItemSelected(position: Int, item: String?)
        fun onCancel()
    }

    /**
     * Inflates a new row on every call without reusing convertView. It sets the row's text view to
     * the item string and colors it with the hex color passed in.
     */
    class ActionSheetAdapter(context: Context, private val resourceId: Int, private val color: String) : ArrayAdapter<String>(context, resourceId) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val menu = LayoutInflater.from(context).inflate(resourceId, parent, false)
            val item = menu.findViewById<TextView>(R.id.action_sheet_item)
            item.text = getItem(position)
            item.setTextColor(ColorUtil.parseHexColor(color))
            return item
        }
    }

    private var cancelBt: Button? = null
    private var menuItemsList: ListView? = null
    private var adapter: ArrayAdapter<String>? = null
    private var menuListener: MenuListener? = null

    init {
        // The window sits at the bottom of the screen over a fully transparent background.
        window!!.setGravity(Gravity.BOTTOM)
        var d = ColorDrawable()
        d.alpha = 0
        window!!.setBackgroundDrawable(d)
        initView(context, color)
    }

    private fun initView(context: Context, color: String) {
        val view = View.inflate(context, R.layout.action_sheet_dialog, null)
        cancelBt = view.findViewById<View>(R.id.menu_cancel) as Button
        menuItemsList = view.findViewById<View>(R.id.menu_items) as ListView
        adapter =  ActionSheetAdapter(context, R.layout.menu_item, color)
        menuItemsList!!.adapter = adapter
        setContentView(view)
        cancelBt!!.setOnClickListener { cancel() }
        // With no listener set, taps are ignored and the sheet stays open. dismiss does not fire
        // the cancel listener, so a selection never also reports onCancel.
        menuItemsList!!.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            if (menuListener!= null) {
                menuListener!!.onItemSelected(position,adapter!!.getItem(position))
                dismiss()
            }
        }
        setOnCancelListener { dialog ->
            if (menuListener != null) {
                menuListener?.onCancel()
            }
        }

        // Outside touches and the back key cannot close the sheet; only the cancel button, an item
        // tap or the menu key can.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    fun addMenuItem(items: String): MaActionSheet {
        adapter!!.add(items)
        return this
    }

    fun clearMenuItems() {
        adapter!!.clear()
    }

    val menuListner: MenuListener?
        get() = menuListener

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key closes the sheet through dismiss, so onCancel is not reported.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun setMenuListener(listener: MenuListener?) {
        menuListener = listener
    }

    override fun show() {
        adapter!!.notifyDataSetChanged()
        super.show()
    }

    fun toggle() {
        if (isShowing) {
            dismiss()
        } else {
            show()
        }
    }
}
