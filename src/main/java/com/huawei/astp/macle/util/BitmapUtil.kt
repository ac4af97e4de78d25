/*
 * Decodes image files into memory-bounded bitmaps, resolves content and document URIs to
 * file-system paths, corrects EXIF rotation and reads QR codes. Both decoders first make a
 * bounds-only pass, then decode with a sample size derived from the reported dimensions.
 * compressAndRotateFile chains getImageDegree, decodeScaledFile and rotateBitmap, then overwrites
 * the source file with the result. getFilePath picks a resolution strategy by URI kind and sends
 * every provider query through getDataColumn.
 */
package com.huawei.astp.macle.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.EnumMap

object BitmapUtil {
    private const val TAG = "BitMapUtil"

    /**
     * Targets about 1000x1000 through calculateInSampleSize, so the sample size is always a power
     * of two; the first decodeFile call only fills outWidth and outHeight.
     */
    fun decodeSampledFile(filePath: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        options.inSampleSize = calculateInSampleSize(options, 1000, 1000)
        Log.d(TAG, " inSampleSize:" + options.inSampleSize)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(filePath, options)
    }

    /**
     * Unlike decodeSampledFile, divides the longer side by 1000 with integer division, so the
     * sample size need not be a power of two, and returns null when the bounds pass cannot read
     * the file and reports -1 dimensions.
     */
    fun decodeScaledFile(filePath: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        val outHeight = options.outHeight
        val outWidth = options.outWidth
        if (outWidth == -1 || outHeight == -1) {
            return null
        }
        val MAX_WIDTH = 1000
        val MAX_HEIGHT = 1000
        val scaledOptions = BitmapFactory.Options()
        scaledOptions.inJustDecodeBounds = false
        // 生成适配后的图片大小比例
        var imageScale = 1
        if (outWidth > MAX_WIDTH || outHeight > MAX_HEIGHT) {
            // Example: 3000x2000 takes the width branch, 3000/1000 = 3; a 2500x2500 square takes
            // the height branch, 2500/1000 = 2; 1500x900 gives 1.
            imageScale = if (outWidth > outHeight) {
                if (outWidth > MAX_WIDTH) {
                    outWidth / MAX_WIDTH
                } else {
                    1
                }
            } else if (outHeight > MAX_HEIGHT) {
                outHeight / MAX_HEIGHT
            } else {
                1
            }
        }
        if (imageScale <= 0) {
            imageScale = 1
        }
        scaledOptions.inSampleSize = imageScale
        return BitmapFactory.decodeFile(filePath, scaledOptions)
    }

    /**
     * Doubles the sample size while half of each dimension divided by it still reaches the
     * requested size, so the decoded width and height stay at or above reqWidth and reqHeight.
     * Example: 4000x3000 against 1000x1000 gives halves 2000x1500; at 1 both pass and it becomes
     * 2; at 2 the height 750 fails, so 2 is returned and the decode is 2000x1500. If one side is
     * already too small, as in 1200x800, it stays 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 源图片的高度和宽度
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            val halfWidth = width / 2
            val halfHeight = height / 2
            // 在保证解析出的bitmap宽高分别大于目标尺寸宽高的前提下，取可能的inSampleSize的最大值
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * 根据uri获取路径
     */
    fun getFilePath(context: Context, uri: Uri): String? {
        // Document URIs are checked before the plain content scheme because they also use that
        // scheme; the content check ignores case, while the file check is exact.
        return if (DocumentsContract.isDocumentUri(
                context,
                uri
            )
        ) {
            // DocumentProvider
            getDocumentPath(uri, null, context)
        } else if ("content".equals(uri.scheme, true)) {
            // MediaStore
            getDataColumn(context, uri, null, null)
        } else if ("file" == uri.scheme) {
            // File
            uri.path
        } else {
            null
        }
    }

