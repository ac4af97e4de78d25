/*
 * Builds a page whose bottom bar holds tab buttons and whose web layout keeps one web view per
 * tab. The constructor reads the tab list from the engine config, or uses an empty one if there is
 * none. It shows the bottom layout, attaches the TabBar, and adds one page per tab item. Switching
 * tabs marks the tab as selected, then looks for the child web view whose path matches. It loads
 * that view only if it has no URL yet, moves it to the end of the layout, and then updates
 * pagePath, the engine and the navigation bar.
 */
package com.huawei.astp.macle.engine

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.TabBarConfig
import com.huawei.astp.macle.util.ColorUtil

class TabPage(pagePath: String, context: Context, viewNative: ViewEngine, isEntryPage: Boolean) : BasePage(pagePath, context, viewNative, isEntryPage) {
    /**
     * Renames the property getter for Java. Without this, its JVM name getTabBar() would clash
     * with the explicit getTabBar() below.
     */
    @get:JvmName("tabBar")
    val tabBar: TabBar
    fun getTabBar() = tabBar

    init {
        // With the empty fallback config, the loop below adds no pages and the bar has no items.
        val tabBarConfig =
            viewNative.miniAppEngine.config.tabBar ?: TabBarConfig("", listOf())
        tabBar = TabBar(context, tabBarConfig, this)
        val bottomLayout: LinearLayout = findViewById(R.id.layout_bottom)
        bottomLayout.visibility = View.VISIBLE
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        bottomLayout.addView(tabBar, LinearLayout.LayoutParams(-1, -2))
        for (item in tabBarConfig.list) {
            addPage(item.pagePath)
        }
    }

    fun forEachWebView(func: (webView: WebViewForMiniApp) -> Unit) {
        for (i in 0 until webLayout.childCount) {
            // The cast assumes every child of webLayout is a WebViewForMiniApp; any other child
            // type throws ClassCastException.
            func(webLayout.getChildAt(i) as WebViewForMiniApp)
        }
    }

    override fun loadHtml(htmlUrl: String) {
        navigateToTab(htmlUrl, "appLaunch")
    }

    fun switchTab(url: String) {
        navigateToTab(url, "switchTab")
    }

    fun navigateToTab(url: String, openType: String) {
        val uri = Uri.parse(url)
        // Uri.path drops the query and fragment, so "pages/home.html?id=1" compares as its path
        // only. A URL with no path throws here because of the !! operator.
        val tabPage = PagePathUtils.stripHtmlSuffix(uri.path!!)
        tabBar.selectPage(tabPage)
        var found = false
        for (i in 0 until webLayout.childCount) {
            val webView = webLayout.getChildAt(i) as WebViewForMiniApp
            // Both sides are normalised, so a view stored with or without ".html" still matches
            // the stripped tab path.
            val path = if(webView.path.endsWith(".html")) PagePathUtils.stripHtmlSuffix(webView.path) else webView.path
            if (path == tabPage) {
                currentWebView = webView
                found = true
                break
            }
        }

        // If no view matches, only the tab bar selection changes and currentWebView keeps its old
        // value.
        if (found) {
            // Only a view that has never loaded is navigated, so switching back to a tab keeps its
            // existing content.
            if (TextUtils.isEmpty(currentWebView.url)) {
                navigate(url, openType)
            }
            // Removing and re-adding the view moves it to the end of the child list.
            webLayout.removeView(currentWebView)
            webLayout.addView(currentWebView)
            pagePath = tabPage
            viewNative.handleSimpleAction("switchTab")
            updateNavigationBar()
        }
    }

    fun setTabBarBackgroundColor(backgroundColor: String) {
        findViewById<LinearLayout>(R.id.layout_bottom)
            .setBackgroundColor(ColorUtil.parseHexColor(backgroundColor))
    }
}
