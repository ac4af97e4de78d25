/*
 * Runs one HTTP download into the entity's temp file on the thread that calls run, reporting to an
 * optional DownloadListener. run calls prepareConnection, which opens the connection, checks the
 * status and size and removes any old temp file. It then calls readData, which copies the body in
 * 1 MiB chunks while a Timer reports progress every 100 ms. The volatile aborted flag, set by
 * abort from another thread, is checked before starting, between chunks and by the timer. Every
 * path through run ends in closeStreams and stopProgressTimer.
 */
package com.huawei.astp.macle.download

import android.util.Log
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask

/**
 * 文件下载处理
 */
class DownloadTask(private val entity: DownloadEntity, private val listener: DownloadListener?): Runnable {

    companion object {
        private val TAG = DownloadTask::class.java.name
        private const val CONNECT_TIMEOUT_MS = 60000  // Connect timeout
        private const val READ_TIMEOUT_MS = 60000 // Read timeout
        /**
         * 200 MiB, that is 209,715,200 bytes; a larger Content-Length is refused before any data
         * is read.
         */
        private const val MAX_FILE_SIZE = 200 * 1024 * 1024

        private const val BUFFER_SIZE = 1024 * 1024 // buffer size
    }

    private var url: URL? = null

    private var fileSize: Long = 0

    private var connection: HttpURLConnection? = null

    private var inputStream: BufferedInputStream? = null

    private val timer = Timer()

    @Volatile
    private var aborted = false

    init {
        try {
            this.url = URL(entity.downloadUrl)
        } catch (e: MalformedURLException) {
            Log.e(TAG, "new downloadTask exception: occur MalformedURLException")
        }
    }

    private fun prepareConnection(): Int {
        Log.d("DownloadTask", "DownloadTask download task prepareDownload")
        SdkInstanceHolder.getCurrentInstance().getEventHandler().setHttpsTrustManager()

        // A malformed URL leaves url null, which makes this cast fail; the exception reaches run's
        // generic catch and becomes onFailure.
        var conn = (if (null != url) url!!.openConnection() else null) as HttpURLConnection
        if (null == conn) {
            throw RuntimeException("conn open error")
        }
        connection = conn

        // connection request property
        if (entity.header != null) {
            for (key in entity.header.keys()) {
                // Each header value must be a string; any other JSON type fails the cast, and the
                // download ends in onFailure.
                val value = entity.header[key] as String
                conn.setRequestProperty(key, value)
            }
        }
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS

        // get response code
        var responseCode = conn.responseCode
        if (HttpURLConnection.HTTP_OK != responseCode) {
            val errMsg = "code:$responseCode"
            Log.e(TAG, " DownloadTask down getresponsecode $errMsg.")
            throw RuntimeException("")
        }

        // get content length
        fileSize = conn.contentLength.toLong()
        entity.fileSize = fileSize
        // An absent or unknown Content-Length gives -1 and is rejected here, because reportResult
        // compares the byte count against it.
        if (fileSize < 0) {
            throw RuntimeException("")
        }
        if (fileSize > MAX_FILE_SIZE) {
            throw RuntimeException("exceed max file size")
        }

        // Removes any temp file left from an earlier attempt before the new body is written.
        cleanupOnError()

        Log.d(TAG, "; connected to server!")

        return responseCode

    }

    /**
     * read data
     */
    @Throws(IOException::class)
    private fun readData() {
        Log.d("DownloadTask", "DownloadTask download task readData")
        var byteout: BufferedOutputStream? = null
        startProgressTimer()
        var ins = connection!!.inputStream
        inputStream = BufferedInputStream(ins)
        val buf = ByteArray(BUFFER_SIZE)

        try {
            byteout = BufferedOutputStream(FileOutputStream(entity.fileDir.toFile()))
            var count = 0
            // Abort is only noticed after the next read returns, so one more chunk may arrive, but
            // it is not written.
            while (inputStream!!.read(buf).also { count = it } != -1) {
                if (aborted) {
                    Log.d(TAG, "abort download")
                    // An aborted transfer reports onComplete, not onFailure; run then deletes the
                    // partial file.
                    listener?.onComplete(entity)
                    break
                }
                byteout.write(buf, 0, count)
                entity.downloadedSize += count
            }
            byteout.flush()

        } catch (e: IOException) {
            Log.e(TAG, "read data IOException: occur IOException")
            throw e
        } finally {
            try {
                byteout?.close()
            } catch (e: IOException) {
                Log.e(TAG, "buffer output stream close failed, occur IOException")
            }
        }
        Log.d(TAG, "readData end. mDownloadedSize= " + entity.downloadedSize)
    }

