/*
 * Receiving end of the getImageInfo Glide request. When the downloaded file is ready, it passes
 * the file, the shared outParam, the temp name and the callback to readImageInfo on the shared
 * ImageInfoApi instance.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject
import java.io.File

class ImageTarget(
    private val outParam: JSONObject, private val newFileName: String, private val callback: MacleJsCallback, private val activity: Activity
) : CustomTarget<File>() {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        ImageInfoApi.dispatchImageInfo(ImageInfoApi.instance, resource, outParam, newFileName, callback, activity)
    }

    /**
     * The target keeps no resource to release, so clearing needs no action.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}
