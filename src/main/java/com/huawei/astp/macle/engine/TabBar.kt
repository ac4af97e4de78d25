/*
 * Builds a tab bar from a TabBarConfig: a one-pixel border line above a horizontal row of
 * TabItemView children, each given an equal share of the screen width. Clicking an item makes sure
 * its path ends in .html and asks the owning TabPage to switch to it. The other public methods
 * address items either by their position in the row or by page path.
 */
package com.huawei.astp.macle.engine

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.TabBarConfig
import com.huawei.astp.macle.util.ColorUtil

class TabBar(
    context: Context, tabBarConfig: TabBarConfig, private val tabPage: TabPage
) : LinearLayout(context) {

    private val borderView: View
    private val itemContainer: LinearLayout

    val tabItemCount get() = itemContainer.childCount

    init {
        itemContainer = LinearLayout(context)
        borderView = View(context)
        setupTabs(context, tabBarConfig)
    }

    fun getItemView(index: Int): View? = getTabView(index)

    /** The red dot of the tab at index. */
    fun getTabView(index: Int): View? {
        // Out-of-range indexes give null instead of throwing; with an empty config the row is
        // never filled, so every index is out of range.
        if (index > itemContainer.childCount - 1 || index < 0) return null
        return (itemContainer.getChildAt(index) as TabItemView).findViewById<View>(R.id.red_dot)
    }

    private fun setupTabs(context: Context, barConfig: TabBarConfig) {
        orientation = VERTICAL
        val itemsConfig = barConfig.list

        // An empty tab list adds neither the border nor the row, and it also avoids dividing by
        // zero below.
        if (itemsConfig.isEmpty()) {
            return
        }
        borderView.setBackgroundColor(ColorUtil.parseHexColor("#000000"))
        addView(borderView, LayoutParams(LayoutParams.MATCH_PARENT, 1))

        itemContainer.orientation = HORIZONTAL
        val screenSize = resources.displayMetrics
        // Example: a width of 1080 px with 7 tabs gives an itemWidth of 154 and a leftover of 2
        // px, so space is 1 px on each side.
        val itemWidth = screenSize.widthPixels / itemsConfig.size
        // Split the leftover width evenly as side padding
        val space = (screenSize.widthPixels % itemsConfig.size) / 2
        itemContainer.setPadding(space, 0, space, 0)
        addView(itemContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        itemsConfig.forEach {
            itemContainer.addView(TabItemView(context, barConfig, it).apply {
                // The listener reads the path from the clicked view, not from the loop variable.
                setOnClickListener { clickView ->
                    val tab = clickView as TabItemView
                    val path =
                        if (tab.pagePath.endsWith(".html")) tab.pagePath else PagePathUtils.appendHtmlSuffix(
                            tab.pagePath)
                    tabPage.switchTab(path)
                }
            }, LayoutParams(itemWidth, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * There is no bounds check, so an out-of-range index throws, unlike getTabView.
     */
    fun updateItem(
        index: Int, text: String?, iconPath: String?, selectedIconPath: String?
    ) {
        (itemContainer.getChildAt(index) as TabItemView).setContent(
            iconPath,
            selectedIconPath,
            text)
    }

    fun updateColors(nColor: String?, sColor: String?) {
        val childCount = itemContainer.childCount
        for (i in 0 until childCount) {
            // A null colour keeps that item's current value, as handled in setColors.
            val item = itemContainer.getChildAt(i) as TabItemView
            item.setColors(nColor, sColor)
        }
    }

    fun selectPage(path: String?) {
        val childCount = itemContainer.childCount
        // A null path throws here. Each item is selected or deselected by exact comparison of the
        // suffixed path with its stored pagePath, which also redraws its colour and icon.
        val end = if (!path!!.endsWith(".html")) PagePathUtils.appendHtmlSuffix(path) else path
        for (i in 0 until childCount) {
            val item = itemContainer.getChildAt(i) as TabItemView
            item.isSelected = TextUtils.equals(end, item.pagePath)
        }
    }

    fun setTabBarBorder(borderStyle: String) {
        // Any other style string leaves the current border colour unchanged; that colour is black
        // from setup.
        when (borderStyle) {
            "black" -> borderView.setBackgroundColor(ColorUtil.parseHexColor("#000000"))
            "white" -> borderView.setBackgroundColor(ColorUtil.parseHexColor("#ffffff"))
        }
    }
}
