/*
 * Uploads a log payload in two network steps. upload asks the server for a temporary upload
 * target, TempUploadUrlCallback unwraps the reply and hands it to uploadToStorage, which sends the
 * payload either as a raw request (OBS) or as a multipart form (MINIO), and UploadResultCallback
 * ends the chain. The completion lambda passed to upload travels through both callbacks and runs
 * only when the storage request succeeds. Every failure along the way is only logged, so the
 * caller is not told about it.
 */
package com.huawei.astp.macle.log.request

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.huawei.astp.macle.model.UploadFileInfo
import com.huawei.astp.macle.model.log.TempUploadUrlResponse
import com.huawei.astp.macle.model.log.TempUploadUrlResponseDataFormData
import com.huawei.astp.macle.model.log.TempUploadUrlResponseDataHeader
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.util.MacleApiRequests
import com.huawei.astp.macle.util.RequestUtil
import org.json.JSONObject

object LogReportRequest {

    private const val TAG = "LogReportRequest"

    /**
     * These are compared against the type field of the temporary-URL reply; any other value is
     * logged and nothing is sent.
     */
    private const val UPLOAD_TYPE_OBS = "OBS"
    private const val UPLOAD_TYPE_MINIO = "MINIO"

    class TempUploadUrlCallback(
        private val uploadData: String,
        private val onComplete: (() -> Unit)
    ) : MacleRequest.Callback {

        /**
         * A failure here ends the chain, so onComplete is never invoked.
         */
        override fun onFail(code: Int, errorMsg: String) {
            Log.e(TAG, "get temp upload url failed")
        }

        override fun onSuccess(response: String) {
            Log.d(TAG, "get temp upload url success: $response")
            try {
                val wrapperJsonObj = JSONObject(response)
                // The envelope's data member holds the reply as a JSON string rather than a nested
                // object, so it is read as text and parsed a second time with Gson.
                val resStr = wrapperJsonObj.optString("data", "")
                val res = Gson().fromJson(resStr, TempUploadUrlResponse::class.java)
                val url = res.data.url
                val type = res.data.type
                val method = res.data.method
                val headers = res.data.headers
                val formData = res.data.formData

                // The completion lambda is handed on here; it runs only from
                // UploadResultCallback.onSuccess.
                uploadToStorage(uploadData, url, type, method, headers, formData, onComplete)

            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "parse TempUploadUrlResponse failed")
            }
        }
    }

    class UploadResultCallback(
        private val onComplete: (() -> Unit)
    ) : MacleRequest.Callback {
        override fun onFail(code: Int, errorMsg: String) {
            Log.e(TAG, "upload fail.")
        }

        override fun onSuccess(response: String) {
            Log.d(TAG, "upload success. res:$response")
            onComplete.invoke()
        }
    }

    /**
     * This only starts the first request and returns at once; onSuccess runs later, and only if
     * both the URL request and the storage request succeed.
     */
    fun upload(uploadData: String, onSuccess: (() -> Unit)) {
        MacleApiRequests.requestLogUploadUrl(TempUploadUrlCallback(uploadData, onSuccess))
    }

    private fun uploadToStorage(
        uploadData: String,
        url: String,
        type: String,
        method: String,
        headers: TempUploadUrlResponseDataHeader,
        formData: TempUploadUrlResponseDataFormData,
        onComplete: () -> Unit
    ) {
        // An empty payload stops here, after a temporary target was already obtained, and
        // onComplete is not invoked.
        if (TextUtils.isEmpty(uploadData)) {
            Log.e(TAG, "upload data is empty, no need to upload")
            return
        }

        // Content-Type from the reply's headers is sent for both upload types; OBS adds Host on
        // top of it.
        val uploadHeaders = JSONObject().put("Content-Type", headers.contentType)
        val resultCallback = UploadResultCallback(onComplete)
        if (type == UPLOAD_TYPE_OBS) {
            uploadHeaders.put("Host", headers.host)
            // The payload is sent as the raw request body, with the HTTP method the server chose
            // and 60000 passed as the timeout.
            RequestUtil.sendRequest(
                url,
                uploadData,
                method,
                uploadHeaders,
                60000,
                resultCallback
            )
        } else if (type == UPLOAD_TYPE_MINIO) {
            // For MINIO the signature and policy values go as form fields, while uploadHeaders
            // still supplies the request headers.
            val formDataHeaders = JSONObject()
                .put("x-amz-date", formData.amzDate)
                .put("x-amz-signature", formData.amzSignature)
                .put("x-amz-algorithm", formData.amzAlgorithm)
                .put("key", formData.key)
                .put("x-amz-credential", formData.amzCredential)
                .put("policy", formData.policy)
                .put("Content-Type", formData.contentType)
            // The payload travels as one file part named "file", whose file name is the object key
            // from formData.
            RequestUtil.uploadFiles(
                url,
                listOf(
                    UploadFileInfo(
                        "file",
                        formData.key,
                        uploadData
                    )
                ),
                "",
                uploadHeaders,
                formDataHeaders,
                60000,
                resultCallback
            )
        } else {
            Log.e(TAG, "not supported upload type: $type")
        }
    }
}
