/*
 * Shows a modal dialog on the host activity and reports which button closed it. simpleInvoke turns
 * the params into a map with defaults via parseParams. showDialog then inflates the show_modal
 * layout into an AlertDialog, and bindViews fills the views from that map and wires the buttons.
 * Confirm dismisses the dialog and sends confirm true. The cancel button or the back key cancels
 * it, which sends cancel true. When editable is true, both results also carry the edit field's
 * text as "content".
 */
package com.huawei.astp.macle.api

import android.app.AlertDialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("showModal")
object ShowModalApi : MacleNativeApi {
    /**
     * Builds the cancel result. The map must hold a Boolean under "editable", which parseParams
     * always sets; without it the cast throws.
     */
    fun sendCancelResult(map: Map<String, Any>, edit: EditText, callback: MacleJsCallback) {
        val cancelResult = JSONObject()
        if (map["editable"] as Boolean) {
            cancelResult.put("content", edit.text)
        }
        cancelResult.put("confirm", false)
        cancelResult.put("cancel", true)
        callback.success(cancelResult)
    }

    fun sendConfirmResult(map: Map<String, Any>, edit: EditText, callback: MacleJsCallback) {
        val confirmResult = JSONObject()
        if (map["editable"] as Boolean) {
            confirmResult.put("content", edit.text)
        }
        confirmResult.put("confirm", true)
        confirmResult.put("cancel", false)
        callback.success(confirmResult)
    }

    /**
     * Dismiss, unlike cancel, does not fire the cancel listener set in bindViews, so only the
     * confirm result is sent.
     */
    fun onConfirmClicked(alertDialog:AlertDialog, map: Map<String, Any>, edit: EditText, callback: MacleJsCallback, view: View) {
        alertDialog.dismiss()
        sendConfirmResult(map, edit, callback)
    }

    fun onCancelClicked(alertDialog:AlertDialog, map: Map<String, Any>, edit: EditText, callback: MacleJsCallback, view: View) {
        alertDialog.cancel()
        sendCancelResult(map, edit, callback)
    }

    /**
     * Title and content are added only when present, so bindViews keeps the layout's own text for
     * missing ones. Every other key gets a default, so later casts find a value. The map mixes
     * String and Boolean values, which bindViews and the send methods read back by casting.
     */
    fun parseParams(params: JSONObject): Map<String, Any> {
        val map: MutableMap<String, Any> = HashMap()
        params.optString("title", null)?.let { map["title"] = it }
        params.optString("content", null)?.let { map["content"] = it }
        map["showCancel"] = params.optBoolean("showCancel", true)
        map["cancelText"] = params.optString("cancelText", "取消")
        map["cancelColor"] = params.optString("cancelColor", "#000000")
        map["confirmText"] = params.optString("confirmText", "确定")
        map["confirmColor"] = params.optString("confirmColor", "#576B95")
        map["editable"] = params.optBoolean("editable", false)
        map["placeholderText"] = params.optString("placeholderText", "")
        return map
    }

    fun bindViews(view: View, map: Map<String, Any>, alertDialog:AlertDialog, callback: MacleJsCallback) {
        val title = view.findViewById<TextView>(R.id.modal_title)
        val content = view.findViewById<TextView>(R.id.modal_content)
        val edit = view.findViewById<EditText>(R.id.modal_edit)
        val cancel = view.findViewById<Button>(R.id.modal_cancel)
        val confirm = view.findViewById<Button>(R.id.modal_confirm)
        if (null != map["title"]) {
            title.text = map["title"] as String?
        }
        if (null != map["content"]) {
            content.text = map["content"] as String?
        }
        // Color strings go through Color.parseColor, which throws IllegalArgumentException on a
        // value it cannot parse, such as "#12". Nothing on this path catches it.
        cancel.text = map["cancelText"] as String?
        cancel.setTextColor(Color.parseColor(map["cancelColor"] as String?))
        confirm.text = map["confirmText"] as String?
        confirm.setTextColor(Color.parseColor(map["confirmColor"] as String?))
        // In editable mode the edit field replaces the content text and is prefilled with content,
        // so the user edits the given text rather than retyping it.
        if (map["editable"] as Boolean) {
            content.visibility = View.GONE
            edit.visibility = View.VISIBLE
            edit.hint = map["placeholderText"] as String?
            edit.setText(map["content"] as String?)
        }
        // Hiding cancel also hides the middle_line view, leaving confirm as the only button.
        if (map["showCancel"] as Boolean) {
        } else {
            cancel.visibility = View.GONE
            view.findViewById<View>(R.id.middle_line).visibility =
                View.GONE
        }
        // The listeners hold the EditText, so the result carries the text as it is at click time.
        // The cancel button and the back key both cancel the dialog, which sends the cancel result.
        cancel.setOnClickListener { alertDialog.cancel() }
        alertDialog.setOnCancelListener { sendCancelResult(map, edit, callback) }
        confirm.setOnClickListener { v -> onConfirmClicked(alertDialog, map, edit, callback, v) }
    }

    fun showDialog(context: MacleNativeApiContext, map: Map<String, Any>, callback: MacleJsCallback) {
        val hostActivity = context.macleGui.hostActivity
        val alertDialogBuilder = AlertDialog.Builder(hostActivity)
        val modalDialogLayout = LayoutInflater.from(hostActivity).inflate(
            R.layout.show_modal,
            null
        )
        val alertDialog = alertDialogBuilder.create()
        // A transparent window background leaves only the inflated layout visible as the dialog's
        // shape.
        val window = alertDialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        // Touching outside does not cancel the dialog, so the only ways out are the two buttons
        // and the back key.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setView(modalDialogLayout, 0, 0, 0, 0)
        // Views are bound before show(), so the texts and listeners are in place when the dialog
        // first appears.
        bindViews(modalDialogLayout, map, alertDialog, callback)
        alertDialog.show()
    }

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val map = parseParams(params)
        showDialog(context, map, callback)
    }
}
