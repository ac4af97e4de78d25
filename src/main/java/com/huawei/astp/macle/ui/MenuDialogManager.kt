/*
 * Builds and drives the bottom menu dialog for a running mini app inside a host Activity. init()
 * inflates the layout, wires the title, reload, settings, rating, cancel and custom item rows, and
 * places the window; showDialog() shows it and starts a background query that refreshes the logo
 * and rating. miniAppInfo is the shared state: its setter updates the title and appRating, and the
 * click handlers read it to fill intents and the JSON sent to the SDK event handler. Custom items
 * must be added before init(), which builds their rows only once, and init() must run before
 * showDialog(), which looks up views in the content view.
 */
package com.huawei.astp.macle.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.MacleAppInfo
import com.huawei.astp.macle.model.MenuClickData
import com.huawei.astp.macle.model.MenuDialogSettings
import com.huawei.astp.macle.model.MiniAppInfo
import com.huawei.astp.macle.model.MiniAppResponseInfo
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleMenuItem
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.JsonUtil
import com.huawei.astp.macle.util.MacleApiRequests
import com.huawei.astp.macle.util.PageUrlUtil
import org.json.JSONObject

/**
 * clazz is the activity class the dialog works for: the detail screen gets it as an extra, the
 * settings screen gets its name, and reload relaunches it.
 */
