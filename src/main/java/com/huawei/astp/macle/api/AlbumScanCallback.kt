/*
 * Given an album scan's image URIs and activity, or its error.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.net.Uri

interface AlbumScanCallback {
    fun success(imageUris: ArrayList<Uri>, activity: Activity)

    fun fail(errMsg: String)
}
