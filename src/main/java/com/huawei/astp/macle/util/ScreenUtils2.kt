/*
 * Saves a Bitmap as a full-quality JPEG named after the current time in milliseconds, but only
 * when external storage is mounted. On Android 10 (API 29) and later it goes through MediaStore
 * into Pictures/Macle_Customer/. Earlier versions write the file straight into the public Pictures
 * directory and ask the media scanner to index it. Both paths return whether compression and
 * storage succeeded.
 */
package com.huawei.astp.macle.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream

object ScreenUtils2 {
    private const val TAG = "ScreenUtils"

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private val isExternalStorageMounted: Boolean
        get() = TextUtils.equals("mounted", Environment.getExternalStorageState())

    fun saveBitmap(context: Context, bmp: Bitmap): Boolean {
        return if (isExternalStorageMounted) {
            // Two saves in the same millisecond get the same name; on the older-API path the
            // second save deletes and replaces the first file.
            val fileName = System.currentTimeMillis().toString()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveBitmapToMediaStore(context, bmp, fileName)
            } else {
                saveBitmapToExternal(context, bmp, fileName)
            }
        } else false
    }
    /**
     * Bitmap转图片,保存位置:/storage/emulated/0/Pictures/
     */
    @Suppress("SameParameterValue", "DEPRECATION")
    private fun saveBitmapToExternal(context: Context, bmp: Bitmap, fileName: String): Boolean {
        val localPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + PICTURES_DIR
        val path = File(localPath)
        if (!path.exists()) {
            path.mkdirs()
        }
        val file = File(localPath, "$fileName.jpg")
        if (file.exists()) {
            file.delete()
        }
        FileOutputStream(file).use { out ->
            val result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
            // The broadcast asks the media scanner to index the file; the compress result is
            // returned whatever the scan does.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            out.flush()
            return result
        }
    }

    private fun saveBitmapToMediaStore(context: Context, bmp: Bitmap, fileName: String): Boolean {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH places the image under Pictures/Macle_Customer/ in shared storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Macle_Customer/"
            )
        }
        val uri =
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            val saved = context.contentResolver.openOutputStream(uri).use { outStream ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            }
            // When compression fails, the inserted MediaStore row is deleted so no empty entry
            // stays behind.
            if (!saved) {
                context.contentResolver.delete(uri, null, null)
                return false
            }
        }
        // The uri is null here only when insert failed, and then the result is false.
        return uri != null
    }
    private val PICTURES_DIR = Environment.DIRECTORY_PICTURES
}
