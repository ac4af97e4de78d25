/*
 * Shows a mini app's logo, name, description, developer and rating from the "appInfo" extra, with
 * a toolbar whose menu opens a MenuDialogManager. onCreate sets the layout and toolbar before
 * initView, which needs the inflated views. initView builds the menu manager from intent extras,
 * fills the labels and wires the buttons; if the extras or appInfo are absent it returns early,
 * leaving the labels unfilled and the manager null, so toolbar menu clicks do nothing.
 */
package com.huawei.astp.macle.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.MenuDialogSettings
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleMenuItem

class MacleMiniAppDetailActivity : BaseActivity() {
    private var menuDialogManager: MenuDialogManager? = null

    private fun initView() {
        val bundle = intent.extras ?: return
        val miniAppInfo = bundle.getParcelable<RsMiniAppInfo>("appInfo") ?: return
        val activityClass = intent.getSerializableExtra("activityClass")
        // activityClass and menuDialogSettings are read as serializable extras and cast to the
        // types MenuDialogManager takes.
        val menuDialogSettings = intent.getSerializableExtra("menuDialogSettings") as MenuDialogSettings

        // Initialize the popup menu manager for the mini app
        val type = intent.getStringExtra("type")?:MiniAppType.MACLE.value
        menuDialogManager = MenuDialogManager(
            this,
            miniAppInfo.appId,
            miniAppInfo.appName,
            menuDialogSettings,
            activityClass as Class<out Activity>
        ).apply {
            defaultAppLogo = miniAppInfo.appLogo
            appType = type
            if (intent.hasExtra("menuItems")) {
                val menuItemData = intent.getParcelableArrayListExtra<MacleMenuItem>("menuItems")
                if (menuItemData != null) {
                    addCustomMenuItems(menuItemData)
                }
            }
            init()
        }

        val iconImage = findViewById<ImageView>(R.id.mini_app_logo)
        // The logo loads only when appLogo is non-null; otherwise the layout's own image stays.
        if (miniAppInfo.appLogo != null) {
            Glide.with(this).load(miniAppInfo.appLogo).into(iconImage)
        }

        // Set the app labels
        val appNameText = findViewById<TextView>(R.id.app_name)
        val appIntroduceText = findViewById<TextView>(R.id.app_introduce)
        val appDeveloperText = findViewById<TextView>(R.id.app_developer)

        appNameText.text = miniAppInfo.appName
        // An empty or null description hides its line rather than showing blank text.
        if (TextUtils.isEmpty(miniAppInfo.appDesc)) {
            appIntroduceText.visibility = View.GONE
        } else {
            appIntroduceText.text = miniAppInfo.appDesc
        }
        appDeveloperText.text = miniAppInfo.ownerName
        // Configure the rating score
        val scoreText = findViewById<View>(R.id.rating_score_text) as TextView
        scoreText.text = miniAppInfo.rating.toString()
        val goToAppButton = findViewById<Button>(R.id.go_to_app_button)
        // The button only closes this screen; it starts nothing itself.
        goToAppButton.setOnClickListener {
            finish()
        }

        // Opens DetailMoreInfoActivity with the same appInfo under the same "appInfo" key.
        findViewById<LinearLayout>(R.id.more_info_layout).setOnClickListener {
            val intent = Intent(this@MacleMiniAppDetailActivity, DetailMoreInfoActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("appInfo", miniAppInfo)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_macle_mini_app_detail)

        // Initialize toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.elevation = 0F
        toolbar?.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Any toolbar menu item opens the menu dialog, and the handler reports the click as
        // consumed.
        toolbar.setOnMenuItemClickListener {
            menuDialogManager?.showDialog()
            true
        }
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.detail_toolbar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow enabled in onCreate closes the screen; other items go to the superclass.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
