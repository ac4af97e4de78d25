/*
 * Performs the HTTP work behind mini program download, request and upload calls with
 * HttpURLConnection, and reports results through a MacleRequest.Callback as a JSON string or an
 * error code. Downloads go through downloadToPath. It saves a 200–399 reply to disk with
 * saveDownloadedFile and hands other codes to handleErrorResponse. sendRequest configures the
 * connection and reads the body from the input or error stream. It then maps business types in the
 * JSON body and the 401 and 500 codes to failures, retrying at most once with a new access token.
 * uploadFiles writes form data fields, then file parts from writeMultipartFiles, then the closing
 * boundary, before reading the reply.
 */
package com.huawei.astp.macle.util

import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import com.huawei.astp.macle.R
import com.huawei.astp.macle.manager.AccessTokenManager
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.UploadFileInfo
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.AppDiskStore
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object RequestUtil {
    private const val LOG_TAG = "[RequestUtil]"
    //200M
    private const val MAX_FILE_SIZE = 200 * 1024 * 1024

    /**
     * The leading CRLF ends the previous part's data, so parts can be written back to back. The
     * field name comes from the upload's key and the filename is the path with its scheme
     * stripped. A null type is written as the text null.
     */
    private fun buildPartHeader(boundary: String, file: UploadFileInfo, path: String, type: String?) =
        "\r\n--$boundary\r\n".run {
            StringBuilder().append(this).append("Content-Disposition:form-data;")
                .append("name=\"${file.key}\";").append("filename=\"").append(path).append("\"")
                .append("\r\nContent-Type:$type\r\n\r\n")
        }

    /**
     * The timeout field of jsonParam sets only the connect timeout, with a default of 60,000 ms;
     * unparsable jsonParam just logs and keeps the connection's own default. Any exception,
     * including the size check in saveDownloadedFile, reports code -1 with its message, and the
     * connection is disconnected in finally on every path.
     */
    fun downloadToPath(
        url: String, jsonParam: String, context: MacleNativeApiContext,
        callback: MacleRequest.Callback, targetPath: String
    ) {
        var httpConn: HttpURLConnection? = null
        try {
            val instance = SdkInstanceHolder.getCurrentInstance()
            instance.getEventHandler().setHttpsTrustManager()
            val realUrl = URL(url)
            httpConn = realUrl.openConnection() as HttpURLConnection
            try {
                // optInt returns the 60,000 default when the key is missing or not a number.
                val timeout = JSONObject(jsonParam).optInt("timeout", 60 * 1000)
                httpConn.connectTimeout = timeout
            } catch (e: JSONException) {
                Log.d(LOG_TAG, "json param is invalid")
            }
            httpConn.connect()

            Log.d(LOG_TAG, "Response Code of Connection is: " + httpConn.responseCode)

            if (httpConn.responseCode in 200..399) {
                saveDownloadedFile(httpConn, context, targetPath, callback)
            } else {
                handleErrorResponse(httpConn, callback)
            }
        } catch (e: Exception) {
            val errorMsg = e.message.toString()
            Log.e(LOG_TAG, "Request Exception: $errorMsg")
            callback.onFail(-1, errorMsg)
        } finally {
            httpConn?.disconnect()
        }
    }

    /**
     * The file name is the text after the last slash, so a url ending in /a/b.png gives b.png, and
     * any query string stays in the name. That name is converted to a temp file name inside the
     * app's temp directory before downloading.
     */
    fun downloadToAppCache(
        url: String, jsonParam: String, data: JSONObject?, appId: String,
        context: MacleNativeApiContext, callback: MacleRequest.Callback
    ) {
        val fileName = url.substring(url.lastIndexOf("/") + 1)
        val path = AppDiskStore.getTempAppPath(appId).child(
            MaFileManager.PATHS.toTempFileName(fileName)
        ).toString()
        downloadToPath(url, jsonParam, context, callback, path)
    }

    private fun readResponseBody(httpConn: HttpURLConnection): String {
        // Codes below 400 read the input stream and others the error stream; the error stream is
        // null when the server sent no body, which yields an empty string.
        val inputStream = (if (httpConn.responseCode < 400) httpConn.inputStream else httpConn.errorStream) ?: return ""
        return InputStreamReader(inputStream, Charsets.UTF_8).buffered().use { it.readText() }
    }

    private fun handleErrorResponse(httpConn: HttpURLConnection, callback: MacleRequest.Callback) {
        // error responses carry their body in the error stream
        val responseText = readResponseBody(httpConn)
        val resMsg = "Connection Failed, Response Code is ${httpConn.responseCode}, Response is $responseText"
        Log.d(LOG_TAG, resMsg)
        val resJSON = JSONObject().apply {
            put("statusCode", httpConn.responseCode)
            put("errMsg", resMsg)
        }
        // The HTTP code is passed both as the callback code and inside the JSON message.
        callback.onFail(httpConn.responseCode, resJSON.toString())
    }

    private fun saveDownloadedFile(
        httpConn: HttpURLConnection, context: MacleNativeApiContext,
        path: String, callback: MacleRequest.Callback
    ) {
        // contentLength is -1 when no length header is sent, so replies of unknown length are
        // rejected along with empty and oversized ones; downloadToPath turns the RuntimeException
        // into code -1.
        val contentLength = httpConn.contentLength
        if (contentLength <= 0 || contentLength >= MAX_FILE_SIZE) {
            throw RuntimeException(context.macleGui.getHostActivity().getString(R.string.bigThan200M))
        }

        // Streams the body straight into the target file, replacing any existing file; both
        // streams are closed even if copying fails.
        httpConn.inputStream.use { input ->
            BufferedOutputStream(FileOutputStream(path)).use { output ->
                input.copyTo(output)
            }
        }

        val data = JSONObject().apply {
            // The temp file URL is built from the file name only, not from the full path.
            put("tempFilePath", MaFileManager.PATHS.toTempFileUrl(File(path).name))
            put("statusCode", httpConn.responseCode)
            put("errMsg", "MaDownload:ok")
        }
        callback.onSuccess(data.toString())
    }

    /**
     * Parts are written in list order. An entry with non-empty content is sent inline as
     * text/plain under the fixed field name file, ignoring its key. A path with a .. segment or a
     * file that does not exist is logged and skipped without failing, so the body can end up with
     * no file parts.
     */
    fun writeMultipartFiles(
        boundary: String, appId: String, files: List<UploadFileInfo>, out: DataOutputStream
    ) {
        files.forEach { uploadFile ->
            if (!TextUtils.isEmpty(uploadFile.content)) {
                val content = StringBuilder("\r\n--$boundary\r\n")
                    .append("Content-Disposition:form-data;name=\"file\";filename=\"").append(uploadFile.path)
                    .append("\"\r\nContent-Type:text/plain\r\n\r\n").append(uploadFile.content).toString()
                out.write(content.toByteArray())
                return@forEach
            }

            val fileName: String = MaFileManager.PATHS.stripScheme(uploadFile.path)
            // Splits on both slash kinds and refuses only whole .. segments, so a/../b is skipped
            // while a..b is kept.
            if (hasParentSegment(fileName)) {
                Log.d(LOG_TAG, "the file path is invalid")
                return@forEach
            }
            val file: File = resolveCacheFile(fileName, appId)
            val fileType = file.extension
            if (!file.exists()) {
                Log.d(LOG_TAG, "the file is not exist")
                return@forEach
            }

            // An unknown or missing extension gives a null MIME type, which the header writes as
            // null.
            val header = buildPartHeader(
                boundary, uploadFile, fileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType)
            ).toString()
            out.write(header.toByteArray())
            // The file is copied in 1024-byte blocks, so it is never held in memory whole.
            file.forEachBlock(1024) { buffer, bytesRead ->
                out.write(buffer, 0, bytesRead)
            }
        }
    }

    /**
     * Maps exact message texts from the JSON body to callback codes and reports the server message
     * with them. Unparsable bodies or unknown messages fall back to the HTTP code with a generic
     * text, so any change in wording or case on the server lands in that branch.
     */
    private fun handleBusinessError(response: String, callback: MacleRequest.Callback, code: Int) {
        val resJson: JSONObject = try {
            JSONObject(response)
        } catch (e: JSONException) {
            JSONObject()
        }
        val serverMsg: String = resJson.optString("message")
        val enumCode: CallbackCodeEnum? = when (serverMsg) {
            "The bundle-id does not correspond to the third-party-id." -> CallbackCodeEnum.BUNDLE_ID_THIRD_PARTY_ID_NOT_CORRSPOND
            "The third-party ID has no permission to operate the specified mini program." -> CallbackCodeEnum.THIRD_PARTY_ID_NO_PERMISSION
            "The host app has been inactive." -> CallbackCodeEnum.HOST_APP_UNAVAILABLE
            "The third-party ID is invalid." -> CallbackCodeEnum.HOST_APP_LICENSE_QUERY_FAIL
            "The QR code is expired." -> CallbackCodeEnum.QRCODE_EXPIRED
            else -> null
        }
        if (enumCode != null) {
            callback.onFail(enumCode.value, serverMsg)
        } else {
            callback.onFail(code, "request failed. code = $code")
        }
    }

    /**
     * Must run before connect: request properties cannot be set once connected, and for POST and
     * PUT the body is written here, which opens the connection itself. The JSON content type is
     * set first, so a Content-Type key in header replaces it. Each header value must be a String,
     * or the cast throws and sendRequest reports -1.
     */
    private fun configureRequest(
        httpConn: HttpURLConnection,
        requestMethod: String,
        header: JSONObject?,
        request: String,
        timeout: Int
    ) {
        httpConn.apply {
            this.requestMethod = requestMethod
            connectTimeout = timeout
            readTimeout = timeout
            doInput = true
            setRequestProperty("Content-Type", "application/json")

            header?.keys()?.forEach { key ->
                setRequestProperty(key, header[key] as String)
            }

            if (requestMethod == "POST" || requestMethod == "PUT") {
                doOutput = true
                OutputStreamWriter(outputStream, "UTF-8").use { writer ->
                    writer.append(request)
                    writer.flush()
                }
            }
        }
        // only header names are logged, values may hold the access token
        Log.d(LOG_TAG, "header: ${header?.keys()?.asSequence()?.toList()}")
        Log.d(LOG_TAG, "request: $request")
    }

    /**
     * addRequestProperty adds values rather than replacing them, so a Content-Type in header
     * becomes a second value beside the multipart type and its boundary.
     */
    private fun configureUpload(
        httpConn: HttpURLConnection, boundary: String,
        header: JSONObject?,
        timeout: Int
    ) {
        httpConn.apply {
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            header?.keys()?.forEach { key ->
                addRequestProperty(key, header[key] as String)
            }
            requestMethod = "POST"
            connectTimeout = timeout
            readTimeout = timeout
            doInput = true
            doOutput = true
        }
    }

    /**
     * retried marks the second attempt, and timeout applies to both connect and read. The body is
     * kept as text under data, and a 200–399 reply is checked for a JSON type field before success
     * is reported.
     */
    fun sendRequest(
        url: String, jsonParam: String, method: String, header: JSONObject?, timeout: Int = 60 * 1000,
        callback: MacleRequest.Callback, retried: Boolean = false
    ) {
        try {
            val currentInstance = SdkInstanceHolder.getCurrentInstance()
            currentInstance.getEventHandler().setHttpsTrustManager()

            val realUrl = URL(url)
            val httpConn: HttpURLConnection = realUrl.openConnection() as HttpURLConnection
            Log.d(LOG_TAG, "request url: $url")
            configureRequest(httpConn, method, header, jsonParam, timeout)
            httpConn.connect()

            Log.d(LOG_TAG, "Response Code of Connection is: " + httpConn.responseCode)
            val response: String = readResponseBody(httpConn)
            Log.d(LOG_TAG, "response: $response")

            val resJSON = JSONObject()
            val responseCode = httpConn.responseCode
            resJSON.put("data", response)
            resJSON.put("statusCode", responseCode)
            resJSON.put("errMsg", "MaRequest:ok")

            when (responseCode) {
                in 200..399 -> {
                    val resJson: JSONObject = try {
                        JSONObject(response)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                    // A body that is not JSON, or has no type field, counts as success.
                    when (resJson.optString("type", "")) {
                        "AUTH_FAILED" -> {
                            if (retried) {
                                handleBusinessError(response, callback, responseCode)
                            } else {
                                // retry once with a refreshed access token
                                header?.put("access-token", AccessTokenManager.getAccessTokenBlocking(true))
                                // With a null header the retry goes out without a token. The
                                // recursive call gets the same callback, and this branch reports
                                // nothing itself, so only one result reaches the caller.
                                sendRequest(url, jsonParam, method, header, timeout, callback, true)
                            }
                        }

                        "DEVICE_CONTROL" -> {
                            callback.onFail(
                                CallbackCodeEnum.TENANT_DEVICE_CONTROL.value,
                                resJson.optString("message")
                            )
                        }

                        "FAIL" -> {
                            handleBusinessError(response, callback, responseCode)
                        }

                        else -> {
                            callback.onSuccess(resJSON.toString())
                        }
                    }
                }

                // A plain 401 refreshes the token through the no-argument call, unlike the
                // AUTH_FAILED branch, which passes true. A second 401 fails with the code.
                401 -> {
                    if (retried) {
                        callback.onFail(responseCode, "request failed. code = $responseCode")
                    } else {
                        header?.put("access-token", AccessTokenManager.getAccessTokenBlocking())
                        sendRequest(url, jsonParam, method, header, timeout, callback, true)
                    }
                }

                // A 500 reply may carry a JSON message that handleBusinessError maps to a specific
                // code.
                500 -> {
                    handleBusinessError(response, callback, responseCode)
                }

                else -> {
                    callback.onFail(responseCode, "request failed. code = $responseCode")
                }
            }
        } catch (e: Exception) {
            // Bad URLs, network errors and failed body writes all report -1; a null exception
            // message becomes the text null.
            val errorMsg = e.message.toString()
            Log.e(LOG_TAG, "Request Exception: $errorMsg")
            callback.onFail(-1, errorMsg)
        }
    }

    fun uploadFiles(
        url: String, files: List<UploadFileInfo>, appId: String, header: JSONObject?,
        data: JSONObject?, timeout: Int = 60000, callback: MacleRequest.Callback
    ) {
        // This runs outside the try, so an exception here reaches the caller instead of the
        // callback.
        val currentInstance = SdkInstanceHolder.getCurrentInstance()
        currentInstance.getEventHandler().setHttpsTrustManager()

        val boundary = "Boundary-${System.currentTimeMillis()}"
        try {
            val httpConn = (URL(url).openConnection() as HttpURLConnection).apply {
                configureUpload(this, boundary, header, timeout)
            }
            // Each data field becomes a part carrying only its name, and its value is converted
            // with toString, so nested objects are sent as JSON text.
            val sb = StringBuilder()
            data?.let {
                it.keys()?.let { keys ->
                    while (keys.hasNext()) {
                        val key = keys.next()
                        sb.append("\r\n--$boundary\r\n")
                        sb.append("Content-Disposition: form-data; name=\"$key\"")
                        sb.append("\r\n\r\n")
                        sb.append(it.get(key).toString())
                    }
                }
            }

            // Order matters: fields, then files, then the closing boundary ending in --. Closing
            // the stream finishes the body before the response is read.
            DataOutputStream(httpConn.outputStream).use { dos ->
                dos.write(sb.toString().toByteArray())
                writeMultipartFiles(boundary, appId, files, dos)
                dos.write(("\r\n--" + boundary + "--\r\n").toByteArray())
            }

            readUploadResponse(httpConn, callback)
        } catch (e: Exception) {
            val errorMsg = e.message.toString()
            Log.e(LOG_TAG, "Request Exception: $errorMsg")
            callback.onFail(-1, errorMsg)
        }
    }

    /**
     * Only the input stream is read, so a code of 400 or higher throws and uploadFiles reports -1.
     * Every code below 400 is reported as success, with the code under statusCode.
     */
    private fun readUploadResponse(httpConn: HttpURLConnection, callback: MacleRequest.Callback) {
        val responseCode = httpConn.responseCode
        val resJSON = JSONObject().apply {
            put("statusCode", responseCode)
        }

        val response = InputStreamReader(httpConn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
        resJSON.put("data", response)
        resJSON.put("errMsg", "MaUploadFile:ok")

        Log.d(LOG_TAG, "responseCode: $responseCode, responseText: $response")
        callback.onSuccess(resJSON.toString())
    }

    private fun hasParentSegment(fileName: String): Boolean =
        fileName.split('/', '\\').any { it == ".." }

    /**
     * Names starting with tmp_ resolve in the app's temp directory, and all others in its store
     * directory.
     */
    private fun resolveCacheFile(fileName: String, appId: String): File =
        if (fileName.startsWith("tmp_")) AppDiskStore.getTempAppPath(appId).child(fileName).toFile()
        else AppDiskStore.getStorePath(appId).child(fileName).toFile()
}