    private fun closeStreams() {
        try {
            inputStream?.let {
                inputStream!!.close()
            }
        } catch (e: IOException) {
            Log.e(TAG, "buffer input stream close failed, occur IOException")
        }
        connection?.let {
            connection!!.disconnect()
        }
    }

    private fun deleteFile() {
        if (entity.fileDir.exists()) {
            entity.fileDir.toFile().delete()
        }
    }

    private fun cleanupOnError() {
        deleteFile()
    }

    fun abort() {
        aborted = true
        Log.i(TAG, "DownloadTask abort download task")
    }

    /**
     * Download task thread function.
     */
    override fun run() {
        Log.d("DownloadTask", "download task thread run.")
        try {
            // Abort was requested before the thread started, so completion is reported without
            // opening a connection.
            if (aborted) {
                Log.d("DownloadTask", "DownloadTask download task finish at begining")
                listener?.onComplete(entity)
                return
            }
            val responseCode = prepareConnection()
            readData()
            // Covers an abort during reading, where onComplete was already sent, and an abort
            // after reading finished. Either way the file is deleted and reportResult is skipped.
            if (aborted) {
                Log.i(TAG, "DownloadTask run download task abort")
                cleanupOnError()
            } else {
                reportResult(responseCode)
            }

        } catch (e: IOException) {
            Log.e(TAG, "download task IOException: occur IOException")
            cleanupOnError()
            listener?.onFailure(entity, "")
        } catch (e: Exception) {
            Log.e(TAG, "download task Exception: occur Exception")
            cleanupOnError()
            listener?.onFailure(entity, e.message.toString())
        } finally {
            closeStreams()
            stopProgressTimer()
        }
        Log.d("DownloadTask", "run download task thread over.")
    }

    fun reportResult(responseCode: Int) {
        Log.i(TAG, "DownloadTask run downloadedSize= " + entity.downloadedSize + "  fileSize= " + fileSize)
        // Success requires the byte count to match Content-Length exactly; a body that ends early,
        // for example 900 of 1000 bytes, is reported as "download failed".
        val isReadSizeSuccess = entity.downloadedSize == fileSize
        Log.i(TAG, "DownloadTask run isReadSizeSuccess = $isReadSizeSuccess")
        if (isReadSizeSuccess) {
            listener?.onSuccess(entity, responseCode)
        } else {
            Log.i(TAG, "DownloadTask run isSuccess false.")
            listener?.onFailure(entity, "download failed")
        }
    }

    /**
     * Calculate the download progress in percent
     *
     * @param current
     *            The numeric value read currently.
     */
    fun calcProgress(current: Long): Int {
        var percent = 0
        if (fileSize > 0) {
            // Multiplying in Long before dividing avoids overflow: 50 of 200 bytes gives 25, and
            // an unknown or zero size gives 0.
            percent = ((current * 100) / fileSize).toInt()
        }
        return percent
    }

    private fun startProgressTimer() {
        // Fires at once and then every 100 ms on the Timer's own thread, so onProgress is not
        // called on the download thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (aborted) {
                    // Stops only this TimerTask; the Timer itself is cancelled in
                    // stopProgressTimer.
                    cancel()
                    return
                }
                listener?.onProgress(entity, calcProgress(entity.downloadedSize))
            }
        }, 0, 100)
    }

    private fun stopProgressTimer() {
        // Sends a last progress value so listeners see the final count, then cancels the Timer. A
        // cancelled Timer cannot schedule again, so a second run of the same task would fail when
        // starting progress.
        listener?.onProgress(entity, calcProgress(entity.downloadedSize))
        timer.cancel()
    }
}
