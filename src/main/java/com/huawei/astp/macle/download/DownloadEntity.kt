/*
 * Holds one download's request and its running byte counts, which DownloadTask fills in as it
 * connects and reads.
 */
package com.huawei.astp.macle.download

import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.file.AppFileDir
import java.io.Serializable
import org.json.JSONObject

/**
 * 下载实体
 */
class DownloadEntity(appId: String, val taskId: String, var downloadUrl: String, var header: JSONObject) :
    Serializable {
    var fileName: String? = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)

    /**
     * The download goes into a temp file under the app's temp path.
     */
    var fileDir = AppDiskStore.getTempAppPath(appId).child(MaFileManager.PATHS.toTempFileName(fileName!!))

    var fileSize: Long = 0

    var downloadedSize: Long = 0

    companion object {
        private const val SERIAL_VERSION_UID = -6890582795450586957L
    }
}
