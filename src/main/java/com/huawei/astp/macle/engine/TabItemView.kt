/*
 * A single tab, an icon over a label inflated from tab_item, whose look follows the View selected
 * state. setSelected, setContent and setColors each end in a refresh. The icon refresh prefers a
 * bitmap that setContent decoded from a file. Failing that, it loads the config's Base64 icon data
 * through Glide, and it clears the icon when neither exists.
 */
package com.huawei.astp.macle.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.TabBarConfig
import com.huawei.astp.macle.model.TabItemConfig
import com.huawei.astp.macle.util.ColorUtil

class TabItemView(
    context: Context, val tabBarConfig: TabBarConfig, private val tabItem: TabItemConfig
) : LinearLayout(context) {

    private var selectedColor: String
    private var normalColor: String
    private val iconView: ImageView
    private val tag = "x"
    private val nameView: TextView
    var text: String?
    var normalBitmap: Bitmap? = null
    var selectedBitmap: Bitmap? = null

    val pagePath: String

    init {
        selectedColor = tabBarConfig.selectedColor
        // The normal text colour starts black regardless of config; only setColors changes it.
        normalColor = "#000000"
        text = tabItem.text
        pagePath = tabItem.pagePath

        orientation = VERTICAL
        gravity = Gravity.CENTER
        View.inflate(context, R.layout.tab_item, this)
        iconView = findViewById(R.id.item_icon)
        nameView = findViewById(R.id.item_name)
    }

    private fun refreshIcon() {
        val isSelected = isSelected
        nameView.text = text
        // The label is updated even when the icon is hidden; only the icon loading is skipped.
        if (iconView.visibility != View.VISIBLE) return
        try {
            var requestBuilder: RequestBuilder<Drawable>? = null
            if (isSelected) {
                // A file bitmap from setContent wins over the config's data and needs no Glide
                // load.
                selectedBitmap?.let {
                    iconView.setImageBitmap(it)
                    return
                }
                tabItem.selectedIconData?.let {
                    // Base64.decode throws IllegalArgumentException on malformed input. The catch
                    // below only logs it, which leaves the previous icon in place.
                    requestBuilder = Glide.with(context).load(Base64.decode(it, Base64.DEFAULT))
                } ?: run {
                    iconView.setImageDrawable(null)
                    return
                }
            } else {
                normalBitmap?.let {
                    iconView.setImageBitmap(it)
                    return
                }
                tabItem.iconData?.let {
                    requestBuilder = Glide.with(context).load(Base64.decode(it, Base64.DEFAULT))
                } ?: run {
                    iconView.setImageDrawable(null)
                    return
                }
            }
            requestBuilder?.into(iconView)
        } catch (e: IllegalArgumentException) {
            Log.e(tag, "IllegalArgumentException")
        }
    }

    fun setContent(iconPath: String?, selectedIconPath: String?, text: String?) {
        try {
            if (!iconPath.isNullOrBlank()){
                // A blank path keeps the earlier bitmap. decodeFile returns null for an unreadable
                // file, and a null bitmap falls back to the Base64 data.
                normalBitmap = BitmapFactory.decodeFile(iconPath)
            }
            if (!selectedIconPath.isNullOrBlank()){
                selectedBitmap = BitmapFactory.decodeFile(selectedIconPath)
            }
        } catch (e: Exception) {
           Log.e("TabItemView", "decode icon file failed.")
        }
        // A null text keeps the current label.
        text?.let { this.text = it }
        refreshIcon()
    }

    fun setColors(nColor: String?, sColor: String?) {
        nColor?.let { this.normalColor = it }
        sColor?.let { this.selectedColor = it }
        refreshTextColor()
    }

    private fun refreshTextColor() {
        nameView.setTextColor(
            ColorUtil.parseHexColor(
                if (this.isSelected) selectedColor else normalColor,
            )
        )
    }

    /**
     * Overridden so that every selection change, including those from TabBar.selectPage, redraws
     * both the label colour and the icon.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        refreshTextColor()
        refreshIcon()
    }
}
