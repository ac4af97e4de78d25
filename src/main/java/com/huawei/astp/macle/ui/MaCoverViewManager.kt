/*
 * Builds positioned overlay views over rootView from JSON descriptions and tracks them by id.
 * createCoverView adds a FrameLayout, sizes and places it from dp values, then either fills it
 * with a styled TextView (when "text" is present) or styles the frame itself, and recurses into
 * "children". parseStyle turns a CSS-like string into property/value pairs that the two style
 * methods apply. The coverViews map lets a repeated id replace its old view and lets
 * removeCoverViews detach everything, which updateCoverView does before rebuilding.
 */
package com.huawei.astp.macle.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.huawei.astp.macle.util.ColorUtil
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONException
import org.json.JSONObject

class MaCoverViewManager(private val context: Context, private val rootView: ViewGroup) {
    /**
     * Keyed by the JSON "id"; holds every view created by createCoverView, children included,
     * until removeCoverViews clears it.
     */
    private val coverViews: MutableMap<String, View> = mutableMapOf()

    @Throws(JSONException::class)
    private fun makeFrameLayoutPosition(frameLayout: FrameLayout, params: JSONObject) {
        val left: Float = params.getDouble("left").toFloat()
        val top: Float = params.getDouble("top").toFloat()
        val width:Int = params.getInt("width")
        val height: Int = params.getInt("height")

        val maBaseActivity: MaBaseActivity = context as MaBaseActivity
        // Offsets y by the activity frameLayout's own y, e.g. top 10 with frameLayout.y 72 places
        // the view at 72 plus 10 dp in pixels.
        val statusBarHeightOffset: Float = maBaseActivity.frameLayout.y
        var frameLayoutParams = RelativeLayout.LayoutParams(
            DisplayUtil.instance.dpToPx(context, width.toDouble()),
            DisplayUtil.instance.dpToPx(context, height.toDouble())
        )

        frameLayout.x = DisplayUtil.instance.dpToPx(context, left.toDouble()).toFloat()
        frameLayout.y = statusBarHeightOffset + DisplayUtil.instance.dpToPx(context, top.toDouble())
        frameLayout.layoutParams = frameLayoutParams
    }

   /**
     * 设置框架布局的样式。
     */
    private fun makeFrameLayoutStyle(frameLayout: FrameLayout, style: String) {
        val styleMap = parseStyle(style)
        // Entries are applied in the order they appear in the string, so "opacity" changes alpha
        // only if a background drawable already exists, for instance from an earlier "background"
        // entry; opacity 0.5 gives alpha 127.
        styleMap.forEach { (property, value) ->
            when (property) {
                "background" -> frameLayout.setBackgroundColor(ColorUtil.parseColor(context, value))
                "opacity" -> frameLayout.background?.alpha = (value.toFloat() * 255).toInt()
                else -> {
                    Log.d(TAG, "not support style: $property for framelayout");
                }
            }
        }
    }

    /**
     * 设置TextView的样式。
     */
    private fun makeTextView(textView: TextView, style: String) {
        val styleMap = parseStyle(style)
        // font-size accepts "14px" or "14"; both become 14, which TextView.setTextSize treats as
        // sp. font-family is passed to Typeface.create as a family name with normal weight.
        // Opacity follows the same order rule as for frames.
        styleMap.forEach { (property, value) ->
            when (property) {
                "background" -> textView.setBackgroundColor(ColorUtil.parseColor(context, value))
                "color" -> textView.setTextColor(ColorUtil.parseColor(context, value))
                "font-size" -> textView.textSize = if (value.contains("px")) value.substringBefore("px").toFloat() else value.toFloat()
                "font-family" -> textView.typeface = Typeface.create(value, Typeface.NORMAL)
                "opacity" -> textView.background?.alpha = (value.toFloat() * 255).toInt()
                else -> {
                    Log.d(TAG, "not support style: $property for textView");
                }
            }
        }
    }

    /**
     * 解析样式字符串并以Map形式返回。
     *
     * @param style CSS样式字符串。
     * @return 包含解析后的属性和值的Map。
     */
    private fun parseStyle(style: String): Map<String, String> {
        Log.d(TAG, "begin to parse style string: $style")
        // Keys and values are trimmed, so "color: red" stores "red". A value keeps only the
        // text before a second ':'. With a repeated property, toMap keeps the last one.
        return style.split(";").mapNotNull {
            if (it.isEmpty()) return@mapNotNull null
            // The background check runs on the untrimmed segment, so it applies only when the
            // segment begins with "background"; the text is then cut after the first ')', e.g.
            // "background: rgb(1,2,3) x" keeps "background: rgb(1,2,3)". Without a ')' indexOf
            // gives -1 and the whole segment is used.
            val i = if (it.startsWith("background")) {
                it.indexOf(')')
            } else {
                -1
            }
            var property = if (i == -1) {
                it
            } else {
                it.substring(0, i + 1)
            }
            val parts = property.split(":")
            // Segments without ':' yield null and are dropped, so "color" alone sets nothing.
            if (parts.size > 1) {
                parts[0].trim() to parts[1].trim()
            } else {
                null
            }
        }.toMap()
    }


    /**
     * 根据提供的JSON参数创建和配置视图。
     *
     * @param params 包含配置FrameLayout及其子元素的详细信息的JSON对象。
     */
    @Throws(JSONException::class)
    fun createCoverView(params: JSONObject) {
        val id = params.getString("id")
        // Detaches a view already registered under this id before building its replacement.
        coverViews[id]?.let { rootView.removeView(it) }
        val frameLayout = FrameLayout(context)
        rootView.addView(frameLayout)
        makeFrameLayoutPosition(frameLayout, params)
        // With text, the style goes to the TextView, which fills the frame; without it, the style
        // goes to the frame. "style" is required in both branches.
        if (params.has("text")) {
            val textView = TextView(context)
            val style = params.getString("style")
            makeTextView(textView, style)
            textView.text = params.getString("text")
            frameLayout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            val style = params.getString("style")
            makeFrameLayoutStyle(frameLayout, style)
        }
        // A repeated id replaces the entry; the earlier view was removed from rootView above.
        coverViews[id] = frameLayout
        // Children go through this same method, so they are added to rootView rather than inside
        // this frame, placed by their own coordinates; a child reusing an earlier id replaces that
        // view.
        if(params.has("children")) {
            val childrenList = params.getJSONArray("children")
            for (i in 0 until childrenList.length()) {
                createCoverView(childrenList.getJSONObject(i))
            }
        }
    }

    /**
     * 从视图层次中移除所有添加的封面视图，并清除缓存的引用。
     */
    fun removeCoverViews() {
        for (entry in coverViews) {
            rootView.removeView(entry.value)
        }
        coverViews.clear()
    }

    /**
     * 移除所有封面视图，并根据给定的JSON参数重新创建。
     *
     * @param params 包含视图配置的JSON对象。必须包括视图的ID和样式。
     */
    @Throws(JSONException::class)
    fun updateCoverView(params: JSONObject) {
        // Every tracked view is removed, not only the one matching the id in params, before params
        // and its children are built again.
        removeCoverViews()
        createCoverView(params)
    }

    companion object {
        const val TAG = "MaCoverViewManager"
    }
}
