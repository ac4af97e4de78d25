/*
 * Shows a mini app's recorded scope authorizations in a list and reports changed scopes when the
 * screen stops. onCreate takes appId and appName from the intent; each onResume starts a thread
 * that reads app-auth.json from the app's directory, parses it with Gson and, if any items exist,
 * switches to the content layout and binds a ScopeListAdapter on the UI thread. onStop joins the
 * entries of scopesChanged and passes them to ServiceHelper.sender.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.ScopeAuthData
import com.huawei.astp.macle.model.ScopeAuthItem
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdkimpl.ServiceHelper
import com.huawei.astp.macle.store.AppDiskStore

class AuthSettingActivity : BaseActivity() {

    private lateinit var appId: String
    private lateinit var appName: String

    private val tag = "AuthSettingActivity"

    private fun fillListViewData() {
        val listView: ListView = findViewById(R.id.scope_setting_list)
        val authData = readPermissionAuth()
        // An empty result leaves the layouts as the XML defines them.
        if (authData.isEmpty()) {
            return
        }

        runOnUiThread {
            findViewById<LinearLayout>(R.id.empty_content_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.content_Layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.setting_header_tip).text =
                getString(R.string.permissionSettingTip, appName)

            Log.e(tag, "authData = " + authData.size)
            listView.adapter =
                ScopeListAdapter(this@AuthSettingActivity, R.layout.scope_setting_list_item, authData.toMutableList())
        }

    }

    private fun readPermissionAuth(): List<ScopeAuthItem> {
        val authFile =
            AppDiskStore.getAppPath(appId).child("file")
                .child("app-auth.json").toFile()
        // A missing file, a JSON syntax error, a read failure, or a null document or scopeInfo all
        // give an empty list, so fillListViewData changes nothing.
        if (!authFile.exists()) return emptyList()
        return try {
            authFile.inputStream().use {
                val json = String(it.readBytes(), Charsets.UTF_8)
                val gson = Gson()
                val data = gson.fromJson(json, ScopeAuthData::class.java)
                data?.scopeInfo ?: emptyList()
            }
        } catch (e: JsonSyntaxException) {
            Log.e(tag, "parse app-auth.json failed.")
            emptyList()
        } catch (e: IOException) {
            Log.e(tag, "read app-auth.json failed.")
            emptyList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the fields are set before the base class runs; absent
        // extras become empty strings.
        appId = intent.getStringExtra("appId").orEmpty()
        appName = intent.getStringExtra("appName").orEmpty()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_setting)

        val actionBar = findViewById<Toolbar>(R.id.toolbar)
        actionBar.elevation = 0f
        actionBar.title = resources.getString(R.string.mini_app_setting)
        actionBar.setBackgroundDrawable(resources.getDrawable(R.drawable.setting_actionbar_shape))
        setSupportActionBar(actionBar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on a new thread at every resume, so the file is read again each time the screen
        // returns to the foreground.
        Thread(this@AuthSettingActivity::fillListViewData).start()
    }

    /**
     * Maps a scope name to its AuthResult; nothing in this class writes to it, and it is not
     * cleared after sending, so each later stop sends the accumulated entries again.
     */
    val scopesChanged = mutableMapOf<String, AuthResult>()

    override fun onStop() {
        super.onStop()
        val activityName = intent.getStringExtra("activityName") ?: ""
        // Each entry becomes key:result and entries are joined by commas, e.g. two entries give
        // "a:R1,b:R2" using AuthResult's string form.
        val scopeStr = scopesChanged.entries.joinToString(",") {
            "${it.key}:${it.value}"
        }
        // Sent only when a scope changed; nothing is sent when there is no sender.
        if (scopesChanged.isEmpty()) return
        ServiceHelper.sender?.updatePermissions(activityName, scopeStr)
    }
}
