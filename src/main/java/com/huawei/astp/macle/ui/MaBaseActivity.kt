/*
 * Runs one mini program inside an activity. onCreate reads the launch extras, lets subclasses set
 * up the SDK environment, inflates the layout and binds WorkService over a binder. It then creates
 * MacleAppImpl and starts a presenter's launch; the presenter reports back through the changeTo*,
 * openFail and download*Fail callbacks, which switch between the loading, error and content views
 * on the main thread. Once pages run, the public methods drive the navigation bar, capsule,
 * toasts, camera, map, video and cover views by delegating to helpers made in initAdvancedView.
 * Lifecycle callbacks pass show, hide and memory events to the engine, and onDestroy undoes the
 * bindings. Many fields are lateinit and onCreate can return early when the app info extra is
 * missing, so teardown checks isInitialized before each step.
 */
package com.huawei.astp.macle.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils

import com.bumptech.glide.Glide
import com.huawei.astp.macle.IMessageReceiver
import com.huawei.astp.macle.IMessageSender
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.listener.NetworkChangeReceiver
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.engine.XunMengPage
import com.huawei.astp.macle.event.AppHideEvent
import com.huawei.astp.macle.event.AppShowEvent
import com.huawei.astp.macle.event.MemoryWarningEvent
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.log.OperationLogger
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.AppVisitRegistry
import com.huawei.astp.macle.manager.ServiceConfigManager
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.MacleAppInfo
import com.huawei.astp.macle.model.MenuDialogSettings
import com.huawei.astp.macle.model.OpenTypeEnum
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.model.ViewPositionInfo
import com.huawei.astp.macle.presenter.BasePresenter
import com.huawei.astp.macle.presenter.PresenterFactory
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleSettings
import com.huawei.astp.macle.sdk.MiniAppExitMode
import com.huawei.astp.macle.sdkimpl.SdkEnvironment
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.secure.WhiteListManager
import com.huawei.astp.macle.service.WorkService
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.map.MaGoogleMap
import com.huawei.astp.macle.ui.refreshcomponent.MacleCircularProgressDrawable
import com.huawei.astp.macle.ui.video.MaVideoPlayer
import com.huawei.astp.macle.util.CallbackUtil
import com.huawei.astp.macle.util.ColorUtil
import com.huawei.astp.macle.util.DisplayUtil
import com.huawei.astp.macle.util.LocaleUtil
import com.huawei.astp.macle.util.MainThreadUtil
import com.huawei.astp.macle.util.PagePathResolver
import com.huawei.astp.macle.util.PermissionUtil
import com.huawei.astp.macle.util.location.LocationObserver

import java.io.FileNotFoundException

import org.json.JSONObject

open class MaBaseActivity : BaseActivity(), MacleGui, OpenUIOperation {
    /**
     * Open so that subclasses can supply their own log tag for the Log calls in this class.
     */
    open var TAG = "[MaBaseActivity]"
    /**
     * Bound to the main looper, so the work openMiniProgram posts here always runs on the UI
     * thread, whatever thread calls it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Logo URL taken from the remote app info in refreshData and loaded later by refreshLogo; it
     * stays empty until refreshData runs.
     */
    private var queryAppLogo = ""