class MenuDialogManager(
    val activity: Activity,
    val appId: String,
    val appName: String,
    val settings: MenuDialogSettings,
    private val clazz: Class<out Activity>,
) {
    private val tag: String = "MenuDialogManager"
    /**
     * Created with no content; until init() calls setContentView, findViewById on it finds
     * nothing.
     */
    private var dialog: Dialog = Dialog(activity, R.style.MacleDialogTheme)
    var miniAppInfo: RsMiniAppInfo? = null
        set(value) {
            // The setter also runs for the placeholder set in init() and for the info fetched in
            // initRatingScore.
            field = value
            // The title view only exists once the content view has been set
            val appNameTextView: TextView? = dialog.findViewById(R.id.menu_title)
            appNameTextView?.text = value?.appName
            // A null value leaves appRating as it was; otherwise the float becomes text, e.g. 4.5f
            // gives "4.5".
            if (value != null) {
                appRating = value.rating.toString()
            }
        }
    var defaultAppLogo: String = ""
    val menuItems: ArrayList<MacleMenuItem> = arrayListOf()
    /**
     * "5.0" works as a marker for no real rating: initRatingScore skips writing the score while
     * appRating equals it.
     */
    var appRating: String = "5.0"
    var appType: String = MiniAppType.MACLE.value

    /**
     * Falls back to defaultAppLogo when miniAppInfo is null or its appLogo is null or empty.
     */
    private fun getAppLogo(): String {
        return if (TextUtils.isEmpty(miniAppInfo?.appLogo)) {
            defaultAppLogo
        } else {
            miniAppInfo?.appLogo.toString()
        }
    }

    /**
     * Fills the logo and score from cached values first, then fetches the latest app info on a new
     * thread and fills them again.
     */
    private fun initRatingScore(ratingScoreTextView: TextView) {
        val appLogoImageView: ImageView = dialog.findViewById(R.id.mini_app_logo)
        val appLogo = getAppLogo()
        if (!TextUtils.isEmpty(appLogo)) {
            Glide.with(activity).load(appLogo).into(appLogoImageView)
        }
        // init() sets rating 5.0f, which gives "5.0", so the cached score is written only when an
        // earlier fetch set a different rating, e.g. 4.2f shows "4.2" right away.
        if ("5.0" != appRating) {
            if (settings.showRating) {
                ratingScoreTextView.text = appRating
            }
        }

        // 查询应用评分
        Thread {
            MacleApiRequests.requestLatestVersion(appId, object : MacleRequest.Callback {
                override fun onSuccess(response: String) {
                    // The "data" field is read as a string and parsed again; when it is missing,
                    // optString gives an empty string, Gson returns null, and the check below logs
                    // and stops.
                    val info: MiniAppResponseInfo? = Gson().fromJson(
                        JSONObject(response).optString("data", ""), MiniAppResponseInfo::class.java
                    )
                    if (info?.data == null) {
                        Log.e(tag, "query mini app info failed. response invalid!")
                        return
                    }
                    // Posted to the UI thread because the setter touches the title view. The post
                    // at 99 is queued after it, so getAppLogo() there already sees the new info.
                    activity.runOnUiThread { miniAppInfo = info.data }
                    // This check comes after the assignment is posted, so the model is still
                    // updated for a finishing activity; only the logo and score views are skipped.
                    if (activity.isFinishing || activity.isDestroyed) {
                        Log.d(tag, "onSuccess activity is destroyed")
                        return
                    }

                    activity.runOnUiThread {
                        val latestAppLogo = getAppLogo()
                        if (!TextUtils.isEmpty(latestAppLogo)) {
                            Glide.with(activity).load(latestAppLogo).into(appLogoImageView)
                        }
                        if (settings.showRating) {
                            ratingScoreTextView.text = miniAppInfo?.rating.toString()
                        }
                    }
                }

                override fun onFail(errorCode: Int, errorMsg: String) {
                    Log.e(tag, "query mini app rating failed.")
                }
            })
        }.start()
    }

    /**
     * Replaces the list rather than appending to it.
     */
    fun addCustomMenuItems(menuItems: List<MacleMenuItem>) {
        this.menuItems.clear()
        this.menuItems.addAll(menuItems)
    }

    fun init() {
        miniAppInfo = RsMiniAppInfo(
            appId,
            appName,
            "",
            defaultAppLogo,
            "",
            "ACTIVE",
            "",
            5.0f,
            null,
            "",
            "",
            "",
            null,
            "",
        )
        val toolbarRoot = View.inflate(activity, R.layout.toolbar_menu, null)
        dialog.setContentView(toolbarRoot)
        if (settings.enableAccessToAppletDetail) {
            dialog.findViewById<ImageView>(R.id.detail_arrow).visibility = View.VISIBLE
        } else {
            dialog.findViewById<ImageView>(R.id.detail_arrow).visibility = View.GONE
        }
        dialog.findViewById<TextView>(R.id.menu_title).text = appName
        // A click on the title row does nothing unless detail access is enabled.
        dialog.findViewById<LinearLayout>(R.id.title_layout)
            .setOnClickListener {
                if (!settings.enableAccessToAppletDetail) {
                    return@setOnClickListener
                }
                val intent = Intent(activity, MacleMiniAppDetailActivity::class.java)
                val appInfo = miniAppInfo
                if (null != appInfo) {
                    val bundle = Bundle()
                    bundle.putParcelable("appInfo", appInfo)
                    intent.putExtras(bundle)
                }
                intent.putExtra("activityClass", clazz)
                // The detail screen gets a copy of the settings with detail access turned off, so
                // its own menu cannot open another detail screen.
                intent.putExtra(
                    "menuDialogSettings",
                    MenuDialogSettings(
                        enableAccessToAppletDetail = false,
                        showRefreshing = settings.showRefreshing,
                        showRating = settings.showRating
                    )
                )
                intent.putExtra("type", appType)
                // The menuItems extra is left out when there are no custom items.
                if (menuItems.isNotEmpty()) {
                    intent.putExtra("menuItems", menuItems)
                }
                activity.startActivity(intent)
                dialog.dismiss()
            }

        dialog.findViewById<LinearLayout>(R.id.menu_reload)
            .also { it.visibility = if (settings.showRefreshing) View.VISIBLE else View.GONE }
            .setOnClickListener {
                // The registry is keyed by the host activity's class name.
                val mLastActivityName = activity.javaClass.name
                val macleApp = ActivityAppRegistry.getApp(mLastActivityName)
                // Inside a MaBaseActivity, an app marked INACTIVE gets the error view, and any
                // other status clears the frame and opens the mini program again. Nothing happens
                // when no app is registered.
                if (activity is MaBaseActivity) {
                    if (macleApp != null) {
                        if (TextUtils.equals(macleApp.appStatus, "INACTIVE")) { // 当前小程序为下架应用
                            val errorText =
                                activity.getString(R.string.macle_mini_program_inactive_tips)
                            (activity as MaBaseActivity).showErrorView(
                                errorText, macleApp.appName
                            )
                        } else {
                            (activity as MaBaseActivity).frameLayout.removeAllViews()
                            (activity as MaBaseActivity).openMiniProgram()
                        }
                    }
                } else {
                    // Any other activity relaunches clazz, brought to the front with a "reload"
                    // extra, but only for a registered app that is not INACTIVE.
                    if (macleApp != null && !TextUtils.equals(macleApp.appStatus, "INACTIVE")) {
                        val intent = Intent(activity, clazz)
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent.putExtra("reload", true)
                        activity.startActivity(intent)
                    }
                }
                // The dialog is dismissed on every path, even when nothing was reloaded.
                dialog.dismiss()
            }

        dialog.findViewById<LinearLayout>(R.id.menu_setting)
            .setOnClickListener {
                val intent = Intent(activity, AuthSettingActivity::class.java)
                intent.putExtra("appId", appId)
                // Prefers the name from miniAppInfo over the constructor's appName.
                intent.putExtra("appName", miniAppInfo?.appName ?: appName)
                intent.putExtra("activityName", clazz.name)
                activity.startActivity(intent)
                dialog.dismiss()
            }

        dialog.findViewById<LinearLayout>(R.id.menu_rating)
            .also {
                it.visibility = if (settings.showRating) View.VISIBLE else View.GONE
            }
            .setOnClickListener {
                val intent = Intent(activity, RatingActivity::class.java)
                intent.putExtra("appId", appId)
                intent.putExtra("appName", miniAppInfo?.appName ?: appName)
                intent.putExtra("appLogo", getAppLogo())
                // NEW_DOCUMENT lets the rating screen open as its own document task rather than
                // inside the host's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                activity.startActivity(intent)
                dialog.dismiss()
            }
        // 添加自定义选项
        menuItems.forEach { menuItem ->
            val toolbarItemView = ToolbarItemView(
                activity,
                menuItem.menuIconResourceId,
                menuItem.menuName,
            )
            // The custom area stays hidden unless at least one item exists, because only this loop
            // makes it visible.
            val customLayout = toolbarRoot.findViewById<LinearLayout>(R.id.menu_custom_layout)
            customLayout.visibility = View.VISIBLE
            customLayout.addView(toolbarItemView)
            toolbarItemView.setOnClickListener {
                // Dismissed before the page path is read and the event is sent.
                dialog.dismiss()
                var path = ""
                (activity as? MaBaseActivity)?.frameLayout?.let { flayout ->
                    if (flayout.childCount > 0) {
                        // The path comes from the topmost page, which is the last child of
                        // frameLayout. Legacy apps use the web view URL, and other apps use
                        // pagePath. The path stays empty when no page is open, the web view has
                        // no URL yet, or the activity is not a MaBaseActivity.
                        val topPage = (flayout.getChildAt(flayout.childCount - 1)) as BasePage
                        val pageUrl = if (appType == MiniAppType.LEGACY.value) topPage.currentWebView.url else topPage.pagePath
                        // The app object used to make the URL relative is built from the current
                        // miniAppInfo, with an empty version id when there is no main package.
                        if (pageUrl != null) path = PageUrlUtil.relativeToAppPath(
                            pageUrl,
                            MacleAppImpl(
                                MacleAppInfo(miniAppInfo!!.appId,
                                    miniAppInfo!!.appName,
                                    miniAppInfo!!.mainPackage?.mappVersionId ?: ""
                                )
                            )
                        )
                    }
                }
                // Flattens miniAppInfo into the event model, using an empty string or 5.0f
                // wherever it has no value.
                val menuInfo = MiniAppInfo(miniAppInfo?.appId ?: "",
                    miniAppInfo?.appName ?: "",
                    miniAppInfo?.appSlogan ?: "",
                    miniAppInfo?.appLogo ?: "",
                    miniAppInfo?.appDesc ?: "",
                    miniAppInfo?.status ?: "",
                    miniAppInfo?.version ?: "",
                    miniAppInfo?.rating ?: 5.0f,
                    miniAppInfo?.mainPackage?.mappVersionId ?: "",
                    miniAppInfo?.createTime ?: "",
                    miniAppInfo?.modifyTime ?: "",
                    miniAppInfo?.ownerName ?: "")

                // The app info and the page path go to the SDK event handler as one JSON string,
                // together with the clicked item's menuId.
                val menuClickData = MenuClickData(menuInfo, path)
                val data: String = JsonUtil.getGson().toJson(menuClickData)
                (SdkInstanceHolder.getCurrentInstance().eventHandler).onMenuItemClicked(
                    activity, menuItem.menuId, data
                )
            }
        }

        val window = dialog.window
        // Anchors the dialog at the bottom, full width, with its height following the content.
        window?.run {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.main_menu_animStyle)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.setCanceledOnTouchOutside(true)

        //取消按钮
        val btnExit = dialog.findViewById<Button>(R.id.toolbar_menu_cancel)
        // The cancel button only dismisses the dialog.
        btnExit.setOnClickListener { dialog.dismiss() }
    }

    fun showDialog() {
        // The dialog is shown before the score view is looked up. Each call starts a new fetch
        // thread.
        dialog.show()
        val ratingScoreTextView: TextView = dialog.findViewById(R.id.rating_score_text)
        initRatingScore(ratingScoreTextView)
    }
}
