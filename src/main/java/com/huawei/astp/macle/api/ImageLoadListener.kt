/*
 * Glide request listener for getImageInfo. On failure it writes a downloadImageError message into
 * the shared outParam and reports fail. On success it copies the downloaded file into the file
 * manager's temp dir. Both methods return false, so Glide goes on to notify the target as well.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.util.Log
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.huawei.astp.macle.R
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject
import java.io.File

/**
 * Runs before ImageTarget. It copies the loaded image into the temp dir under newFileName, which
 * is the path later reported.
 */
class ImageLoadListener(
    private val callback: MacleJsCallback,
    private val outParam: JSONObject,
    private val activity: Activity,
    private val imgPath: String,
    private val appManager: MaFileManager,
    private val newFileName: String
) : RequestListener<File> {
    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean
    ): Boolean {
        Log.e(ImageInfoApi.getLogTag(), "onLoadFailed: $e")
        val errMsg = "getImageInfo: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.downloadImageError)
        callback.fail(outParam.put("errMsg", errMsg))
        return false
    }

    override fun onResourceReady(
        resource: File?,
        model: Any?,
        target: Target<File>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // The destination is worked out before the null check, under tempDir from newFileName, to
        // match the virtual path that readImageInfo reports.
        val newImgFile = appManager.tempDir.getChild(MaFileManager.PATHS.toRelativePath(newFileName)).getFile()
        if (resource == null) {
            var errMsg = "getImageInfo: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(R.string.saveNetworkImageError)
            callback.fail(outParam.put("errMsg", errMsg))
            return false
        }
        val oldImgFile = resource.absoluteFile
        // Overwrite is on, so an earlier copy with the same last path segment is replaced.
        oldImgFile.copyTo(newImgFile, true)
        return false
    }
}
