package com.huawei.astp.macle.download

interface DownloadListener {
    fun onProgress(entity: DownloadEntity, progress: Int)

    fun onSuccess(entity: DownloadEntity, statusCode: Int)

    fun onFailure(entity: DownloadEntity, errorMsg: String)

    /**
     * The task was aborted before it finished.
     */
    fun onComplete(entity: DownloadEntity)
}