    private var startY: Int? = null
    private var endY: Int? = null
    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the activity is started; every picker result goes to handleH5ChooseImage.
     */
    val imageChoose: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleH5ChooseImage(result.resultCode, result.data)
    }
    /**
     * Collects the picked URIs and hands them to the top page's current web view. If the result is
     * not RESULT_OK or the intent is null, the list stays empty, and an empty array is still
     * passed on.
     */
    private fun handleH5ChooseImage(resultCode: Int, data: Intent?) {
        var uris = mutableListOf<Uri>()
        if (resultCode == RESULT_OK && data != null) {
            val clipData = data.clipData
            // A multi-select result arrives in clipData, for example three images as itemCount 3,
            // giving three URIs. A single pick comes only in data, which adds at most one URI.
            if (clipData != null) {
                for (index in 0..<clipData.itemCount) {
                    val item = clipData.getItemAt(index)
                    uris.add(item.uri)
                }
            } else {
                val uri = data.data
                if (uri != null) {
                    uris.add(uri)
                }
            }
        }

        ViewEngine.findTopPage(this)?.getCurrentWebView()?.onFileChosen(uris.toTypedArray())
    }

    /**
     * Set in onCreate only after the app info extra is found; lifecycle methods test isInitialized
     * because an early return in onCreate leaves it unset.
     */
    override lateinit var maApp: MacleAppImpl

    /**
     * Starts true and is cleared only when the service itself asks this activity to finish, so
     * onDestroy then skips sending destroyActivity back to the service.
     */
    private var isActiveShutdown = true
    /**
     * Binder stub registered with WorkService in onServiceConnected and unregistered in onDestroy;
     * calls from another process arrive on binder threads, not on the main thread.
     */
    private val messageReceiver = object : IMessageReceiver.Stub() {
        override fun onActivityDestroy(activityClassName: String) {
        }

        override fun finishActivity(activityClassName: String?) {
            // Acts only when the requested name equals this activity's own activityClassName
            // extra, so other mini program activities ignore the request.
            if (this@MaBaseActivity.activityClassName == activityClassName) {
                this@MaBaseActivity.isActiveShutdown = false
                finishAndRemoveTask()
            }
        }

        // scopeids is a comma list of scope:value pairs. For example "a:ALLOW,b:DENY" grants scope
        // a and denies scope b through the engine's permission manager; any other value is only
        // logged.
        override fun updatePermissions(activityClassName: String, scopeids: String) {
            if (this@MaBaseActivity.activityClassName != activityClassName) {
                return
            }
            val scopes = scopeids.split(",")
            for (scope in scopes) {
                val list = scope.split(":")
                val value = list[1]

                if (value == "ALLOW") {
                    maApp.engine?.let {
                        it.permissionManager?.updateScopeAuth(list[0], AuthResult.ALLOW)
                    }
                } else if (value == "DENY") {
                    maApp.engine?.let {
                        it.permissionManager?.updateScopeAuth(list[0], AuthResult.DENY)
                    }
                } else {
                    Log.i(TAG, scope)
                }
            }
        }

        override fun callBackResult(callbackKey: String?, callbackInfo: CallbackInfo?, isSuccess: Boolean) {
        }
    }
    /**
     * Proxy to WorkService: null until onServiceConnected succeeds, and set back to null by
     * deathRecipient when the service process dies.
     */
    internal var messageSender: IMessageSender? = null
    /**
     * Taken from the launch extra, or empty when absent; it is the key for ActivityAppRegistry,
     * the "time" preferences entry and every message to the service.
     */
    private lateinit var activityClassName: String
    /**
     * Activity that exitMiniProgram brings back to the front; it is empty when the launch intent
     * lacks it.
     */
    private lateinit var hostActivityClassName: String
    private lateinit var miniProgramFrameBase: FrameLayout
    private lateinit var openPresenter: BasePresenter
    private lateinit var openType: OpenTypeEnum
    /**
     * Seeded from the launch intent, then overwritten by any page window that sets canBackToHome;
     * onBackPressed reads it to decide between going home and closing.
     */
    private var canBackToHome = false
    /**
     * Last hex background color that was applied; setNavigationBarColor animates from it, and
     * navigationBarSettings uses it to pick dark or light icons.
     */
    private var navigationBarBackgroundColor: String? = null
    private lateinit var navigationbarTitle: TextView
    private lateinit var navBar: LinearLayout
    private lateinit var back: ImageView
    private lateinit var home: ImageView
    private lateinit var toolbarMenu: ImageView
    /**
     * Launch page URL. jumpToHomePage clears it and onNewIntent compares against it, so the view
     * layer restarts only when a different URL arrives.
     */
    var startPageUrl = ""
        private set
    var pageParams = ""
        private set
    /**
     * Defaults to true from the intent and can be overridden per page; setBackAndHomeVisible only
     * shows the home button for a lone non-entry page when it is true.
     */
    private var isShowHomeButton = true

    private lateinit var menuDialogManager: MenuDialogManager

    private lateinit var videoPlayer: MaVideoPlayer
    private lateinit var camera: MaCamera
    private lateinit var snackBar: MaSnackBar
    /**
     * Created and registered in initAdvancedView; onDestroy unregisters it and tolerates it never
     * having been registered.
     */
    private var intentFilter: IntentFilter? = null
    private var networkChangeReceiver: NetworkChangeReceiver? = null

    private lateinit var map: MaGoogleMap

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var macleSettings: MacleSettings
    private lateinit var coverViewManager: MaCoverViewManager
    private lateinit var coverImageManager: MaCoverImageManager
    private lateinit var locationObserver: LocationObserver
    /**
     * Public so that sensor code elsewhere can store what it registered; onDestroy unregisters the
     * listener from the manager.
     */
    var sensorManager: SensorManager? = null
    var sensorListener: SensorEventListener? = null


    /**
     * For actions other than DOWN and MOVE, it dispatches to the window and falls back to
     * onTouchEvent, as the base class does. For DOWN and MOVE, a touch outside a focused EditText
     * first hides the soft keyboard and clears the focus, then dispatch continues as normal.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action != MotionEvent.ACTION_DOWN && ev.action != MotionEvent.ACTION_MOVE) {
            return if (!window.superDispatchTouchEvent(ev)) {
                onTouchEvent(
                    ev
                )
            } else {
                true
            }
        }
        var v = currentFocus
        if (isShouldHideInput(v, ev)) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is only hidden when the input method manager reports itself active, so
            // no hide request goes out when no keyboard session exists.
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(v!!.windowToken, 0)
            }
            //释放焦点View的引用
            Handler().postDelayed(Runnable { v = null }, 20)
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. The bounds are strict, so a touch exactly on an edge counts as outside. Example:
     * a field at (0,100) sized 300x50 keeps focus for a touch at (150,120), but a touch at
     * (150,200) clears focus and returns true.
     */
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val leftTop = intArrayOf(0, 0)
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            if (event.x > left && event.x < right && event.y > top && event.y < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false
            } else {
                //使EditText触发一次失去焦点事件
                v.isFocusable = false
                // Turning focusable-in-touch-mode back on also makes the view focusable again, so
                // the field can take focus on a later tap after clearFocus.
                v.isFocusableInTouchMode = true
                v.clearFocus()
                return true
            }
        }
        return false
    }

    /**
     * Lets the layout extend under a transparent status bar and sizes navBarView to the status bar
     * height. The height is changed on the existing layout params without calling setLayoutParams,
     * which takes effect only because this runs from onCreate before the first layout pass.
     */
    private fun makeStatusBarTransparent() {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val option = this.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        this.window.decorView.systemUiVisibility = option
        this.window.statusBarColor = Color.TRANSPARENT
        val nav = findViewById<View>(R.id.navBarView)
        val layoutParams = nav.layoutParams
        layoutParams.height = getStatusBarHeight()
    }
    /**
     * Reads the framework dimen status_bar_height; if the framework has no such resource, the id
     * is 0 and the method returns 0.
     */
    private fun getStatusBarHeight(): Int {
        var statusBarHeight = 0
        // 获取status_bar_height该资源ID
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelOffset(resourceId)
        }
        return statusBarHeight
    }
    /**
     * A color counts as dark when its relative luminance is below 0.5, so "#000000" (luminance 0)
     * is dark and "#ffffff" (luminance 1) is not. A null color is passed to parseHexColor as an
     * empty string.
     */
    private fun isNavColorDark(color: String?): Boolean {
        return ColorUtils.calculateLuminance(ColorUtil.parseHexColor(color ?: "")) < 0.5
    }

    /**
     * Compares the top page's resolved path with the engine config's entry page path;
     * TextUtils.equals also returns true when both are null.
     */
    private fun isCurrentHome(): Boolean {
        val topPage = ViewEngine.findTopPage(this)
        val currentPagePath = topPage?.pagePath?.let { PagePathResolver.resolvePagePath(it) }
        val homePagePath = this.maApp.engine?.config?.entryPagePath
        return TextUtils.equals(homePagePath, currentPagePath)
    }

    /**
     * Runs on the main thread because presenter callbacks may arrive from a background thread; it
     * reports MINI_PROGRAM_DEPRECATE and closes the mini program.
     */
    override fun changeToDeprecatedView() {
        MainThreadUtil.runOnMainThread {
            exitMiniProgram(CallbackCodeEnum.MINI_PROGRAM_DEPRECATE.value, getString(R.string.macle_mini_program_deprecate))
        }
    }

    /**
     * Shows the inactive message in place of content and still wires the menu button. It then
     * reports MINI_PROGRAM_INACTIVE under the appId plus "_start" key, the same key that
     * exitMiniProgram(code, msg) and openMiniProgram's failure path use.
     */
    override fun changeToInactiveView() {
        MainThreadUtil.runOnMainThread {
            initToolBarMenuAction(maApp.appLogo)
            showErrorView(getString(R.string.macle_mini_program_inactive_tips), maApp.appName)
            SdkInstanceHolder.getCurrentInstance().dispatchCallback(maApp.appId + "_start", CallbackInfo(CallbackCodeEnum.MINI_PROGRAM_INACTIVE.value, getString(R.string.macle_mini_program_inactive)), false)
        }
    }

    /**
     * Same error screen as the inactive case, but no callback is sent to the host.
     */
    override fun changeToHostUnavailableView() {
        MainThreadUtil.runOnMainThread {
            initToolBarMenuAction(maApp.appLogo)
            showErrorView(getString(R.string.macle_mini_program_hostApp_unavailable), maApp.appName)
        }
    }

    /**
     * Makes the same view switch as openMiniProgram but does not call startInGui; both look up the
     * loading view and frame by id and skip any that are missing.
     */
    override fun changeToOpenView() {
        MainThreadUtil.runOnMainThread {
            val loadingView = findViewById<ConstraintLayout>(R.id.mini_program_loading_view)
            if (loadingView != null) {
                loadingView.visibility = View.GONE
            }
            val frame = findViewById<FrameLayout>(R.id.mini_program_frame_base)
            if (frame != null) {
                frame.visibility = View.VISIBLE
            }
            navBar.visibility = View.VISIBLE
            initToolBarMenuAction(maApp.appLogo)
        }
    }

    override fun changeToQrCodeExpiredView() {
        MainThreadUtil.runOnMainThread {
            showErrorView(getString(R.string.macle_qrcode_expired), maApp.appName)
        }
   }

    /**
     * True only after navigationBarSettings hid the bar for a page whose navigationStyle is
     * "custom".
     */
    fun isNavigationBarHidden(): Boolean {
        return navBar.visibility == View.GONE
    }

    /**
     * Hook for subclasses that onCreate calls before super.onCreate and before the app info check,
     * so it runs even when the activity then finishes at once.
     */
    open fun initMacleSdkEnvironment(eventHandler: MacleEventHandler, macleSettings: MacleSettings) {

    }

    /**
     * Hook for subclasses that onCreate calls after the presenter's launch has started and before
     * the menu is set up.
     */
    open fun initProcessProperty(macleAppInfo: MacleAppInfo) {

    }

    override fun changeToDeviceControlView() {
       MainThreadUtil.runOnMainThread {
           val errMsg = getString(R.string.macle_mini_program_user_exceed_limit)
           showErrorView(errMsg, maApp.appName)
       }
    }

    fun onVideoActionChange(param: JSONObject) {
        videoPlayer.onActionChange(param)
    }

    /**
     * Returns the application context, not the activity; it is used here only to look up strings.
     */
    fun getCurrentContext():Context{
        return applicationContext
    }

    fun updateVideoPlayer(param: JSONObject) {
        videoPlayer.updateVideoPlayer(param)
    }

    /**
     * Clearing startPageUrl means a later onNewIntent carrying the original launch URL counts as a
     * change again. Removing every page view and hiding error_view lets the engine's restarted
     * view layer start from an empty frame.
     */
    fun jumpToHomePage() {
        startPageUrl = ""
        getFrameLayout().removeAllViews()
        findViewById<ConstraintLayout>(R.id.error_view).visibility = View.GONE
        maApp.engine?.startViewLayer()
    }

    /**
     * Shows a short toast and then exits with APP_FILE_ERROR through exitMiniProgram(code, msg),
     * which sends the start callback and finishes the task.
     */
    override fun openFail() {
        MainThreadUtil.runOnMainThread {
            val msg = getCurrentContext().getString(R.string.appletFileException)
            Toast.makeText(this, msg,Toast.LENGTH_SHORT).show()
            exitMiniProgram(CallbackCodeEnum.APP_FILE_ERROR.value, msg)
        }
    }

    /**
     * Reveals the content frame and navigation bar and then starts the app in this GUI. A
     * FileNotFoundException from startInGui reports APP_FILE_ERROR under the start key; unlike
     * openFail, the activity stays open.
     */
    fun openMiniProgram() {
        handler.post {
            try {
                val loadingView = findViewById<ConstraintLayout>(R.id.mini_program_loading_view)
                if (loadingView != null) {
                    loadingView.visibility = View.GONE
                }
                val frame = findViewById<FrameLayout>(R.id.mini_program_frame_base)
                if (frame != null) {
                    frame.visibility = View.VISIBLE
                }
                navBar.visibility = View.VISIBLE
                initToolBarMenuAction(maApp.appLogo)
                maApp.startInGui(this)
            } catch (e: FileNotFoundException) {
                val msg = getCurrentContext().getString(R.string.appletFileException)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                SdkInstanceHolder.getCurrentInstance().dispatchCallback(maApp.appId + "_start", CallbackInfo(CallbackCodeEnum.APP_FILE_ERROR.value, msg), false)
            }
        }
    }

    fun setZoom(param: JSONObject, callback: MacleJsCallback?) {
        camera.setZoom(param, callback)
    }

    /**
     * The callback reports "updateCamera: ok" as soon as camera.updateCamera returns without
     * throwing; no result from the camera is checked.
     */
    fun updateCamera(param: JSONObject, callback: MacleJsCallback?) {
        camera.updateCamera(param)
        callback?.success(JSONObject().put("errMsg", "updateCamera: ok"))
    }

    fun removeCoverImages() {
        coverImageManager.removeCoverImages()
    }

    fun removeCoverViews() {
        coverViewManager.removeCoverViews()
    }

    fun updateCoverView(param: JSONObject) {
        coverViewManager.updateCoverView(param)
    }

    fun insertCoverView(param: JSONObject) {
        coverViewManager.createCoverView(param)
    }

    fun insertCoverImage(param: JSONObject) {
        coverImageManager.createCoverImage(param)
    }

    /**
     * The height is in pixels; calling setLayoutParams again requests a new layout, so the frame
     * resizes at once.
     */
    fun setWebviewHeight(height: Int) {
        val frameLayout = findViewById<FrameLayout>(R.id.mini_program_frame_base)
        val layoutParams = frameLayout.layoutParams
        layoutParams.height = height
        frameLayout.setLayoutParams(layoutParams)
    }

    /**
     * Called only for configuration changes the activity handles itself; it re-applies the
     * orientation of a visible video player.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        videoOritation()
    }

    /**
     * Does nothing unless the video view is visible. A landscape configuration calls
     * makeLandscape, and every other orientation value calls makePortrait.
     */
    private fun videoOritation() {
        if (!videoPlayer.isVideoViewVisible()){
            Log.d(TAG, "on configuration changed")
            return
        }
        val rotation = resources.configuration.orientation
        if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
            videoPlayer.makeLandscape()
        } else {
            videoPlayer.makePortrait()
        }
    }

    fun moveToLocation(param: JSONObject, callback: MacleJsCallback?) {
        map.moveToLocation(param, callback)
    }

    fun updateMap(param: JSONObject, callback: MacleJsCallback?) {
        map.updateMap(param, callback)
    }

    /**
     * Measures the capsule button in window coordinates and converts each value to dp. The values
     * are passed as width, height, top, left plus width, top plus height and left. Example: with
     * pixels halved to dp, a 174x64 px button at (800,100) gives 87, 32, 50, 487, 82, 400.
     */
    fun getMenuButtonRect(): ViewPositionInfo {
        val view: ConstraintLayout = findViewById(R.id.toolbar_btn)
        val intArray: IntArray = IntArray(2)
        view.getLocationInWindow(intArray)
        val density: DisplayUtil = DisplayUtil
        val width: Int = density.pxToDp(this, view.width.toFloat())
        val height: Int = density.pxToDp(this, view.height.toFloat())
        val top: Int = density.pxToDp(this, intArray[1].toFloat())
        val left: Int = density.pxToDp(this, intArray[0].toFloat())
        return ViewPositionInfo(
            width, height,
            top, left + width,
            top + height, left
        )
    }

    override fun getFrameLayout(): FrameLayout {
        return miniProgramFrameBase
    }

    /**
     * Must run after setContentView because it looks up macle_base. The network receiver and the
     * location observer it registers are undone in onDestroy.
     */
    private fun initAdvancedView() {
        videoPlayer = MaVideoPlayer(this)
        camera = MaCamera(this)
        snackBar = MaSnackBar(this)
        initNetworkChangeReceiver()

        map = MaGoogleMap(this)
        val activityMacleBase = findViewById<RelativeLayout>(R.id.macle_base)!!
        coverViewManager = MaCoverViewManager(this, activityMacleBase)
        coverImageManager = MaCoverImageManager(this, activityMacleBase)

        locationObserver = LocationObserver(this)
        locationObserver.registerObserver()
    }

    /**
     * Stores the page's background color and any home-button or back-to-home override before
     * anything else. A "custom" navigationStyle then hides the bar and returns without touching
     * the frame rule, title or colors. Otherwise the frame is placed below navBar, and the title,
     * background and icon darkness are applied.
     */
    fun navigationBarSettings(pageWindow: com.huawei.astp.macle.model.Window, isEntryPage: Boolean = false, isPageExist: Boolean = true, currentPagePath: String) {
        val navigationBarTitleText = pageWindow.navigationBarTitleText
        this.navigationBarBackgroundColor = pageWindow.navigationBarBackgroundColor
        val navigationBarTextStyle = pageWindow.navigationBarTextStyle
        val navigationStyle = pageWindow.navigationStyle
        val showHomeButton = pageWindow.showHomeButton
        if (showHomeButton != null) {
            isShowHomeButton = showHomeButton
        }
        val canBackHome = pageWindow.canBackToHome
        if (canBackHome != null) {
            canBackToHome = canBackHome
        }
        if (navigationStyle == "custom") {
            navBar.visibility = View.GONE
            return
        }
        else {
            setBackAndHomeVisible(isEntryPage, isPageExist, currentPagePath)
            navBar.visibility = View.VISIBLE
            val params = miniProgramFrameBase.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.BELOW, R.id.navBar)
            miniProgramFrameBase.layoutParams = params

            navigationbarTitle.text = navigationBarTitleText
            navigationBarBackgroundColor?.let {
                val backgroundColor = ColorUtil.parseHexColor(it)
                navBar.setBackgroundColor(backgroundColor)
            }

            // Any text style other than "black", including null, gives white title text.
            val textColor = if (navigationBarTextStyle == "black") "#000000" else  "#ffffff"
            navigationbarTitle.setTextColor(Color.parseColor(textColor))

            navigationBarBackgroundColor?.let { setTextDark(isNavColorDark(it)) }
        }
    }

    /**
     * Loading and toast share the snack bar, because showLoading(msg, mask) is a toast with the
     * "loading" icon; both hide methods therefore do the same thing.
     */
    fun hideLoading() {
        snackBar.hideToast()
    }

    fun hideToast() {
        snackBar.hideToast()
    }

    /**
     * A null duration falls back to 1500 before it is passed to the snack bar.
     */
    fun showToast(toastTitle: String, icon: String, mask: Boolean, duration: Long?, image: String?) {
        snackBar.showToast(toastTitle, icon, mask, duration ?: 1500, image)
    }

    fun stopRecord(jsonObject: JSONObject, callback: MacleJsCallback?) {
        camera.stopRecord(jsonObject, callback)
    }

    fun startRecord(jsonObject: JSONObject, callback: MacleJsCallback?) {
        camera.onStartRecord(jsonObject, callback)
    }

    fun takePhoto(param: JSONObject, callback: MacleJsCallback?) {
        camera.onTakePhoto(param, callback)
    }

    fun insertCamera(param: JSONObject, callback: MacleJsCallback?) {
        camera.insertCamera(param, callback)
    }

    fun removeCamera() {
        camera.removeCamera();
    }
    fun insertMap(param: JSONObject, callback: MacleJsCallback?) {
        map.insertMap(param, callback)
    }

    fun removeMap(param: JSONObject, callback: MacleJsCallback?) {
        map.removeMap(param, callback)
    }

    fun addMarkers(param: JSONObject, callback: MacleJsCallback?) {
        map.addMarkers(param, callback)
    }

    fun removeMarkers(param: JSONObject, callback: MacleJsCallback?) {
        map.removeMarkers(param, callback);
    }


    fun insertVideoPlayer(param: JSONObject, callback: MacleJsCallback?) {
        videoPlayer.insertVideoPlayer(param, callback)
    }

    fun removeVideoPlayer() {
        videoPlayer.removeVideoPlayer();
    }

    /**
     * Resolves the string resource and always shows the loading toast with a mask.
     */
    fun showLoading(strResourceId: Int) {
        showLoading(resources.getString(strResourceId), true)
    }

    /**
     * Shows the full-screen loading view, not the toast. The spinner, label and logo are rebuilt
     * each call, on the UI thread because callers may be on background threads.
     */
    override fun showLoading() {
        runOnUiThread {
            initLoadingView(macleSettings, maApp.appId, maApp.appName, maApp.appLogo)
            findViewById<ConstraintLayout>(R.id.mini_program_loading_view)?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    fun showLoading(msg: String, mask: Boolean) {
        snackBar.showToast(msg, "loading", mask)
    }

    /**
     * Puts a spinning progress drawable on mini_program_logo, sets the app name, and loads the
     * logo with Glide using the default image as placeholder and error image; an empty logo shows
     * the default image directly.
     */
    @SuppressLint("WrongViewCast")
    private fun initLoadingView(macleSettings:MacleSettings, appId: String, appName: String, appLogo: String) {
        val loadingView = findViewById<ImageView>(R.id.mini_program_logo)
        val drawable = MacleCircularProgressDrawable(this)
        drawable.setStrokeWidth(DisplayUtil.dpToPxFloat(this, 2.0))
        drawable.setCenterRadius(DisplayUtil.dpToPxFloat(this, 30.0))
        drawable.setStrokeCap(Paint.Cap.ROUND)
        drawable.setProgressRotation(1f)
        drawable.setColorSchemeColors(resources.getColor(R.color.loading_mini_program_circle_foreground))
        drawable.start()
        loadingView.setImageDrawable(drawable)
        val appLabel = findViewById<TextView>(R.id.mini_program_label)
        if (appLabel != null) {
            appLabel.setText(appName)
        }
        val appLogoView = findViewById<ImageView>(R.id.mini_program_center)
        //appLogo
        if (!TextUtils.isEmpty(appLogo)) {
            Glide.with(this)
                .load(appLogo)
                .error(R.drawable.macle_logo_default)
                .placeholder(R.drawable.macle_logo_default)
                .into(appLogoView)
        } else {
            appLogoView.setImageResource(R.drawable.macle_logo_default);
        }
    }

    /**
     * Needs back and home to be bound first, which onCreate does just before calling it. It sizes
     * the status bar spacer, starts with dark icons for a light bar, and wires back to
     * onBackPressed, home to jumpToHomePage and close to closeMiniApp.
     */
    private fun initNavigationAndStatusView() {
        val closeClick = findViewById<LinearLayout>(R.id.toolbar_close_click)

        makeStatusBarTransparent()
        val statusBarView = findViewById<View>(R.id.statusBarView)
        val statusBarViewParams = statusBarView.layoutParams
        statusBarViewParams.height = getStatusBarHeight()

        setTextDark(false)


        //设置点击后退
        back.setOnClickListener {
            onBackPressed()
        }
        //设置点击回到首页
        home.setOnClickListener {
            jumpToHomePage()
        }

        closeClick.setOnClickListener {
            Log.d(TAG, "pid: " + Process.myPid())
            closeMiniApp()
        }
    }

    fun setLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
    fun setPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Registers for connectivity broadcasts on this activity's context; onDestroy unregisters it.
     */
    private fun initNetworkChangeReceiver() {
        intentFilter = IntentFilter()
        intentFilter!!.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = NetworkChangeReceiver(this)
        registerReceiver(networkChangeReceiver, intentFilter)
    }

    /**
     * The app type is copied from the engine config at click time, so a config loaded after the
     * listener was set is still used. menuDialogManager is also read only on click, so it may be
     * created after this listener.
     */
    private fun initToolBarMenuAction(appLogo: String) {
        toolbarMenu.setOnClickListener {
                    maApp.engine?.config?.type?.let { menuDialogManager.appType = it }
                    menuDialogManager.showDialog()
                }
    }

    /**
     * Finishes this task first, then brings the host activity to the front with REORDER_TO_FRONT,
     * which reuses a running instance. Nothing is started when the host name is empty or names
     * another mini program container (names containing SingleProcessActivity or
     * MultiProcessActivity, or MacleInvokeActivity).
     */
    fun exitMiniProgram() {
        finishAndRemoveTask()
        if (TextUtils.isEmpty(hostActivityClassName)) {
            Log.e(TAG, "hostActivityClassName is empty, return as default")
            return
        }
        if (hostActivityClassName.contains("SingleProcessActivity") || hostActivityClassName.contains( "MultiProcessActivity") || hostActivityClassName == MacleInvokeActivity::class.java.name) {
            Log.e(TAG, "from other mini program")
            return
        }
        val intent = Intent()
        intent.setClassName(this, hostActivityClassName)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * Shows the error, reports it under the appId plus "_start" key as a failure, and then exits
     * through the no-argument exitMiniProgram.
     */
    fun exitMiniProgram(code: Int, errorMsg: String) {
        Toast.makeText(applicationContext, errorMsg, Toast.LENGTH_SHORT).show()
        var macleSdk : SdkEnvironment = SdkInstanceHolder.getCurrentInstance()
        macleSdk.dispatchCallback(maApp.appId + "_start", CallbackInfo(code, errorMsg), false)
        exitMiniProgram()
    }

    /**
     * Hide only moves the task to the back so the mini program keeps running; Exit and every other
     * mode finish it.
     */
    private fun closeMiniApp() {
        when (macleSettings.miniAppExitMode) {
            MiniAppExitMode.Hide -> moveTaskToBack(true)
            MiniAppExitMode.Exit -> exitMiniProgram()
            else -> exitMiniProgram()
        }
    }

    /**
     * The order of steps matters. Extras are read and the SDK hook runs before super.onCreate. A
     * missing app info reports FAIL with an empty app id, calls super.onCreate (an activity must
     * call through before finishing) and returns with most lateinit fields unset. The WebView data
     * directory is chosen before any WebView exists, and the views are bound before the navigation
     * setup and the presenter launch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Holds one last-resume timestamp per activityClassName, written in onResume.
        sharedPreferences = getSharedPreferences("time", Context.MODE_MULTI_PROCESS)
        Log.d(TAG, "MaBaseActivity::pid = " + Process.myPid())
        val isProcessExist = intent.getBooleanExtra("isProcessExist", false)
        Log.d(TAG, "isProcessExist: $isProcessExist")

        activityClassName = intent.getStringExtra("activityClassName") ?: ""
        Log.d(TAG, "activityClassName: $activityClassName")

        hostActivityClassName = intent.getStringExtra("hostActivityClassName") ?: ""
        Log.d(TAG, "hostActivityClassName: $hostActivityClassName")

        val eventHandlerClassName = intent.getStringExtra("eventHandler") ?: ""
        Log.d(TAG, "eventHandlerClassName: $eventHandlerClassName")

        val qrcodeType = intent.getStringExtra("qrcodeType") ?: ""
        Log.d(TAG, "qrcodeType: $qrcodeType")

        this.startPageUrl = intent.getStringExtra("pageUrl") ?: ""
        this.pageParams = intent.getStringExtra("pageParams") ?: ""
        Log.d(TAG, "startPageUrl = $startPageUrl, pageParams = $pageParams")

        this.isShowHomeButton = intent.getBooleanExtra("showHomeButton", true)

        val eventHandler = getEventHandler(eventHandlerClassName)
        // Falls back to default settings when the launcher passes none.
        macleSettings = intent.getParcelableExtra<MacleSettingsImpl>("settings") ?: MacleSettingsImpl()
        initMacleSdkEnvironment(eventHandler, macleSettings)

        val macleAppInfo = intent.getParcelableExtra<MacleAppInfo?>("macleAppInfo") ?: run {
            CallbackUtil.reportStartResult(this, "", CallbackCodeEnum.FAIL.value, "macleAppInfo empty", false)
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_macle_base)

        Log.d(TAG, "$macleAppInfo")

        // The open type is required here; the presenter factory and MacleAppImpl both take it.
        openType = intent.getSerializableExtra("openType") as OpenTypeEnum
        canBackToHome = intent.getBooleanExtra("canBackToHome", false)
        val showRating = intent.getBooleanExtra("showRating", true)
        val enableAccessToAppletDetail = intent.getBooleanExtra("enableAccessToAppletDetail", true)
        val showRefreshing = intent.getBooleanExtra("showRefreshing", true)
        val menuDialogSettings = MenuDialogSettings(enableAccessToAppletDetail, showRefreshing, showRating)

        // setDataDirectorySuffix throws IllegalStateException once a WebView has been used in the
        // process; that case is logged and the default directory is kept.
        try {
            setDataDirectorySuffixForWebview(isProcessExist)
        }catch (e: IllegalStateException) {
            Log.i(TAG, "onCreate setDataDirectorySuffixForWebview IllegalStateException")
        }
        bindWorkService()

        // The whitelist is on unless the launcher turns it off; the flag is recorded per app id
        // and the list is requested only when the check is on.
        val needCheckWhiteList = intent.getBooleanExtra("needCheckWhiteList", true)
        WhiteListManager.setWhiteListEnabled(macleAppInfo.id, needCheckWhiteList)
        if (needCheckWhiteList) {
            WhiteListManager.requestWhiteList(macleAppInfo.id)
        }

        
        // Version config is fetched only for launches that carry an instance id.
        if (!TextUtils.isEmpty(macleAppInfo.instanceId)) {
            ServiceConfigManager.fetchVersionConfig(macleAppInfo.id, macleAppInfo.instanceId)
        }

        back = findViewById(R.id.back)
        home = findViewById(R.id.navBarHome)
        navBar = findViewById(R.id.navBar)
        miniProgramFrameBase = findViewById(R.id.mini_program_frame_base)
        navigationbarTitle = findViewById(R.id.navigationbar_title)
        toolbarMenu = findViewById(R.id.toolbar_menu)

        initNavigationAndStatusView()
        initAdvancedView()

        // maApp must exist before the presenter is created, because the presenter's callbacks read
        // maApp.appId, appName and appLogo.
        maApp = MacleAppImpl(macleAppInfo, openType)
        openPresenter = PresenterFactory.createPresenter(openType, maApp, this, this)
        openPresenter.launchInBackground()

        initProcessProperty(macleAppInfo)

        // 初始化Menu
        menuDialogManager = MenuDialogManager(this, macleAppInfo.id, macleAppInfo.name, menuDialogSettings, this::class.java)
        // The logo from the launch info is the menu's fallback until refreshData supplies remote
        // info.
        menuDialogManager.defaultAppLogo = macleAppInfo.logo
        menuDialogManager.addCustomMenuItems(macleSettings.menuItems)
        menuDialogManager.init()
    }

    /**
     * Loads the handler class by name and calls its no-argument constructor. Every failure is
     * logged and rethrown, so a bad handler name aborts onCreate.
     */
    private fun getEventHandler(eventHandlerClassName: String): MacleEventHandler {
        return try {
            val jvmClass = Class.forName(eventHandlerClassName)
            val instance = jvmClass.newInstance()
            instance as MacleEventHandler
        } catch (e: Exception) {
            when (e) {
                is ClassNotFoundException -> {
                    Log.e(TAG, "Class[$eventHandlerClassName] not found, use emptyEventHandler.")
                    throw e
                }
                is LinkageError, is ExceptionInInitializerError -> {
                    Log.e(TAG, "Get Class by ClassName[$eventHandlerClassName] failed.")
                    throw e
                }
                else -> {
                    Log.e(TAG, "Get Class Instance by ClassName[$eventHandlerClassName] failed.")
                    throw e
                }
            }
        }
    }

    /**
     * Applies only to activities whose class name contains MultiProcessBaseActivity, on API 28 and
     * above, when the process is new. A non-main process name becomes the WebView data directory
     * suffix, so each such process keeps its own WebView data. maApp is not set yet here, so
     * getProcessName's fallback is the class simple name.
     */
    private fun setDataDirectorySuffixForWebview(isProcessExist: Boolean) {
        // 多进程Activity的WebView使用以进程名为后缀的数据目录
        if (activityClassName.contains(MultiProcessBaseActivity::class.simpleName.toString())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!isProcessExist) {
                    val processName = getProcessName(this)
                    if (packageName != processName && processName != null) {
                        WebView.setDataDirectorySuffix(processName)
                    }
                }
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts WorkService if it is not running; serviceConnection receives the
     * binder. deathRecipient calls this again to rebind after the service dies.
     */
    private fun bindWorkService() {
        val intent = Intent(this, WorkService::class.java)
        Log.d(TAG, "bindWorkService: begin bindService")
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        Log.d(TAG, "bindWorkService: end bindService")
    }

    private fun callbackHost(code: Int, errorMsg: String, isSuccess: Boolean) {
        CallbackUtil.reportStartResult(this, maApp.appId, code, errorMsg, isSuccess)
    }

    /**
     * Accepts only WorkService's component. It wraps the binder, links deathRecipient and
     * registers messageReceiver. A RemoteException is logged and leaves messageSender set but
     * maybe not registered.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            Log.d(TAG, "onServiceConnected: begin")
            if (!TextUtils.equals(name?.getClassName(), WorkService::class.java.name)) {
                Log.e(TAG, "component name error")
                return
            }
            try {
                messageSender = IMessageSender.Stub.asInterface(iBinder)
                messageSender?.let {
                    it.asBinder().linkToDeath(deathRecipient, 0)
                    it.registerReceiver(messageReceiver)
                }
            } catch (e: RemoteException) {
                Log.e(TAG, "onServiceConnected: Error: ${e.message}")
            }
            Log.d(TAG, "onServiceConnected: end")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    /**
     * When the service process dies, it unlinks itself, drops the stale proxy and binds again so
     * that a new connection re-registers the receiver.
     */
    var deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Log.d(TAG, "binderDied")
            messageSender?.let {
                it.asBinder().unlinkToDeath(this, 0)
                messageSender = null
            }
            bindWorkService()
        }
    }

    /**
     * Finds this process's name by matching its pid in the running process list. When context is
     * null or no entry matches, it returns the app id if maApp is set and non-empty, otherwise
     * this class's simple name.
     */
    private fun getProcessName(context: Context?): String? {
        val defaultName = if (::maApp.isInitialized && !TextUtils.isEmpty(maApp.appId)) maApp.appId else this::class.java.simpleName
        if (context == null) {
            return defaultName
        }
        Log.i(TAG, "getProcessName")
        val manager = context
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.runningAppProcesses.forEach {
            Log.i(TAG, "${it.processName}:${it.pid}")
            if (it.pid == Process.myPid()) {
                Log.d(TAG, "pid = ${it.pid} , processName = ${it.processName}")
                return it.processName
            }
        }
        return defaultName
    }

    /**
     * The remote info is applied on the caller's thread and the menu update goes to the UI thread;
     * the logo URL is kept for a later refreshLogo.
     */
    override fun refreshData(data: RsMiniAppInfo, needChangeVersion: Boolean) {
        maApp.applyRemoteInfo(data, needChangeVersion)
        runOnUiThread { menuDialogManager.miniAppInfo = data }
        this.queryAppLogo = data.appLogo
    }

    /**
     * Skips the load once the activity is finishing or destroyed, since Glide refuses to start a
     * load for a destroyed activity.
     */
    override fun refreshLogo() {
        runOnUiThread {
            val search = findViewById<ImageView>(R.id.mini_program_center)
            if (!isFinishing && !isDestroyed)
                Glide.with(this).load(queryAppLogo).into(search)
        }
    }

    /**
     * Re-applies the app language to both the activity and the application context on every call
     * before handing out the activity.
     */
    override fun getHostActivity(): Activity {
        LocaleUtil.applyAppLanguage(this)
        LocaleUtil.applyAppLanguage(this.applicationContext)
        return this
    }

    /**
     * The reopen dialog tells the failure and offers a retry of this same start.
     */
    override fun downloadFail() {
        MainThreadUtil.runOnMainThread {
            // The error code, app id, version and this activity's own launch intent go to the
            // dialog, and this activity then finishes so that only the dialog remains.
            val dialogIntent = Intent(this, ReOpenDialogActivity::class.java)
            dialogIntent.putExtra("errorCode", CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.value)
            dialogIntent.putExtra("appId", maApp.appId)
            dialogIntent.putExtra("appVersion", maApp.appVersion)
            dialogIntent.putExtra("originIntent", intent)
            startActivity(dialogIntent)
            finish()
        }
    }

    /**
     * Shows a long toast and finishes; unlike the other failure paths, no start callback is sent
     * to the host here.
     */
    override fun downloadFwkFail() {
        MainThreadUtil.runOnMainThread {
            Toast.makeText(
                this@MaBaseActivity,
                getString(R.string.prepareFrameworkFailed),
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    /**
     * Uses the inactive_view container, not error_view. It hides home, shows back, and forces the
     * bar visible with the given title in black.
     */
    fun showErrorView(str: String, title: String) {
        val loadingView = findViewById<ConstraintLayout>(R.id.mini_program_loading_view)
        if (null != loadingView) {
            loadingView.visibility = View.GONE
        }
        val errorView = findViewById<ConstraintLayout>(R.id.inactive_view)
        home.visibility = View.GONE
        back.visibility = View.VISIBLE

        navBar.visibility = View.VISIBLE
        navigationbarTitle.text = title
        navigationbarTitle.setTextColor(Color.parseColor("#000000"))

        errorView.findViewById<TextView>(R.id.error_tips).text = str
        errorView.visibility = View.VISIBLE
    }

    /**
     * Same inactive container and text as changeToInactiveView's error screen, but it leaves the
     * navigation bar as it is.
     */
    fun showInactiveView() {
        val loadingView = findViewById<ConstraintLayout>(R.id.mini_program_loading_view)
        if (null != loadingView) {
            loadingView.visibility = View.GONE
        }
        val errorView = findViewById<ConstraintLayout>(R.id.inactive_view)
        errorView.findViewById<TextView>(R.id.error_tips).text = getString(R.string.macle_mini_program_inactive_tips)
        errorView.visibility = View.VISIBLE
    }

    /**
     * Uses error_view and shows home instead of back, and jumpToHomePage hides error_view again;
     * the tip text is a fixed string.
     */
    fun showPathErrorView(htmlUrl: String) {
        val loadingView = findViewById<ConstraintLayout>(R.id.mini_program_loading_view)
        if (null != loadingView) {
            loadingView.visibility = View.GONE
        }
        val errorView = findViewById<ConstraintLayout>(R.id.error_view)
        val htmlUrlTextView = errorView.findViewById<TextView>(R.id.error_tips)
        htmlUrlTextView.text = getString(R.string.macle_navigation_not_found_info)
        errorView.visibility = View.VISIBLE
        back.visibility = View.GONE
        home.visibility = View.VISIBLE
    }

    /**
     * Looks up a vendor LayoutParams class and the window's setExtraFlags method by reflection.
     * isDark sets the dark-mode flag and false clears it, and the method then returns true. When
     * the class, field or method is missing, the exception is printed and the method returns
     * false.
     */
    open fun setMiuiStatusBarLightMode(activity: Activity, isDark: Boolean): Boolean {
        var result = false
        val window = activity.window
        if (window != null) {
            val clazz: Class<*> = window.javaClass
            try {
                var darkModeFlag = 0
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod(
                    "setExtraFlags",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                )
                if (isDark) {
                    extraFlagField.invoke(
                        window,
                        darkModeFlag,
                        darkModeFlag
                    ) //状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag) //清除黑色字体
                }
                result = true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * isDark means the bar background is dark. It picks white back and home icons and clears the
     * light-status-bar appearance; otherwise it picks black icons and sets that appearance. Custom
     * home icons from the settings are used unless they are -1.
     */
    fun setTextDark(isDark: Boolean) {
        val navigationBarCustom = macleSettings.navigationBarCustom
        val goHomeBlackIconResId = navigationBarCustom.iconGoHomeBlackResId
        val goHomeIconResId = navigationBarCustom.iconGoHomeDefaultResId
        if (isDark) {
            back.setImageResource(R.drawable.go_back_white)
            home.setImageResource(if(goHomeBlackIconResId == -1) R.drawable.go_home_white else goHomeBlackIconResId)
        } else {
            back.setImageResource(R.drawable.go_back_black)
            home.setImageResource(if(goHomeIconResId == -1) R.drawable.go_home_black else goHomeIconResId)
        }
        // API 30 and above use the insets controller, changing only the light-status-bar bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController =window.decorView.windowInsetsController
            if (isDark) {
                windowInsetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                windowInsetsController?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 29 replace the whole systemUiVisibility value, keeping LAYOUT_FULLSCREEN
            // so content stays under the transparent status bar; below API 23 only the icons
            // change.
            val decorView =window.decorView
            // 可以使用View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            if (isDark) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                decorView.systemUiVisibility =View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * The result goes to whatever callback PermissionUtil holds for this request code; with no
     * callback, nothing else happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtil.getCallback(requestCode)?.callback(permissions, grantResults)
    }

    /**
     * The theme id comes from the app's global window config and defaults to "light". With no
     * matching theme nothing changes, and a menu icon of -1 keeps the current icon.
     */
    fun changeLeftToolBarMenu() {
        val menuView = findViewById<ImageView>(R.id.toolbar_menu)
        var capsuleTheme = maApp.engine?.config?.global?.window?.capsuleTheme ?: ""
        if (TextUtils.isEmpty(capsuleTheme)) {
            capsuleTheme = "light"
        }
        val theme = macleSettings.capsuleThemes.firstOrNull { it.themeId == capsuleTheme } ?: return
        val miniAppMenuIcon = theme.miniAppMenuIcon
        if (miniAppMenuIcon != -1) {
            menuView.setImageResource(miniAppMenuIcon)
        }
    }

    /**
     * An empty name means "light", and an unknown theme changes nothing. Each theme value of -1
     * keeps the current look. The border color styles both the 0.5dp capsule stroke and the
     * divider, and the cast assumes the toolbar_btn background is a GradientDrawable.
     */
    fun setCapsuleStyle(themeName: String) {
        val closeIcon = findViewById<ImageView>(R.id.toolbar_close)
        val divider = findViewById<View>(R.id.divider)
        val capsuleBackground = findViewById<ConstraintLayout>(R.id.toolbar_btn).background as GradientDrawable
        val themeId = if (TextUtils.isEmpty(themeName)) "light" else themeName
        val theme = macleSettings.capsuleThemes.firstOrNull { it.themeId == themeId } ?: return
        val miniAppMenuIcon = theme.miniAppMenuIcon
        if (miniAppMenuIcon != -1) {
            toolbarMenu.setImageResource(miniAppMenuIcon)
        }
        val miniAppExitIcon = theme.miniAppExitIcon
        if (miniAppExitIcon != -1) {
            closeIcon.setImageResource(miniAppExitIcon)
        }
        val capsuleBackGroundColor = theme.capsuleBackGroundColor
        if (capsuleBackGroundColor != -1) {
            capsuleBackground.setColor(resources.getColor(capsuleBackGroundColor))
        }
        val capsuleBorderColor = theme.capsuleBorderColor
        if (capsuleBorderColor != -1) {
            capsuleBackground.setStroke(DisplayUtil.dpToPx(this, 0.5), resources.getColor(capsuleBorderColor))
            divider.setBackgroundColor(resources.getColor(capsuleBorderColor))
        }
    }

    /**
     * set navigationBar color to this activity.
     */
    fun setNavigationBarColor(frontColor: String, backgroundColor: String, animation: JSONObject?) {
        // A light front color implies a dark background. For example, frontColor "#ffffff" is not
        // dark, so setTextDark(true) picks white icons.
        this.setTextDark(!isNavColorDark(frontColor))
        this.navigationbarTitle.setTextColor(ColorUtil.parseHexColor(frontColor))
        if (animation == null) {
            navBar.setBackgroundColor(ColorUtil.parseHexColor(backgroundColor))
        } else {
            // The animation starts from the last stored background color, or from the target when
            // none is stored. navigationBarBackgroundColor is updated at the end, so the next call
            // starts from this target.
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), ColorUtil.parseHexColor(navigationBarBackgroundColor ?: backgroundColor), ColorUtil.parseHexColor(backgroundColor))
            colorAnimation.addUpdateListener {
                navBar.setBackgroundColor(it.animatedValue as Int)
            }
            // Durations are in milliseconds and negatives become 0. An unknown timingFunc sets the
            // duration to 0, so the color jumps straight to the target. For example,
            // {"duration":300,"timingFunc":"easeIn"} fades over 300 ms, starting slowly.
            val duration = animation.optLong("duration", 0)
            colorAnimation.setDuration(if (duration < 0L) 0L else duration)
            when (animation.optString("timingFunc", "linear")) {
                "linear" -> colorAnimation.setInterpolator(LinearInterpolator())
                "easeIn" -> colorAnimation.setInterpolator(AccelerateInterpolator())
                "easeOut" -> colorAnimation.setInterpolator(DecelerateInterpolator())
                "easeInOut" -> colorAnimation.setInterpolator(AccelerateDecelerateInterpolator())
                else -> colorAnimation.setDuration(0)
            }
            colorAnimation.start()
        }
        navigationBarBackgroundColor = backgroundColor
    }

    /**
     * The cases work out as follows. A missing page, or a lone non-entry page while the home
     * button is allowed, shows home and hides back unless isCanGoBack, which shows back and hides
     * home. A non-entry page with more than one page in the frame, or isCanGoBack, shows back. An
     * entry page alone hides both buttons.
     */
    fun setBackAndHomeVisible(isEntryPage: Boolean, isPageExist: Boolean, currentPagePath: String, isCanGoBack: Boolean = false) {
        val count = getFrameLayout().childCount
        if (!isPageExist || (!isEntryPage && isShowHomeButton && count == 1)) {
            if (isCanGoBack) {
                back.visibility = View.VISIBLE
            } else {
                back.visibility = View.GONE
                home.visibility = View.VISIBLE
                return
            }
        } else {
            if (count > 1 && !isEntryPage) {
                back.visibility = View.VISIBLE
            } else if (isCanGoBack) {
                back.visibility = View.VISIBLE
            } else {
                back.visibility = View.GONE
            }
        }
        home.visibility = View.GONE
    }

    /**
     * The back press first stops video playback and yields to a page listener when
     * ListenerRegistry is ready. With one page or none, it goes home (canBackToHome, not already
     * home, top page is XunMengPage) or closes per the exit mode. With more pages,
     * super.onBackPressed, which finishes the activity by default, runs only when maApp is not set
     * or its view layer is not ready.
     */
    override fun onBackPressed() {
        videoPlayer.quitPlay()

        // js监听到返回事件
        if (ListenerRegistry.isReady()) {
            Log.i(TAG, "OnBackPressed already handle by page")
            return
        }
        if (getFrameLayout().childCount <= 1) {
            // 进入xunmengPage并且当前页面不是首页，则回到首页
            if (canBackToHome && !isCurrentHome() && isXunmenPage()) {
                jumpToHomePage()
            } else {
                closeMiniApp()
            }
            return
        }

        if (::maApp.isInitialized && maApp.engine?.isViewLayerReady() == true) {
            return
        }
        super.onBackPressed()
    }

    private fun isXunmenPage():Boolean {
        val currentPage = ViewEngine.findTopPage(this)
        return currentPage is XunMengPage
    }

    /**
     * A "reload" extra clears every page and reopens the app. Otherwise the view layer restarts
     * only when pageUrl differs: with startPageUrl "pages/a", a new "pages/a" does nothing, while
     * "pages/b" or a missing URL (read as "") restarts it. The update check runs on a new thread
     * so it stays off the main thread.
     */
    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "on new intent")
        super.onNewIntent(intent)
        if (intent != null && intent.getBooleanExtra("reload", false)) {
            getFrameLayout().removeAllViews()
            openMiniProgram()
            return
        }
        val pageUrl = intent?.getStringExtra("pageUrl") ?: ""
        if (pageUrl != startPageUrl) {
            startPageUrl = pageUrl
            maApp.engine?.startViewLayer()
        }
        Thread {
            ActivityAppRegistry.getApp(activityClassName)?.engine?.checkUpdate()
        }.start()
    }

    /**
     * The fields are copied to locals so Kotlin can smart-cast them. destroyActivity is sent only
     * when the activity was not closed by the service, and only over a live binder; then the
     * receiver is unregistered. unbindService is wrapped in a try because the bind may never have
     * happened. Each teardown step checks isInitialized because onCreate may have returned early.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy: begin")
        val isActiveShutdown = isActiveShutdown
        val messageSender = messageSender
        messageSender?.let { messageSender ->
            if (isActiveShutdown) {
                if (messageSender?.asBinder()?.isBinderAlive == true) {
                    try {
                        Log.d(TAG, "sendMessage activityClassName: $activityClassName")
                        messageSender.destroyActivity(activityClassName)
                    } catch (e: RemoteException) {
                        Log.e(TAG, "sendMessage: Error: ${e.message}")
                    }
                }
            }

            if (messageSender?.asBinder()?.isBinderAlive == true) {
                try {
                    messageSender?.unregisterReceiver(messageReceiver)
                } catch (e: RemoteException) {
                    Log.e(TAG, "unregisterReceiveListener: Error: ${e.message}")
                }
            }
        }

        Log.d(TAG, "onDestroy: begin unbindService")
        try {
            unbindService(serviceConnection)
        }catch(e:Exception) {
            Log.e(TAG, "unbindService Exception: ${e.message}")
        }
        Log.d(TAG, "onDestroy: end unbindService")

        ActivityAppRegistry.unregister(activityClassName)

        sensorManager?.unregisterListener(sensorListener)

        try {
            unregisterReceiver(networkChangeReceiver)
        }catch (e: IllegalArgumentException) {
            Log.i(TAG, "networkChangeReceiver not registered")
        }

        if (::videoPlayer.isInitialized) {
            videoPlayer.removeVideoPlayer()
        }

        if (::camera.isInitialized) {
            camera.removeCamera()
        }

        // coverImageManager and coverViewManager are created together in initAdvancedView, so one
        // check covers both.
        if (::coverImageManager.isInitialized) {
            coverImageManager.removeCoverImages()
            coverViewManager.removeCoverViews()
        }

        if (::locationObserver.isInitialized) {
            locationObserver.unregisterObserver()
        }

        // The top page's web view is stopped and destroyed only when the layout was set up, since
        // findTopPage works from this activity's views.
        if (::miniProgramFrameBase.isInitialized) {
            ViewEngine.findTopPage(this)?.getCurrentWebView()?.stopLoading()
            ViewEngine.findTopPage(this)?.getCurrentWebView()?.destroy()
        }

        if (::maApp.isInitialized) {
            OperationLogger.reportOperation(this.applicationContext, "ON_APP_STOP", maApp)
            AppVisitRegistry.removeVisitId(maApp.appId)
        }

        super.onDestroy()
    }

    /**
     * Tells the engine the app is hidden and logs ON_APP_HIDE, then pauses any video and camera;
     * each step is skipped if its object was never created.
     */
    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()

        if (::maApp.isInitialized) {
            maApp.dispatchToEngine(this, AppHideEvent())
            OperationLogger.reportOperation(this.applicationContext, "ON_APP_HIDE", maApp)
        }

        if (::videoPlayer.isInitialized) {
            videoPlayer.onActivityPause()
        }

        if (::camera.isInitialized) {
            camera.onPause()
        }
    }

    /**
     * Mirrors onPause with a show event. It also writes the current time under activityClassName
     * with commit, which writes synchronously, and resumes the top page's web view.
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()

        if (::maApp.isInitialized) {
            maApp.dispatchToEngine(this, AppShowEvent())
            OperationLogger.reportOperation(this.applicationContext, "ON_APP_SHOW", maApp)
        }

        if (::videoPlayer.isInitialized) {
            videoPlayer.onActivityResume()
        }

        if (::camera.isInitialized) {
            camera.onResume()
        }

        val editor = sharedPreferences.edit()
        editor.putLong(activityClassName, System.currentTimeMillis())
        editor.commit()

        ViewEngine.findTopPage(this)?.getCurrentWebView()?.onResume()
    }

    override fun onStop() {
        super.onStop()
        // The engine is released each time the activity leaves the screen, not only on destroy.
        maApp.engine?.release()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels above 15 return early; a lower level, such as 10, reaches the engine as a
        // MemoryWarningEvent carrying that level.
        if (level > 15) {
            return
        }
        Log.d(TAG, "om trim memory call, level = $level")
        maApp.dispatchToEngine(this, MemoryWarningEvent(level))
    }
}
