/*
 * Keeps rolling plain-text log files in a logs folder under the app's external files directory.
 * init must run first: it creates the folder and picks the first file name, and until it does,
 * writeLog, readAllLogs and deleteLogFile find logDir empty and return without touching disk.
 * writeLog appends to the current file and switches to a newly timestamped name once that file has
 * passed maxFileSize. readAllLogs returns every file's lines keyed by file name. writeLog and
 * readAllLogs hold the same class lock, while readLogFile and deleteLogFile take no lock.
 */
package com.huawei.astp.macle.log.file

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.util.file.LocalFilePath
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

object LogFileOperator {
    private const val TAG = "LogFileOperator"
    private var logDir: String? = null
    private var writer: BufferedWriter? = null
    private var currentLogFile: String? = null
    /**
     * The limit is in bytes: 1,048,576, or 1 MiB. It is checked before appending, so a file can
     * pass it by up to one message.
     */
    private var maxFileSize = 1024 * 1024

    @Throws(IOException::class)
    fun init(context: Context) {
        // getExternalFilesDir can return null, for example when shared storage is unavailable, and
        // the !! then throws a NullPointerException.
        val exteFile = context.getExternalFilesDir(null)!!
        val ldir = LocalFilePath(exteFile) / "logs"
        if (!ldir.exists()) {
            ldir.mkdirs()
        }
        logDir = ldir.getPath()
        // Only the name is chosen here; the file itself is created by the first appendText.
        currentLogFile = generateLogFileName()
    }

    /**
     * 写入磁盘，文本格式
     */
    fun writeLog(msg: String) {
        synchronized(LogFileOperator::class.java) {
            // If init has not run, the message is dropped and only an error is logged.
            if (TextUtils.isEmpty(logDir) || TextUtils.isEmpty(currentLogFile)) {
                Log.e(TAG, "wtf Exception")
                return
            }
            var file = File(logDir, currentLogFile)
            // 检查文件大小
            if (file.length() > maxFileSize) {
                // 使用新文件
                currentLogFile = generateLogFileName()
                file = File(logDir, currentLogFile)
            }

            file.appendText(msg)
        }
    }

    fun generateLogFileName(): String {
        val cal = Calendar.getInstance()
        val date = cal.getTime()
        // Names have one-second resolution, so a rollover within the same second reuses the full
        // file's name and keeps appending to it.
        return SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(date) + ".log"
    }

    fun readLogFile(fileName: String): List<String> {
        return File(logDir, fileName).readLines()
    }

    /**
     * 读取所有日志文件内容
     */
    fun readAllLogs(): HashMap<String, List<String>>? {
        synchronized(LogFileOperator::class.java) {
            if (!TextUtils.isEmpty(logDir)) {
                val dir = File(logDir)
                // listFiles gives null when the path is not a readable directory. That case and an
                // empty folder both return null rather than an empty map.
                val files = dir.listFiles()
                if (files == null || files.size == 0) {
                    Log.w(TAG, "readFromFile logs dir empty")
                    return null
                }
                val logsMap = HashMap<String, List<String>>()
                for (file in files) {
                    val fileName = file.name
                    val logs = readLogFile(fileName)
                    if (logs != null) {
                        logsMap[file.name] = logs
                    }
                }
                return logsMap
            } else {
                Log.e(TAG, "readFromFile Exception")
            }
            return null
        }
    }

    /**
     * 删除日志文件
     */
    fun deleteLogFile(fileName: String): Boolean {
        if (TextUtils.isEmpty(logDir)) {
            Log.e(TAG, "wtf Exception")
            return false
        }
        // Returns false when the file does not exist or cannot be removed.
        return File(logDir, fileName).delete()
    }
}
