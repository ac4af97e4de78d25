/*
 * Shows a native action sheet of one to six text items with an optional alert line. A tapped item
 * is reported as success with its index, and a cancel as failure. simpleInvoke stores the
 * request's context and callback in the object's shared fields. Because later calls overwrite
 * them, each sheet's listener writes its own pair back before delegating to onItemSelected or
 * onCancel, which read only those fields.
 */
package com.huawei.astp.macle.api

import android.util.Log
import android.view.View
import android.widget.TextView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaActionSheet
import com.huawei.astp.macle.util.ColorUtil
import org.json.JSONObject

@MacleNativeApiName("showActionSheet")
object ShowActionSheetApi : MacleNativeApi, MaActionSheet.MenuListener {
    const val TAG = "[API:showActionSheet]"
    /**
     * Read by onItemSelected and onCancel. Set by simpleInvoke and again by each sheet's listener
     * just before it delegates, so the fields hold a value before either method reads them.
     */
    lateinit var savedContext: MacleNativeApiContext
    lateinit var savedCallback: MacleJsCallback

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        savedContext = context
        savedCallback = callback
        val activity = context.macleGui.getHostActivity()

        val itemList = params.optJSONArray("itemList")
        val itemColor = params.optString("itemColor", "#000000")
        val alertText = if (params.has("alertText")) params.getString("alertText") else null

        // An absent or empty itemList fails, and so does one with more than six items, so a valid
        // list holds 1 to 6 entries.
        if (itemList == null || itemList.length() == 0) {
            callback.fail(JSONObject().put("errMsg", "showActionSheet: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.itemListEmpty)}"))
            return
        }

        if (itemList.length() > 6) {
            callback.fail(JSONObject().put("errMsg", "showActionSheet: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.itemListOutOfRange)}"))
            return
        }

        // An invalid item color falls back to the same black default used when itemColor is
        // absent.
        val validatedColor = if (ColorUtil.isColorValid(itemColor)) itemColor else "#000000"

        val macleActivity = context.macleGui.getHostActivity()

        val sheet = MaActionSheet(macleActivity, validatedColor)
        sheet.setMenuListener(object : MaActionSheet.MenuListener {
            override fun onItemSelected(position: Int, item: String?) {
                savedContext = context
                savedCallback = callback
                this@ShowActionSheetApi.onItemSelected(position, item)
            }

            override fun onCancel() {
                savedContext = context
                savedCallback = callback
                this@ShowActionSheetApi.onCancel()
            }
        })

        // Each entry becomes text through toString, so a number item such as 3 is shown as "3".
        for (i in 0 until itemList.length()) {
            sheet.addMenuItem(itemList.get(i).toString())
        }

        // 设置警告文本
        if (alertText != null) {
            val alertView = sheet.findViewById<TextView>(R.id.menu_alert)
            alertView.visibility = View.VISIBLE
            alertView.text = alertText
        }

        sheet.show()
    }

    override fun onItemSelected(position: Int, item: String?) {
        Log.d(TAG, "action sheet click position: $position, item: $item")
        val jsonObject = JSONObject()
        jsonObject.put("tapIndex", position)
        savedCallback.success(jsonObject)
    }

    override fun onCancel() {
        Log.d(TAG, "action sheet press cancle")
        val jsonObject = JSONObject()
        // The cancel message is built from the saved context's activity, which the listener has
        // just set to the context of the sheet that was cancelled.
        val activity = savedContext.macleGui.getHostActivity()
        jsonObject.put("errMsg", "showActionSheet: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.cancel_btn)}")
        savedCallback.fail(jsonObject)
    }


}
