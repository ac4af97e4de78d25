/*
 * Routes page navigation and native-component commands from a mini app's logic layer onto an
 * Android view stack. Pages are BasePage views added to macleGui.frameLayout and mirrored in
 * pageStack, and the top page is always the last child of that frame layout. Each route
 * (navigateTo, redirectTo, switchTab, reLaunch, navigateBack) changes both lists, then calls
 * reportAppRoute to emit ON_APP_ROUTE with the resulting stack and to clear the host's native
 * overlays, and only after that loads the page content. executeCommand and handleNavigation are
 * the entry points for route commands, and they check the url against the configured pages before
 * any view changes. Video, map, camera and cover commands are passed to the host activity only
 * when it is a MaBaseActivity.
 */
package com.huawei.astp.macle.engine

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.InvokeCallback
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.model.TabBarConfig
import com.huawei.astp.macle.model.TabItemConfig
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONArray
import org.json.JSONObject

class ViewEngine(
    private val macleGui: MacleGui,
    val miniAppEngine: MiniAppEngine,
) {
    /**
     * The five route commands that handleNavigation checks against the configured pages and then
     * sends to routeCommand with their url; every other command goes to handleSimpleAction.
     */
    private val navigateCommands: Set<String> = setOf("navigateTo", "redirectTo", "switchTab", "reLaunch", "showLoading")
    /**
     * Both dispatchEvent and emitEvent go through the engine's loader held here.
     */
    private val eventDispatcher: EngineEventDispatcher = miniAppEngine.loader
    /**
     * Holds the BasePage children of macleGui.frameLayout in the same bottom-to-top order. Every
     * route changes the view list and this list together, and each page dropped from here is given
     * a blank page to load first.
     */
    var pageStack = ArrayList<BasePage>()
    val gui: MacleGui
        get() = macleGui

    /**
     * Reads the last entry of pageStack, so the stack must not be empty; with no pages the index
     * is -1 and the call throws.
     */
    fun getCurrentWebViewId(): String {
        return pageStack[pageStack.size - 1].webViewId
    }

    /**
     * Does nothing unless the host activity is a MaBaseActivity.
     */
    fun hideLoading() {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            maBaseActivity.hideLoading()
        }
    }

    /**
     * Runs after navigateBackByDelta has removed views: it refreshes the navigation bar of
     * whichever page is now on top, and does nothing when the frame layout has no children.
     */
    fun onBackPressed() {
        if (macleGui.frameLayout.childCount > 0) {
            val basePage =
                macleGui.frameLayout.getChildAt(macleGui.frameLayout.childCount - 1) as BasePage?
                    ?: return
            Log.d("ViewEngine", "onBackPressed Finished: current page is Entry? " + basePage.isEntryPage())
            basePage.updateNavigationBar()
        }
    }

    /**
     * The return false inside try leaves the method at once when there is no top page; any
     * exception thrown by the page also gives false, which handleSimpleAction reports as a failed
     * command.
     */
    fun startPullDownRefresh(): Boolean {
        return try {
            (findTopPage(macleGui) ?: return false).startPullRefresh()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same shape as startPullDownRefresh, but ends the refresh on the top page.
     */
    fun stopPullDownRefresh(): Boolean {
        return try {
            (findTopPage(macleGui) ?: return false).stopRefresh()
            true
        } catch (e: Exception) {
            false
        }
    }

    // Returns the query part of the url, starting at '?', or "" when there is none.
    fun extractQuery(url: String): String {
        // For example, "pages/a?id=3" gives "?id=3", with the '?' kept.
        val index = url.indexOf('?')
        return if (index != -1) {
            url.substring(index)
        } else {
            ""
        }
    }

    /**
     * An empty url is only logged, since this variant has no callback through which to report a
     * failure.
     */
    fun relaunch(url: String) {
        if (TextUtils.isEmpty(url)) {
            Log.e("ViewEngine", "relaunch url is empty")
        } else {
            reLaunchPage(url)
        }
    }

    fun sendCommand(command: String, inputParams: String, callback: MacleJsCallback?) {
        miniAppEngine.recordManager.handleCommand(macleGui, command, inputParams, callback)
    }

    /**
     * inputParams must be JSON object text, or JSONObject throws. removeVideoPlayer and
     * updateVideoPlayer report success right after the call, insertVideoPlayer passes the callback
     * on, and VIDEO_ACTION_CHANGED and unknown commands never call back. A host that is not a
     * MaBaseActivity gets no call at all.
     */
    fun handleVideoCommand(command: String, inputParams: String, callback: MacleJsCallback?) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            when (command) {
                "VIDEO_ACTION_CHANGED" -> maBaseActivity.onVideoActionChange(JSONObject(inputParams))

                "removeVideoPlayer" -> {
                    maBaseActivity.removeVideoPlayer()
                    callback?.success(JSONObject())
                }

                "insertVideoPlayer" -> maBaseActivity.insertVideoPlayer(JSONObject(inputParams), callback)

                "updateVideoPlayer" -> {
                    maBaseActivity.updateVideoPlayer(JSONObject(inputParams))
                    callback?.success(JSONObject())
                }

                else -> {
                    Log.e("ViewEngine", "not support video command: $command")
                }
            }
        }
    }

    fun handleEngineCommand(command: String, inputParams: String, callback: MacleJsCallback?) {
        miniAppEngine.pageManager.handleCommand(macleGui, command, inputParams, callback)
    }

    /**
     * For each id, scans the whole pageStack and removes every page with that id, blanking it
     * first. Only pageStack is touched, so callers must remove the matching views from the frame
     * layout themselves, as navigateBackByDelta does.
     */
    fun removePagesByIds(list: ArrayList<String>) {
        for (str in list) {
            val iterator = pageStack.iterator()
            while (iterator.hasNext()) {
                val basePage = iterator.next()
                if (basePage.webViewId == str) {
                    basePage.loadBlankPage()
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Returns true only when at least one page was removed.
     */
    fun navigateBack(delta: Int): Boolean {
        return navigateBackByDelta(delta)
    }

    /**
     * An empty url and a tab-page target both fail with a localized errMsg before any view is
     * touched.
     */
    fun redirectTo(url: String, callback: MacleJsCallback) {
        if (TextUtils.isEmpty(url)) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "redirectTo:fail, " + macleGui.hostActivity.getString(R.string.redirectToEmptyUrl)
                )
            )
            return
        }
        // The query is cut off before the tab check, so "pages/home?x=1" is tested as
        // "pages/home".
        if (isTabPage(url.substringBefore("?"))) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "redirectTo:fail, " + macleGui.hostActivity.getString(R.string.redirectToIllegal)
                )
            )
            return
        }

        // The current top page is removed before the new page is added, so the new page takes its
        // place rather than stacking above it.
        macleGui.frameLayout.removeViewAt(macleGui.frameLayout.childCount - 1)
        // The entry taken off pageStack is blanked, like every page dropped from the stack;
        // removeLastOrNull leaves an empty list unchanged.
        pageStack.removeLastOrNull()?.loadBlankPage()
        val page: BasePage = createPage(url)
        // The route is reported after the new page is in the stack and before its url is loaded,
        // so the pageStack sent with ON_APP_ROUTE already lists it.
        reportAppRoute("redirectTo", url)
        page.navigateToUrl(url)
        callback.success(JSONObject().put("errMsg", "redirectTo:ok"))
    }

    /**
     * Each map command is passed on with its parsed params and callback; updateMap and
     * MAP_ACTION_CHANGED share one handler, and unknown commands are only logged.
     */
    fun handleMapCommand(command: String, inputParams: String, callback: MacleJsCallback?) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            when (command) {
                "addMarkers" -> maBaseActivity.addMarkers(JSONObject(inputParams), callback)
                "updateMap", "MAP_ACTION_CHANGED" -> maBaseActivity.updateMap(JSONObject(inputParams), callback)
                "removeMarkers" -> maBaseActivity.removeMarkers(JSONObject(inputParams), callback)
                "removeMap" -> maBaseActivity.removeMap(JSONObject(inputParams), callback)
                "moveToLocation" -> maBaseActivity.moveToLocation(JSONObject(inputParams), callback)
                "insertMap" -> maBaseActivity.insertMap(JSONObject(inputParams), callback)
                else -> Log.e("ViewEngine", "not support Map command: $command")
            }
        }
    }

    /**
     * Opens the entry page. A path not in the configured pages shows the host's path error view
     * instead (only for a MaBaseActivity host) and creates nothing. The empty command keeps the
     * showLoading exemption of isPageMissing from applying, and no route is reported here.
     */
    fun openPage(htmlUrl: String) {
        if (isPageMissing(htmlUrl, "")) {
            if (macleGui.hostActivity is MaBaseActivity) {
                val hostActivity: Activity = macleGui.hostActivity
                (hostActivity as MaBaseActivity).showPathErrorView(htmlUrl)
            }
            return
        }
        createPage(htmlUrl, true).loadHtml(htmlUrl)
    }

    /**
     * The path has its query removed and goes through PagePathUtils.stripHtmlSuffix before the tab
     * check and page creation. The page class is TabPage for a tab path, XunMengPage when the
     * config type equals MiniAppType.LEGACY.value, and SinglePage otherwise. The caller loads the
     * content afterwards.
     */
    fun createPage(path: String, isEntry: Boolean = false): BasePage {
        val pathWithoutQuery = path.substringBefore("?")
        val stripHtmlSuffix = PagePathUtils.stripHtmlSuffix(pathWithoutQuery)
        val isTabPage = isTabPage(stripHtmlSuffix)
        // A tab page replaces the whole page stack.
        if (isTabPage) {
            macleGui.frameLayout.removeAllViews()
            // onEach blanks every page before clear empties the list.
            pageStack.onEach { it.loadBlankPage() }.clear()
        }
        val basePage = if (isTabPage) {
            TabPage(stripHtmlSuffix, macleGui.hostActivity, this, isEntry)
        } else if (miniAppEngine.config.type == MiniAppType.LEGACY.value) {
            XunMengPage(stripHtmlSuffix, macleGui.hostActivity, this, isEntry)
        } else {
            SinglePage(stripHtmlSuffix, macleGui.hostActivity, this, isEntry)
        }
        pageStack.add(basePage)
        // Both -1 values are MATCH_PARENT, so the new page fills the frame layout and, as the last
        // child, sits on top.
        macleGui.frameLayout.addView(basePage, FrameLayout.LayoutParams(-1, -1))
        basePage.updateNavigationBar()
        return basePage
    }

    /**
     * Builds openType, query, path and pageStack into one JSON string and emits it as
     * ON_APP_ROUTE, addressed to the top page's webview id. query is "" when the url has none.
     * Calls without a url come from navigateBack and from a page's own tab tap.
     */
    fun reportAppRoute(openType: String, url: String = "") {
        val jsonObject = JSONObject()
        val parse: Uri? = Uri.parse(url)
        jsonObject.put("openType", openType)
        if (parse != null) {
            val query = parse.query ?: ""
            jsonObject.put("query", query)
            val path: String = parse.path!!
            jsonObject.put("path", path)
        }
        val jsonArray = JSONArray()
        // The stack is read from the frame layout, so it reflects the views the caller has already
        // added or removed.
        val topWebViewId = buildPageStack(jsonArray)
        jsonObject.put("pageStack", jsonArray)
        val routeInfo = jsonObject.toString()
        emitEvent("ON_APP_ROUTE", topWebViewId, routeInfo)
        // After the event, the record manager is stopped for the page being left, and the host's
        // video player, camera, cover views and cover images are removed on every route.
        miniAppEngine.recordManager.stopOnPageLeave()
        if (macleGui.hostActivity is MaBaseActivity) {
            val activity = macleGui.hostActivity as MaBaseActivity
            activity.removeVideoPlayer()
            activity.removeCamera()
            activity.removeCoverViews()
            activity.removeCoverImages()
        }
    }

    /**
     * Camera commands are passed on with their parsed params and callback; unknown commands are
     * only logged.
     */
    fun handleCameraCommand(command: String, inputParams: String, callback: MacleJsCallback?) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            when (command) {
                "CAMERA_SETZOOM" -> maBaseActivity.setZoom(JSONObject(inputParams), callback)
                "CAMERA_STARTRECORD" -> maBaseActivity.startRecord(JSONObject(inputParams), callback)
                "updateCamera" -> maBaseActivity.updateCamera(JSONObject(inputParams), callback)
                "CAMERA_TAKEPHOTO" -> maBaseActivity.takePhoto(JSONObject(inputParams), callback)
                "CAMERA_STOPRECORD" -> maBaseActivity.stopRecord(JSONObject(inputParams), callback)
                "insertCamera" -> maBaseActivity.insertCamera(JSONObject(inputParams), callback)
                else -> Log.e("ViewEngine", "not support camera command: $command")
            }
        }
    }

    /**
     * Because createPage clears the stack for a tab page, a successful switch leaves the tab page
     * as the only page.
     */
    fun switchTab(url: String, callback: MacleJsCallback) {
        // Only a tab page url creates a page; any other url fails.
        val page = if (isTabPage(url.substringBefore("?"))) createPage(url) else null
        if (page is TabPage) {
            // The tab page reports the route as it switches, for the API as for a tap.
            page.switchTab(url)
            callback.success(JSONObject().put("errMsg", "switchTab:ok"))
            return
        }
        // Reached only for a url that is not a tab page, in which case no page was created.
        callback.fail(
            JSONObject().put(
                "errMsg",
                "switchTab:fail, " + macleGui.hostActivity.getString(R.string.switchTabIllegal)
            )
        )
    }

    /**
     * viewIds must be JSON array text. Every BasePage in the frame layout gets the event with the
     * same id array, not only the top page.
     */
    fun dispatchPageEvent(event: String, viewIds: String, params: String) {
        val jsonArray = JSONArray(viewIds)
        for (i in 0 until macleGui.frameLayout.childCount) {
            val childAt = macleGui.frameLayout.getChildAt(i)
            if (childAt is BasePage) {
                childAt.notifyViews(event, jsonArray, params)
            }
        }
    }

    /**
     * The command goes only to the top page, with no callback; with no pages it is dropped.
     */
    fun sendPageCommand(command: String, inputParams: String) {
        val basePage = findTopPage(macleGui)
        if (basePage != null) {
            basePage.dispatchInputCommand(command, inputParams, null)
        }
    }

    /** A route that a page takes by itself (a tab bar's tap) reported to the logic layer, as the API reports it. */
    fun handleSimpleAction(command: String) = reportAppRoute(command)

    /**
     * Switches on command.hashCode() and then compares the exact string in each branch, so a
     * different command with the same hash still gives false. Unknown commands fail through
     * notifyResult, and delta is used only by navigateBack.
     */
    fun handleSimpleAction(command: String, callback: MacleJsCallback, delta: Int) {
        val success = when (command.hashCode()) {
            -1272570990 -> if (command == "startPullDownRefresh") {
                startPullDownRefresh()
            } else false
            -983638536 -> if (command == "navigateBack") {
                // A tab page on top refuses navigateBack and returns before notifyResult, so the
                // callback gets this message instead of the generic one.
                if (findTopPage(macleGui) is TabPage) {
                    callback.fail(JSONObject().put("errMsg", "navigateBack:fail cannot navigate back at first page."))
                    return
                }
                navigateBack(delta)
            } else false
            -145284110 -> if (command == "stopPullDownRefresh") {
                stopPullDownRefresh()
            } else false
            // Counted as success even when the host is not a MaBaseActivity and nothing was
            // hidden.
            216239514 -> if (command == "hideLoading") {
                hideLoading()
                true
            } else false
            else -> false
        }
        notifyResult(success, callback, command)
    }

    /**
     * A non-empty url always ends in reLaunch:ok after reLaunchPage returns.
     */
    fun reLaunch(url: String, callback: MacleJsCallback) {
        if (TextUtils.isEmpty(url)) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "reLaunch:fail, " + macleGui.hostActivity.getString(R.string.reLaunchEmptyUrl)
                )
            )
            return
        }
        reLaunchPage(url)
        callback.success(JSONObject().put("errMsg", "reLaunch:ok"))
    }

    /**
     * Passes the string resource id on; does nothing for a host that is not a MaBaseActivity.
     */
    fun showLoading(strResourceId: Int) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            maBaseActivity.showLoading(strResourceId)
        }
    }

    /**
     * handleNavigation only sends the five names in navigateCommands here, and each has a branch.
     * Any other command would leave the callback uncalled.
     */
    fun routeCommand(command: String, url: String, callback: MacleJsCallback, title: String, mask: Boolean) {
        when (command) {
            "reLaunch" -> reLaunch(url, callback)
            "showLoading" -> showLoadingWithTitle(title, mask, callback)
            "redirectTo" -> redirectTo(url, callback)
            "switchTab" -> switchTab(url, callback)
            "navigateTo" -> navigateTo(url, callback)
        }
    }

    // Commands in navigateCommands are routed with their url; all others are simple actions.
    fun handleNavigation(command: String, inputParams: String, callback: MacleJsCallback) {
        // Missing keys take defaults: url "", delta 1, title "loading...", mask false. inputParams
        // must be valid JSON text, or JSONObject throws.
        val jsonObject = JSONObject(inputParams)
        val url = jsonObject.optString("url", "")
        val delta: Int = jsonObject.optInt("delta", 1)
        val title = jsonObject.optString("title", "loading...")
        val mask: Boolean = jsonObject.optBoolean("mask", false)
        if (navigateCommands.contains(command)) {
            // showLoading has no url, so isPageMissing skips the check for that command and it is
            // not rejected.
            if (isPageMissing(url, command)) {
                callback.fail(JSONObject().put("errMsg", "page url not found"))
            } else {
                routeCommand(command, url, callback, title, mask)
            }
        } else {
            handleSimpleAction(command, callback, delta)
        }
    }

    fun dispatchEvent(event: String, viewId: String, params: String) {
        eventDispatcher.dispatchEvent(event, viewId, params)
    }

    /**
     * For example, a successful "hideLoading" gives errMsg "hideLoading: " followed by the
     * localized executeSuccess text.
     */
    fun notifyResult(success: Boolean, callback: MacleJsCallback, command: String?) {
        if (success) {
            callback.success(JSONObject().put("errMsg", "$command: " + macleGui.hostActivity.getString(R.string.executeSuccess)))
        } else {
            callback.fail(JSONObject().put("errMsg", "$command: " + macleGui.hostActivity.getString(R.string.executeFailed)))
        }
    }

    /**
     * Only insertCoverView and updateCoverView are handled, and invokeCallback is never called.
     */
    fun handleCoverView(command: String, inputParams: String, invokeCallback: InvokeCallback?) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            if (command == "insertCoverView") {
                maBaseActivity.insertCoverView(JSONObject(inputParams))
            } else if (command == "updateCoverView") {
                maBaseActivity.updateCoverView(JSONObject(inputParams))
            } else {
                Log.e("ViewEngine", "not support cover-view command: $command")
            }
        }
    }

    fun reLaunchPage(url: String) {
        // All pages are cleared before the new page is created, so it becomes the only page shown.
        macleGui.frameLayout.removeAllViews()
        pageStack.onEach { it.loadBlankPage() }.clear()
        val page = createPage(url)
        // The route is reported with the new page as the only entry, and the content is then
        // loaded with loadHtml rather than navigateToUrl.
        reportAppRoute("reLaunch", url)
        page.loadHtml(url)
    }

    // Fills jsonArray with the pages from bottom to top and returns the top page's webview id.
    fun buildPageStack(jsonArray: JSONArray): String {
        // Stays as this marker when the frame layout is empty or its last child is not a BasePage.
        var topWebViewId = "[stack_is_empty]"

        for (i in 0 until macleGui.frameLayout.childCount) {
            val childAt = macleGui.frameLayout.getChildAt(i)
            if (childAt is BasePage) {
                val jsonObject = JSONObject()
                jsonObject.put("path", childAt.getPagePath())
                jsonObject.put("webviewId", childAt.webViewId)
                jsonArray.put(jsonObject)
                if (i == macleGui.frameLayout.childCount - 1) {
                    topWebViewId = childAt.webViewId
                }
            }
        }
        return topWebViewId
    }

    /**
     * Worked example with 3 pages: delta 1 removes index 2; delta 5 is capped to 2 and removes
     * indexes 1 and 2, leaving the bottom page. With a single page the cap gives 0, and delta 0 or
     * below also returns false with nothing changed.
     */
    fun navigateBackByDelta(delta: Int): Boolean {
        var count: Int = delta
        if (count >= macleGui.frameLayout.childCount) {
            Log.e("ViewEngine", "delta is larger than page stack size. use page stack size as default")
            count = macleGui.frameLayout.childCount - 1
        }
        if (count <= 0) {
            Log.e("ViewEngine", "delta illegal, do nothing")
            return false
        }
        val list: ArrayList<String> = ArrayList()
        // The ids are collected before removeViews, while the views are still children.
        for (index in macleGui.frameLayout.childCount - count until macleGui.frameLayout.childCount) {
            val childAt: View? = macleGui.frameLayout.getChildAt(index)
            if (childAt is BasePage) {
                list.add(childAt.webViewId)
            }
        }
        // The order is: views removed, matching pageStack entries blanked and removed, route
        // reported from the remaining views, then the new top page's navigation bar refreshed.
        macleGui.frameLayout.removeViews(macleGui.frameLayout.childCount - count, count)
        removePagesByIds(list)
        reportAppRoute("navigateBack")
        onBackPressed()
        return true
    }

    /**
     * Returns true when neither the stripped path nor that path with the html suffix appended is
     * in config.pages. The query is removed first, and showLoading is never missing.
     */
    fun isPageMissing(url: String, command: String): Boolean {
        val stripHtmlSuffix =
            PagePathUtils.stripHtmlSuffix(url.substringBefore("?"))
        val list = miniAppEngine.config.pages
        if (command != "showLoading" && !list.contains(stripHtmlSuffix)) {
            if (!list.contains(PagePathUtils.appendHtmlSuffix(stripHtmlSuffix))) {
                return true
            }
        }
        return false
    }

    fun emitEvent(event: String, viewId: String, params: String) {
        eventDispatcher.emitEvent(event, viewId, params)
    }

    /**
     * Has the same checks as redirectTo, but the new page stacks above the current one instead of
     * replacing it.
     */
    fun navigateTo(url: String, callback: MacleJsCallback) {
        if (TextUtils.isEmpty(url)) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "navigateTo:fail, " + macleGui.hostActivity.getString(R.string.navigateToEmptyUrl)
                )
            )
        } else if (isTabPage(url.substringBefore("?"))) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "navigateTo:fail, " + macleGui.hostActivity.getString(R.string.navigateToIllegal)
                )
            )
        } else {
            val page = createPage(url)
            reportAppRoute("navigateTo", url)
            page.navigateToUrl(url)
            callback.success(JSONObject().put("errMsg", "navigateTo:ok"))
        }
    }

    /**
     * Only insertCoverImage is handled, and invokeCallback is never called.
     */
    fun handleCoverImage(command: String, inputParams: String, invokeCallback: InvokeCallback?) {
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            if (command == "insertCoverImage") {
                maBaseActivity.insertCoverImage(JSONObject(inputParams))
            } else {
                Log.e("ViewEngine", "not support cover-view command: $command")
            }
        }
    }

    /**
     * A null title fails with executeFailed plus titleEmpty, and a host that is not a
     * MaBaseActivity fails with executeFailed alone.
     */
    fun showLoadingWithTitle(title: String?, mask: Boolean, callback: MacleJsCallback) {
        val jsonObject = JSONObject()
        if (title == null) {
            jsonObject.put(
                "errMsg",
                "showLoading: " + macleGui.hostActivity.getString(R.string.executeFailed) + ", " + macleGui.hostActivity.getString(
                    R.string.titleEmpty
                )
            )
            callback.fail(jsonObject)
            return
        }
        val maBaseActivity = macleGui.hostActivity
        if (maBaseActivity is MaBaseActivity) {
            maBaseActivity.showLoading(title, mask)
            jsonObject.put(
                "errMsg",
                "showLoading: " + macleGui.hostActivity.getString(R.string.executeSuccess)
            )
            callback.success(jsonObject)
            return
        }
        jsonObject.put("errMsg", "showLoading: " + macleGui.hostActivity.getString(R.string.executeFailed))
        callback.fail(jsonObject)
    }

    /**
     * Returns false when the config has no tab bar. A path without ".html" goes through
     * appendHtmlSuffix first, then must equal some item's pagePath exactly.
     */
    fun isTabPage(path: String): Boolean {
        val tabBar: TabBarConfig = miniAppEngine.config.tabBar ?: return false
        val list: List<TabItemConfig> = tabBar.getList()
        var pagePath: String = path
        if (!pagePath.endsWith(".html")) {
            pagePath = PagePathUtils.appendHtmlSuffix(pagePath)
        }
        for (tabItemConfig in list) {
            if (tabItemConfig.pagePath == pagePath) return true
        }
        return false
    }

    // When the target lives in a sub package, that package is loaded before navigating.
    fun executeCommand(command: String, inputParams: String, callback: MacleJsCallback) {
        // resolveNavigation decides whether the target needs a sub package first; when pair.first
        // is false, navigation runs at once.
        val subPackageManager = miniAppEngine.jsBridge
        val pair = subPackageManager.resolveNavigation(command, inputParams)
        if (!pair.first) {
            handleNavigation(command, inputParams, callback)
            return
        }

        val second = pair.second
        if (second != null) {
            // On load success the navigation runs as if no package had been needed; on failure the
            // caller gets fail() and the user sees a long toast.
            subPackageManager.loadOrDownload(second, object : MacleJsCallback {
                override fun success(outputParams: JSONObject) {
                    handleNavigation(command, inputParams, callback)
                }

                override fun fail(outputParams: JSONObject) {
                    callback.fail()
                    Toast.makeText(
                        macleGui.hostActivity,
                        macleGui.hostActivity.getString(R.string.load_sub_package_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }

    /**
     * Emits an empty JSON object to the top page's webview id; nothing happens with no pages.
     */
    fun onPullDownRefresh() {
        val basePage = findTopPage(macleGui) ?: return
        emitEvent(
            "ON_PULL_DOWN_REFRESH",
            basePage.webViewId,
            JSONObject().toString()
        )
    }

    /**
     * All four aliases return the same result as findTopPage.
     */
    companion object TopPageFinder {
        const val TAG = "ViewEngine"

        fun getCurrentPage(macleGui: MacleGui) = findTopPage(macleGui)
        fun currentPage(macleGui: MacleGui) = findTopPage(macleGui)
        fun getPage(macleGui: MacleGui) = findTopPage(macleGui)
        fun getPageOf(macleGui: MacleGui) = findTopPage(macleGui)

        /**
         * Returns null only when the frame layout has no children; otherwise the last child is
         * cast to BasePage.
         */
        fun findTopPage(macleGui: MacleGui): BasePage? {
            return if (macleGui.frameLayout.childCount > 0) {
                macleGui.frameLayout.getChildAt(macleGui.frameLayout.childCount - 1) as BasePage
            } else null
        }
    }
}
