/*
 * Starts each download on its own thread and keeps the task by taskId so it can be aborted later.
 * Reusing a taskId replaces the stored task, and cancelTask on an unknown id does nothing.
 */
package com.huawei.astp.macle.download

import org.json.JSONObject

object DownloadManager {

    private val tasks = HashMap<String, DownloadTask>()

    fun startDownload(appId: String, taskId: String, downloadUrl: String, header: JSONObject, listener: DownloadListener?) {
        val entity = DownloadEntity(appId, taskId, downloadUrl, header)
        val task = DownloadTask(entity, listener)
        tasks[taskId] = task
        Thread(task).start()
    }

    fun cancelTask(taskId: String) {
        val task = tasks[taskId]
        task?.let {
            it.abort()
        }
    }

}
