/*
 * Places image views over a page, each inside its own FrameLayout added to rootView and positioned
 * from JSON params given in dp. createCoverImage accepts a src that is an existing mini app file
 * or an http URL and loads it with Glide. It records the frame under the params' id, so a later
 * call with the same id replaces it and removeCoverImages can remove them all. The context must be
 * a MaBaseActivity, because positioning casts to it to read its frameLayout.
 */
package com.huawei.astp.macle.ui

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONObject
import java.io.File

class MaCoverImageManager(private val context: Context, private val rootView: ViewGroup) {
    private val coverImages = mutableMapOf<String, View>()

    companion object {
        const val TAG = "MaCoverImageManager"
        const val IMAGETYPE_HTTP = 1
        const val IMAGETYPE_MAFILE = 0

        // A prefix test only: any string starting with "http" passes.
        fun isNetworkUrl(url: String): Boolean {
            return url.startsWith("http") || url.startsWith("https")
        }
    }

    /**
     * left and top are converted from dp, and top is shifted by the activity frameLayout's y, so
     * positions are relative to that layout. A missing key makes JSONObject throw JSONException.
     */
    private fun makeFrameLayoutPosition(frameLayout: FrameLayout, params: JSONObject) {
        val left = params.getDouble("left").toFloat()
        val top = params.getDouble("top").toFloat()
        val width = params.getInt("width")
        val height = params.getInt("height")
        val offY = (context as MaBaseActivity).frameLayout.y
        frameLayout.x = DisplayUtil.dpToPx(context, left.toDouble()).toFloat()
        frameLayout.y = DisplayUtil.dpToPx(context, top.toDouble()) +  offY
        frameLayout.layoutParams = RelativeLayout.LayoutParams(
            DisplayUtil.dpToPx(context, width.toDouble()).toInt(), DisplayUtil.dpToPx(context, height.toDouble())
                .toInt()
        )
    }

    fun createCoverImage(params: JSONObject) {
        var src = params.getString("src")
        if (src.isEmpty()) {
            Log.e(TAG, "image src is empty")
            return
        }
        // Local files are checked first: a src that getExistingFile accepts is treated as a mini
        // app file, and anything else must pass isNetworkUrl or nothing is created.
        var imageType = IMAGETYPE_MAFILE
        if (!MaFileManager.PATHS.getExistingFile(src)) {
            if (!isNetworkUrl(src)) {
                Log.e(TAG, "not support image src: $src");return
            }
            imageType = IMAGETYPE_HTTP
        }

        if (imageType == IMAGETYPE_MAFILE) {
            val pageUrl = context.javaClass.name
            // The running app is looked up by the activity's class name. If none is registered, or
            // its app manager reports the path missing, the method returns without adding a view.
            val storeInfo = ActivityAppRegistry.getApp(pageUrl) ?: return
            if (!storeInfo.engine?.appManager!!.isFilePathExisting(src)) {
                Log.e(TAG, "image file: $src is not exsit");return
            }
        }

        val imgId = params.getString("id")
        coverImages[imgId]?.let { rootView.removeView(it) }
        val frameLayout = FrameLayout(context)
        rootView.addView(frameLayout)
        makeFrameLayoutPosition(frameLayout, params)
        val imageView = ImageView(context)
        // A repeated id replaces the map entry; the earlier view was removed from rootView above.
        coverImages[imgId] = frameLayout
        frameLayout.addView(imageView, -1, -1)
        // Remote sources load straight from the URL string, while local ones go through the app
        // manager's resolvePath to get a File.
        val builder = when (imageType) {
            IMAGETYPE_HTTP -> {
                Glide.with(context).load(src)
            }
            else -> {
                val pageUrl = context.javaClass.name
                val storeInfo = ActivityAppRegistry.getApp(pageUrl)
                val srcPath = storeInfo?.engine?.appManager?.resolvePath(src, "")
                Glide.with(context).load(File(srcPath))
            }
        }
        builder.into(imageView)
    }

    /**
     * Removes every tracked frame from rootView and forgets their ids, leaving other children of
     * rootView in place.
     */
    fun removeCoverImages() {
        var view: View?
        for (entry in coverImages.entries) {
            view = entry.value
            rootView.removeView(view)
        }
        coverImages.clear()
    }

    fun updateCoverImage(params: JSONObject) {

    }
}
