/*
 * Shows each ScopeAuthItem as a row with a name and a switch. Toggling a switch maps on or off to
 * ALLOW or DENY. In multi-process mode the change is recorded in the activity's scopesChanged.
 * Otherwise it is written straight to the permission manager of the app registered under the
 * intent's activityName.
 */
package com.huawei.astp.macle.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.huawei.astp.macle.R
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.ScopeAuthItem
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder

class ScopeListAdapter(
    private val activity: AuthSettingActivity,
    private val resourceId: Int,
    data: MutableList<ScopeAuthItem>
) :
    ArrayAdapter<ScopeAuthItem>(activity, resourceId, data) {
    private val tag = "ScopeListAdapter"
    /**
     * Inflates a new row on every call and ignores convertView, so a listener from a recycled row
     * can never act on another item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val layoutInflater = LayoutInflater.from(context)
        // 获取到生成的布局
        view = layoutInflater.inflate(resourceId, parent, false)
        val scopeNameTv: TextView = view.findViewById(R.id.scope_name)
        val scopeSwitch: SwitchCompat = view.findViewById(R.id.scope_switch)
        getItem(position)?.let {
            // Falls back to scopeId when no display name is set.
            scopeNameTv.text = (it.scopeName ?: it.scopeId)
            // Only ALLOW shows as checked; any other result shows as off.
            scopeSwitch.isChecked = it.result == AuthResult.ALLOW
            val enableBgDrawable = scopeSwitch.trackDrawable
            enableBgDrawable.toString()
            // Set after isChecked, so filling in the initial state does not call updateScope.
            scopeSwitch.setOnCheckedChangeListener { _, isChecked ->
                val result = if (isChecked) AuthResult.ALLOW else AuthResult.DENY
                updateScope(activity, it.scopeId, result)
            }
        }
        return view
    }

    private fun updateScope(activity: AuthSettingActivity, scopeId: String, result: AuthResult) {
        // A later toggle of the same scope replaces the earlier value in scopesChanged.
        if (SdkInstanceHolder.currentInstance.settings().useMultiProcess) {
            //多进程：记录到scopesChanged中
            activity.scopesChanged.put(scopeId, result)
        } else {
            //单进程
            val activityName = activity.intent.getStringExtra("activityName") ?: ""
            val maApp = ActivityAppRegistry.getApp(activityName)
            if (maApp == null) {
                Log.e(tag, "get maApp failed")
                return
            }
            val engine = maApp.engine
            if (engine == null) {
                Log.e(tag, "get maApp engine failed")
                return
            }
            // Applied immediately; a missing app or engine only logs and drops the change.
            engine.permissionManager.updateScopeAuth(scopeId, result)
        }
    }
}