    /**
     * 判断是否是外部存储文件
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * 判断是否是下载文件
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * 判断是否是媒体文件
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * 获取数据列
     */
    private fun getDataColumn(
        cxt: Context, uri: Uri, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        // Returns the DATA column of the first matching row, or null when the query yields no
        // cursor or no rows, or throws; the cursor is closed in every case.
        var cursor: Cursor? = null
        val column = MediaStore.Images.Media.DATA
        val projection = arrayOf(column)
        var result: String? = null
        try {
            cursor = cxt.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndexOrThrow(projection[0])
                result = cursor.getString(idx)
            }
        } catch (e: Exception) {
            Log.e(TAG, "exception occurred")
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * 根据uri转换为文件路径
     */
    private fun getDocumentPath(uri: Uri, result: String?, context: Context): String? {
        var result = result
        // The branch follows the URI authority because each provider encodes its document id
        // differently; other authorities and non-primary storage volumes return the incoming
        // result unchanged, which is null from getFilePath.
        val docId = DocumentsContract.getDocumentId(uri)
        if (isExternalStorageDocument(uri)) {
            val split = docId.split(":").toTypedArray()
            val type = split[0]
            val fullPath = split[1]

            // Only the "primary" volume resolves, to the external storage root plus the path.
            if ("primary".equals(type, true)) {
                val filepath = Environment.getExternalStorageDirectory().path
                // A document id of primary:DCIM/a.jpg yields the external storage root followed by
                // /DCIM/a.jpg.
                result = filepath + "/" + fullPath
            }
        } else if (isMediaDocument(uri)) {
            val split = docId.split(":").toTypedArray()
            // For an id such as image:42, the part after the colon is looked up by _ID in the
            // external images table.
            val idx = split[1]
            val selection = MediaStore.Images.Media._ID + "=?"
            val selectionArgs =
                arrayOf(idx)
            val contentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            result = getDataColumn(context, contentUri, selection, selectionArgs)
        } else if (isDownloadsDocument(uri)) {
            try {
                // Download ids must be numeric; a non-numeric id throws NumberFormatException,
                // which is logged and leaves result unchanged.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse(
                        "content://downloads/public_downloads"
                    ), docId.toLong()
                )
                result = getDataColumn(context, contentUri, null, null)
            } catch (e: NumberFormatException) {
                Log.e(TAG, "document id invalid, documentId = $docId")
            }
        }
        return result
    }

    /**
     * 根据uri获取路径
     */
    fun getPath(context: Context, uri: Uri): String? {
        return getFilePath(context, uri)
    }

    fun compressAndRotateFile(filePath: String) {
        // The orientation is read before decoding because the file is overwritten below once
        // rotation succeeds.
        val degree = getImageDegree(filePath)
        // 解析图片出错
        val scaledBitmap = decodeScaledFile(filePath)
        if (scaledBitmap == null) {
            Log.e(TAG, "compress photo failed.")
            return
        }
        val rotateBitmap = rotateBitmap(scaledBitmap, degree)
        if (rotateBitmap == null) {
            scaledBitmap.recycle()
            Log.e(TAG, "rotate photo failed.")
            return
        }
        // 用后删后
        FileOutputStream(filePath).use {
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            rotateBitmap.recycle()
        }
    }

    /**
     * 获取图片角度
     * @param fileName 图片文件路径
     * @return 旋转角度
     */
    fun getImageDegree(fileName: String): Int {
        val degree: Int
        try {
            val exifInterface = ExifInterface(fileName)
            // Only the three pure rotation values map to a degree; a missing tag defaults to
            // normal, and flips, transposes and unreadable files all give 0.
            degree = when (exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            Log.e(TAG, "get degree failed, exception occurred. return 0 default")
            return 0
        }
        return degree
    }

    /**
     * 根据角度旋转图片
     * @param bm 原图
     * @param orientationDegree 旋转角度
     * @return 旋转后的图片
     */
    fun rotateBitmap(bm: Bitmap, orientationDegree: Int): Bitmap? {
        var errorMsg = "exception occurred when create bitmap"
        try {
            val m = Matrix()
            m.postRotate(orientationDegree.toFloat())
            // createBitmap may return the source itself when no transform is needed, so the source
            // is recycled only when a new bitmap was made; on failure bm is left unrecycled for
            // the caller.
            val bm1 = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
            if (bm != bm1) {
                bm.recycle()
            }
            return bm1
        } catch (e: OutOfMemoryError) {
            errorMsg = "out of memory when create bitmap"
        } catch (e: Exception) {
        }
        Log.e(TAG, errorMsg)
        return null
    }

    /**
     * Compresses at quality 100 into memory; when isNeedReleaseBmp is true the bitmap is recycled,
     * so the caller must not use it afterwards.
     */
    fun toJpegBytes(bmp: Bitmap, isNeedReleaseBmp: Boolean): ByteArray {
        // 1. swap bitmap to BB
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        if (isNeedReleaseBmp) {
            bmp.recycle()
        }

        // 2. read BB to ByteArray
        val array = bos.toByteArray()
        try {
            bos.close()
        } catch (e: IOException) {
            Log.e(TAG, "clos file failed with errMsg: ${e.localizedMessage}\n ${e.message}")
        }
        return array
    }

    fun decodeQrCode(bitmap: Bitmap?): Result? {
        if (bitmap == null) return null
        val width = bitmap.width
        val height = bitmap.height
        // Copies all pixels as ARGB ints, so memory grows with width times height; the luminance
        // source and hybrid binarizer turn them into the binary image the reader scans.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val bitmap1 = BinaryBitmap(HybridBinarizer(source))
        val reader = QRCodeReader()
        val hint: MutableMap<DecodeHintType, Any?> = EnumMap(DecodeHintType::class.java)
        hint[DecodeHintType.CHARACTER_SET] = "utf-8"
        hint[DecodeHintType.TRY_HARDER] = true
        var result: Result? = null
        // Any decode failure, including no QR code being found, is logged and becomes a null
        // result.
        try {
            result = reader.decode(bitmap1, hint)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return result
    }
}
