/*
 * Implements saveFileToPhone. It takes base64 content and a file name from JS, rejects names
 * containing "..", and checks the write-storage permission. When the permission is granted, it
 * decodes the bytes and writes them into shared Downloads storage. On Android Q and later the file
 * is inserted through MediaStore.Downloads under the relative path in saveDirectory. Earlier
 * versions write into a Macle folder under the public Downloads directory and pick a free name by
 * adding numbered suffixes. Both routes return a JSONObject whose result field is the string
 * "true" or "false", and the auth callback maps that to success or fail. saveDirectory is object
 * state, so a suffix set during a retry stays for later calls.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

@MacleNativeApiName("saveFileToPhone")
object SaveFileToPhoneApi : MacleNativeApi {

    private const val TAG = "[Api:saveFileToPhone]"

	/**
	 * Relative path given to MediaStore and reported as the prefix of filePath. insertMediaUri
	 * overwrites it when it retries.
	 */
	internal var saveDirectory = "Download/Macle"

	/**
	 * Bound for every suffix loop. The loops run from 0 to this value inclusive.
	 */
	private const val MAX_RETRY_COUNT = 10000

	override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {

		val content = params.optString("content")
		var fileName = params.optString("fileName", "")
		// With no name given, the current time in milliseconds becomes the name, with no
		// extension.
		if (TextUtils.isEmpty(fileName)) {
			fileName = System.currentTimeMillis().toString()
		}
		// Reject traversal both in the raw and in the URL-decoded name
		if (isUnsafePath(fileName) || isUnsafePath(Uri.decode(fileName))) {
			callback.fail()
			return
		}

		// Writing happens only inside SaveFileAuthCallback, which handles both the grant and the
		// refusal of scope.write.storage.
		MacleSdk.checkPermissionAuth(context.macleGui.hostActivity, "scope.write.storage", SaveFileAuthCallback(content, context, fileName, callback))
	}

	private class SaveFileAuthCallback(val content: String, val context: MacleNativeApiContext, val fileName: String, val callback: MacleJsCallback): MacleCallback<JSONObject> {
		override fun onSuccess(result: JSONObject) {
			// Base64.DEFAULT decoding throws IllegalArgumentException on malformed input; the call
			// then fails without writing anything.
			val bytes: ByteArray = try {
				Base64.decode(content, Base64.DEFAULT)
			} catch (e: IllegalArgumentException) {
				callback.fail(failResult("Decode content fail"))
				return
			}
			val hostActivity = context.macleGui.hostActivity
			val res = saveFile(hostActivity, fileName, bytes)
			// result holds the text "true" or "false" rather than a boolean, so it is compared as
			// a string.
			if (TextUtils.equals(res.optString("result"), "true")) {
				callback.success(res)
			} else {
				callback.fail(res)
			}
		}

		/**
		 * The permission result is ignored, and JS receives a fixed message.
		 */
		override fun onFail(result: JSONObject) {
			val error = JSONObject().put("errMsg", "storage permission auth failed.")
			callback.fail(error)
		}
	}

	private fun saveFile(activity: Activity, fileName: String, bytes: ByteArray): JSONObject {
		// MediaStore.Downloads and RELATIVE_PATH require API 29 (Q).
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			saveToMediaStore(activity, fileName, bytes)
		} else {
			saveToLegacyStorage(fileName, bytes)
		}
	}

	@RequiresApi(Build.VERSION_CODES.Q)
	private fun saveToMediaStore(activity: Activity, fileName: String, bytes: ByteArray): JSONObject {
		// A null pair means the insert gave no URI or every retry failed. A null stream means
		// openOutputStream returned null.
		val result = insertMediaUri(activity, fileName) ?: return failResult("Create file fail")
		val os = result.first ?: return failResult("Create file fail")
		writeAndClose(os, bytes)
		// The reported path uses the name read back from the provider, which can differ from the
		// requested name.
		return successResult("$saveDirectory/${result.second}")
	}

	// Tries "Download/Macle", then "Download/Macle(1)", ... until a stream can be opened
	@RequiresApi(Build.VERSION_CODES.Q)
	private fun insertMediaUri(activity: Activity, fileName: String): Pair<java.io.OutputStream?, String>? {
		val resolver = activity.contentResolver
		var retryIndex = 0
		var finalFileName = fileName
		// Each pass inserts a new row. Only a FileNotFoundException on opening moves on to the
		// next suffix, while a null insert ends the search at once.
		while (retryIndex <= MAX_RETRY_COUNT) {
			if (retryIndex > 0) {
				saveDirectory = "Download/Macle($retryIndex)"
			}
			retryIndex++
			val cv = ContentValues()
			cv.put(MediaStore.MediaColumns.RELATIVE_PATH, saveDirectory)
			cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
			val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
			// The previous name is kept when the query returns no row.
			finalFileName = queryDisplayName(resolver, uri, finalFileName)
			try {
				return Pair(resolver.openOutputStream(uri), finalFileName)
			} catch (err: FileNotFoundException) {
				Log.e(TAG, err.toString())
			}
		}
		return null
	}

	private fun queryDisplayName(resolver: ContentResolver, uri: Uri, fallback: String): String {
		var name = fallback
		val cursor = resolver.query(uri, null, null, null, null)
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
			Log.d("SaveFileToPhone", name)
		}
		cursor?.close()
		return name
	}

	@Suppress("DEPRECATION")
	private fun saveToLegacyStorage(fileName: String, bytes: ByteArray): JSONObject {
		val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
		// A usable folder is found first, then a free file name inside it. If either step returns
		// null, the result is a failure naming the file.
		val macleDir = createUniqueDir(publicDir)
		if (TextUtils.isEmpty(macleDir)) {
			return failResult("$fileName create failed")
		}
		val filePath = uniqueFilePath(macleDir!!, fileName)
		if (TextUtils.isEmpty(filePath)) {
			return failResult("$fileName create failed")
		}
		val file = File(filePath!!)
		writeAndClose(FileOutputStream(file), bytes)
		return successResult("$macleDir/${file.name}")
	}

	private fun createUniqueDir(parentDir: String): String? {
		var retryIndex = 0
		// Tries Macle, then Macle(1), Macle(2) and so on. A missing path is created with mkdir and
		// an existing directory is reused, so only a plain file in the way moves on to the next
		// suffix.
		var dirPath = "$parentDir/Macle"
		while (retryIndex <= MAX_RETRY_COUNT) {
			if (retryIndex > 0) {
				dirPath = "$parentDir/Macle($retryIndex)"
			}
			retryIndex++
			val dir = File(dirPath)
			if (!dir.exists()) {
				dir.mkdir()
				return dirPath
			} else if (dir.isDirectory) {
				return dirPath
			}
		}
		return null
	}

	private fun uniqueFilePath(macleDir: String, fileName: String): String? {
		for (i in 0..MAX_RETRY_COUNT) {
			// The suffix goes before the last dot: report.pdf becomes report(1).pdf, a.tar.gz
			// becomes a.tar(1).gz, and README becomes README(1).
			val filePath = if (i > 0) {
				val dotIndex = fileName.lastIndexOf('.')
				if (dotIndex > -1) {
					val name = fileName.substring(0, dotIndex)
					val ext = fileName.substring(dotIndex)
					"$macleDir/$name($i)$ext"
				} else {
					"$macleDir/$fileName($i)"
				}
			} else {
				"$macleDir/$fileName"
			}
			if (!File(filePath).exists()) {
				return filePath
			}
		}
		return null
	}

	/**
	 * close runs in finally, so the stream is released even when write or flush throws; the
	 * exception still reaches the caller.
	 */
	private fun writeAndClose(os: java.io.OutputStream, bytes: ByteArray) {
		try {
			os.write(bytes, 0, bytes.size)
			os.flush()
		} finally {
			os.close()
		}
	}

	private fun failResult(message: String): JSONObject {
		val result = JSONObject()
		result.put("result", "false")
		result.put("message", message)
		return result
	}

	private fun successResult(filePath: String): JSONObject {
		val result = JSONObject()
		try {
			result.put("result", "true")
			result.put("filePath", filePath)
		} catch (e: Exception) {
			Log.e(TAG, e.message!!)
		}
		return result
	}

	/**
	 * Matches two consecutive dots anywhere, so names such as a..b.txt are rejected too.
	 */
	private fun isUnsafePath(path: String): Boolean {
		return path.contains("..") || path.contains("../")
	}
}
