/*
 * Drives microphone recording for a mini app page through MediaRecorder. handleCommand turns
 * string commands into start, pause, resume and stop operations, and results go back to the engine
 * as annotated events. One currentStatus field gates every transition: start needs neither START
 * nor PAUSE, pause needs START, resume needs PAUSE, and stop needs START or PAUSE. From API 24 the
 * recorder pauses and resumes in place; below it, each pause stops the recorder and each resume
 * records a new numbered fragment, which releaseRecorder joins into one file and then deletes.
 * Stopping, any recorder info callback and leaving the page all release the recorder and send a
 * StopEvent with the final file's path, duration and size.
 */
package com.huawei.astp.macle.record

import android.app.Activity
import android.media.AudioRouting
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.event.AppEvent
import com.huawei.astp.macle.event.EventAnnotation
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.PermissionUtil
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordController(private val engine: MiniAppEngine) {

    private val TAG = RecordController::class.java.name
    private lateinit var activity: Activity
    private var recorder: MediaRecorder? = null

    /**
     * Base path without extension, rebuilt only on a start that is not a legacy resume. The final
     * file is destFileName.aac; below API 24 the fragments are destFileName0.aac,
     * destFileName1.aac and so on. It must be set before publishStopEvent reads it.
     */
    private lateinit var destFileName: String
    private val fileExt = "aac"
    private lateinit var macleGui: MacleGui

    /**
     * Id of the first device the recorder was routed to since the last fresh start. Empty means no
     * route has been seen yet.
     */
    private var routingId = ""
    /**
     * Single source of truth for the allowed transitions; a failed start or a recorder error sets
     * READY, and a release sets STOP.
     */
    private var currentStatus = RecordStatus.STATUS_READY

    /**
     * Sample rates that validateParams accepts. bitRateMap gives the inclusive encodeBitRate range
     * for each rate; for example, 44100 allows 64000 to 320000.
     */
    private val rateList = setOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)
    private val bitRateMap = mapOf(
        8000 to (16000 to 48000),
        11025 to (16000 to 48000),
        12000 to (24000 to 64000),
        16000 to (24000 to 96000),
        22050 to (32000 to 128000),
        24000 to (32000 to 128000),
        32000 to (48000 to 192000),
        44100 to (64000 to 320000),
        48000 to (64000 to 320000)
    )

    /**
     * Fragment paths recorded below API 24, in recording order. contact appends them in this
     * order, and deleteAllRecorderFile empties the list.
     */
    private val fileList = ArrayList<String>()

    /**
     * Success here only means the command was recognised and dispatched. The outcome of the
     * operation reaches the page separately, as ON_RECORD_ERROR or the start, pause, resume and
     * stop events.
     */
    fun handleCommand(
        macleGui: MacleGui,
        command: String,
        inputParams: String,
        callback: MacleJsCallback?
    ) {
        this.macleGui = macleGui
        this.activity = macleGui.hostActivity
        // Input is parsed before the command is matched, so malformed JSON throws out of this
        // method for every command, including the listener names.
        val jsonData = JSONObject(inputParams)
        when (command) {
            "startRecord" -> {
                requestPermissionAndStart(jsonData)
            }

            "pauseRecord" -> {
                // MediaRecorder.pause and resume exist only from API 24, so older devices take the
                // stop-and-new-fragment path.
                if (Build.VERSION.SDK_INT >= 24) {
                    pauseRecording()
                } else {
                    pauseRecordingLegacy()
                }
            }

            "stopRecord" -> {
                stopRecording()
            }

            "resumeRecord" -> {
                if (Build.VERSION.SDK_INT >= 24) {
                    resumeRecording()
                } else {
                    resumeLegacy(jsonData, callback)
                }
            }

            "onStartRecord", "onPauseRecord", "onResumeRecord", "onStopRecord",
            "offStartRecord", "offPauseRecord", "offResumeRecord", "offStopRecord" -> {
                // The page keeps its own listeners; the events reach it in any case.
            }

            else -> {
                notifyError("this command is error")
                // An unknown command gets both an ErrorEvent and a failed callback, and skips the
                // success reply below.
                callback?.fail(JSONObject().put("errMsg", "$command:fail"))
                return
            }
        }
        callback?.success(JSONObject().put("errMsg", "$command:ok"))
    }

    /**
     * A route change is handled like leaving the page: an active recording is finished and
     * reported.
     */
    fun onRouteChanged() = stopOnPageLeave()

    /**
     * Below API 24, resuming records a new fragment with the same parameters. Because status is
     * still PAUSE, startRecording keeps destFileName and appends the next numbered fragment, and
     * prepareAndStart sends ResumeEvent instead of StartEvent.
     */
    private fun resumeLegacy(jsonData: JSONObject, jsCallback: MacleJsCallback?) {
        if (currentStatus != RecordStatus.STATUS_PAUSE) {
            notifyError("recorder is not paused, can’t resume")
            return
        }
        try {
            startRecording(jsonData)
            // On success prepareAndStart has already set START. On failure it nulls the recorder
            // and leaves READY, and this check keeps that.
            if (recorder != null) currentStatus = RecordStatus.STATUS_START
        } catch (e: Exception) {
            Log.e(TAG, "pauseRecord failed: $e")
            notifyError("pauseRecord failed: ${e.message}")
        }
    }

    /**
     * 适配低版本（API 24 以下）
     * 通过多次录音进行录音，并合成录音文件然后删除之前录音文件
     */
    private fun pauseRecordingLegacy() {
        if (currentStatus != RecordStatus.STATUS_START) {
            notifyError("recorder is not recording, can't pause")
            return
        }
        try {
            // Stopping closes the current fragment file. Later, releaseRecorder skips stop while
            // status is PAUSE below API 24.
            recorder?.stop()
            currentStatus = RecordStatus.STATUS_PAUSE
            ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
                activity,
                PauseEvent()
            )
        } catch (e: Exception) {
            Log.e(TAG, "pauseRecord failed: $e")
            notifyError("pauseRecord failed: ${e.message}")
        }
    }

    /**
     * Used on API 24 and above, both by the resumeRecord command and by startRecording when it
     * finds the recorder paused.
     */
    private fun resumeRecording() {
        if (currentStatus != RecordStatus.STATUS_PAUSE) {
            notifyError("recorder is not paused, can’t resume")
            return
        }
        try {
            recorder?.resume()
            currentStatus = RecordStatus.STATUS_START
            ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
                activity,
                ResumeEvent()
            )
        } catch (e: Exception) {
            Log.e(TAG, "resumeRecord failed: $e")
            notifyError("resumeRecord failed: ${e.message}")
        }
    }

    private fun pauseRecording() {
        if (currentStatus != RecordStatus.STATUS_START) {
            notifyError("recorder is not recording, can't pause")
            return
        }
        try {
            recorder?.pause()
            currentStatus = RecordStatus.STATUS_PAUSE
            ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
                activity,
                PauseEvent()
            )
        } catch (e: Exception) {
            Log.e(TAG, "pauseRecord failed: $e")
            notifyError("pauseRecord failed: ${e.message}")
        }
    }

    /**
     * Start flow: check status, validate parameters, run the SDK scope check, then the Android
     * runtime permission check, and only then call startRecording. Each refusal ends in an
     * ErrorEvent.
     */
    private fun requestPermissionAndStart(jsonData: JSONObject) {
        if (currentStatus == RecordStatus.STATUS_START || currentStatus == RecordStatus.STATUS_PAUSE) {
            notifyError("recorder is not idle, can’t start")
            return
        }
        if (validateParams(jsonData).not()) {
            return
        }
        MacleSdk.checkPermissionAuth(
            macleGui.hostActivity,
            "scope.record",
            object : MacleCallback<JSONObject> {
                override fun onFail(param: JSONObject) {
                    Log.e(TAG, "getRecordPermission permission auth fail")
                    notifyError("unauthorized, user does not allow microphone authority")
                }

                override fun onSuccess(result: JSONObject) {
                    checkRecordPermission(jsonData)
                }
            })

    }

    /**
     * Reads the parameters with the same defaults that validateParams checked. Example below API
     * 24: a first start writes tmp_<stamp>0.aac; after one pause and resume, the next fragment is
     * tmp_<stamp>1.aac.
     */
    private fun startRecording(jsonData: JSONObject) {
        if (recorder == null) {
            recorder = MediaRecorder()
        }
        val duration = jsonData.optInt("duration", 60000)
        val sampleRate = jsonData.optInt("sampleRate", 8000)
        val channel = jsonData.optInt("numberOfChannels", 2)
        val encodeBitRate = jsonData.optInt("encodeBitRate", 48000)
        // A paused recorder on API 24 and above is resumed in place instead of being reconfigured.
        if (currentStatus == RecordStatus.STATUS_PAUSE && Build.VERSION.SDK_INT >= 24) {
            resumeRecording()
            return
        }
        if (currentStatus != RecordStatus.STATUS_PAUSE) {
            destFileName = buildTempFilePath()
            routingId = ""
        }
        val tempFileName = if (Build.VERSION.SDK_INT < 24) {
            "$destFileName${fileList.size}.$fileExt".also {
                fileList.add(it)
            }
        } else {
            "$destFileName.$fileExt"
        }
        prepareAndStart(
            tempFileName,
            duration,
            channel,
            sampleRate,
            encodeBitRate
        )
    }

    /**
     * Status is read before it is overwritten, so a legacy resume sends ResumeEvent and a fresh
     * start sends StartEvent. Any failure resets status to READY and drops the recorder, so the
     * next start builds a new one.
     */
    private fun prepareAndStart(
        tempFileName: String,
        duration: Int,
        channel: Int,
        sampleRate: Int,
        encodeBitRate: Int
    ) {
        try {
            configureRecorder(
                tempFileName,
                duration,
                channel,
                sampleRate,
                encodeBitRate
            )

            recorder!!.prepare()
            recorder!!.start()
            val resumed = currentStatus == RecordStatus.STATUS_PAUSE
            currentStatus = RecordStatus.STATUS_START
            ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
                activity,
                if (resumed) ResumeEvent() else StartEvent()
            )
        } catch (e: Exception) {
            Log.e(TAG, "startRecord failed: $e")
            currentStatus = RecordStatus.STATUS_READY
            recorder!!.release()
            recorder = null
            notifyError("startRecord failed: ${e.message}")
        }
    }

    /**
     * Runs after the SDK scope check succeeds. If the Android audio permissions are already
     * granted it starts at once; otherwise it asks through the SDK event handler and starts only
     * if the grant results verify.
     */
    private fun checkRecordPermission(jsonData: JSONObject) {
        val activity = macleGui.hostActivity
        val audioPermissions = PermissionUtil.getAudioPermissions()
        if (PermissionUtil.hasPermissions(
                activity,
                audioPermissions
            )
        ) {
            startRecording(jsonData)
        } else {
            val sdk = SdkInstanceHolder.getCurrentInstance()
            sdk.eventHandler.requestPermission(
                activity, audioPermissions
            ) { permissions, grantResult ->
                if (PermissionUtil.verifyGrantResults(
                        activity, permissions, grantResult,
                        activity.getString(R.string.recordPermission)
                    )
                ) {
                    startRecording(jsonData)
                } else {
                    Log.e(TAG, "getRecordPermission fail")
                    notifyError("You do not have the microphone permission. Enable the microphone permission and try again")
                }
            }
        }
    }

    /**
     * The setters follow MediaRecorder's required order: audio source, then output format, then
     * encoder, file and limits, all before prepare. ADTS output gives a raw AAC stream, which
     * contact relies on when it appends fragments.
     */
    private fun configureRecorder(
        tempFileName: String,
        duration: Int,
        channel: Int,
        sampleRate: Int,
        encodeBitRate: Int
    ) {
        recorder!!.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(tempFileName)
            setMaxDuration(duration)
            setAudioChannels(channel)
            setAudioSamplingRate(sampleRate)
            setAudioEncodingBitRate(encodeBitRate)
            // On a recorder error the recording is dropped. The recorder is released without stop,
            // status becomes READY, and no StopEvent is sent.
            setOnErrorListener { _, _, _ ->
                notifyError("")
                recorder!!.release()
                recorder = null
                currentStatus = RecordStatus.STATUS_READY
            }
            // Any info callback, such as the max duration set above being reached, ends the
            // recording like a normal stop and sends a StopEvent.
            setOnInfoListener { _, _, _ ->
                releaseRecorder()
                publishStopEvent()
            }
            // Routing listeners on MediaRecorder need API 28, so older devices do not watch
            // routing changes.
            if (Build.VERSION.SDK_INT >= 28) {
                addOnRoutingChangedListener(
                    { router ->
                        handleRouting(router)
                    },
                    null
                )
            }
        }
    }

    /**
     * Stops at the first failing check, and each failing check sends its own ErrorEvent. duration
     * must be 101 to 180000 ms and numberOfChannels 1 or 2. Example: sampleRate 44100 with the
     * default encodeBitRate 48000 fails, because 44100 needs 64000 to 320000.
     */
    private fun validateParams(jsonData: JSONObject): Boolean {
        val duration = jsonData.optInt("duration", 60000)
        if (duration !in 101..<180001) {
            notifyError(
                "invalid duration $duration, " +
                        "duration should be integer which is greater than 100 and less than 180000"
            )
            return false
        }
        val sampleRate = jsonData.optInt("sampleRate", 8000)
        if (sampleRate !in rateList) {
            notifyError(
                "invalid sampleRate $sampleRate, sampleRate should" +
                        " be one of [8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000]"
            )
            return false
        }
        val numberOfChannels = jsonData.optInt("numberOfChannels", 2)
        if (numberOfChannels !in 1..<3) {
            notifyError(
                "invalid numberOfChannels $numberOfChannels, " +
                        "numberOfChannels should be 1 or 2"
            )
            return false
        }
        val encodeBitRate = jsonData.optInt("encodeBitRate", 48000)
        val (min, max) = bitRateMap[sampleRate] ?: return false
        if (encodeBitRate !in min..max) {
            notifyError(
                "invalid encodeBitRate $encodeBitRate, " +
                        "encodeBitRate should be greater than $min and less than $max"
            )
            return false
        }
        return true
    }

    /**
     * The first routing callback after a fresh start stores the device id. A later callback naming
     * another device, for example 5 then 7, releases the recorder and reports an interruption
     * without a StopEvent.
     */
    private fun handleRouting(router: AudioRouting) {
        val deviceId = router.routedDevice.getId()
        if (!TextUtils.isEmpty(routingId)
            && !TextUtils.equals(
                routingId, deviceId.toString()
            )
        ) {
            releaseRecorder()
            notifyError("recorder has been interrupted")
        } else {
            routingId = deviceId.toString()
        }
    }

    /**
     * Errors thrown while releasing or reading the file end in an ErrorEvent with no message.
     */
    private fun stopRecording() {
        if (currentStatus != RecordStatus.STATUS_START && currentStatus != RecordStatus.STATUS_PAUSE) {
            notifyError("recorder is currently idle, can’t stop")
            return
        }
        try {
            releaseRecorder()
            publishStopEvent()
        } catch (e: Exception) {
            Log.e(TAG, "stopRecord failed: $e")
            notifyError("")
        }
    }

    /**
     * Order matters. stop closes the file, and release, null and STOP still run if stop throws.
     * Fragments are merged below API 24 before they are deleted. If stop throws, the fragments are
     * deleted and the exception is rethrown, so no merge happens.
     */
    private fun releaseRecorder() {
        // Below API 24 a paused recorder is already stopped.
        try {
            if (currentStatus != RecordStatus.STATUS_PAUSE || Build.VERSION.SDK_INT >= 24) {
                recorder?.stop()
            }
        } catch (e: RuntimeException) {
            deleteAllRecorderFile()
            throw e
        } finally {
            recorder?.release()
            recorder = null
            currentStatus = RecordStatus.STATUS_STOP
        }
        if (Build.VERSION.SDK_INT < 24) {
            contact()
        }
        deleteAllRecorderFile()
    }

    /**
     * The store name comes from the text after the last "tmp_" in destFileName, which is the
     * timestamp. Duration is read in milliseconds from the final file's metadata, and a missing
     * value throws to the caller.
     */
    private fun publishStopEvent() {
        val storeFileName = MaFileManager.PATHS.buildStoreFileName(
            destFileName.substring(destFileName.lastIndexOf("tmp_") + 4)
        )
        val storeTempFilePath = "$storeFileName.$fileExt"
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val duration = try {
            mediaMetadataRetriever.setDataSource("$destFileName.$fileExt")
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            mediaMetadataRetriever.release()
        }
        ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
            activity,
            StopEvent(
                storeTempFilePath,
                duration,
                File("$destFileName.$fileExt").length()
            )
        )
    }

    /**
     * 低版本碎片录音 文件合成
     */
    private fun contact() {
        // Writes each fragment, in fileList order, into destFileName.aac and replaces any earlier
        // content. A fragment that fails to open or read is skipped with a log line. If the output
        // stream cannot be opened, os stays null and every write does nothing.
        val targetFileName = "$destFileName.$fileExt"
        val file = File(targetFileName)
        if (file.exists().not()) {
            file.createNewFile()
        }
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(file)
        } catch (e: Exception) {
            Log.e(TAG, "contact: ")
        }
        val size = fileList.size
        for (i in 0 until size) {
            val srcFile = File(fileList[i])
            val `is`: FileInputStream
            try {
                `is` = FileInputStream(srcFile)
                // The buffer is sized from available(), so a fragment is normally copied in one
                // read. An empty fragment gives a zero-length buffer, read returns 0, and nothing
                // is copied.
                val available = `is`.available()
                val buffer = ByteArray(available)
                // Every ADTS frame carries its own header, so fragments are appended whole.
                var len = `is`.read(buffer)
                while (len > 0) {
                    os?.write(buffer, 0, len)
                    len = `is`.read(buffer)
                }
                os?.flush()
                `is`.close()
                Log.d(TAG, "contact: 合成文件大小：" + file.length())
            } catch (e: Exception) {
                Log.e(TAG, "contact failed")
            }
        }
        try {
            os?.close()
        } catch (e: Exception) {
            Log.e(TAG, "contact: ")
        }
    }

    /**
     * On API 24 and above the list stays empty, so this returns at once.
     */
    private fun deleteAllRecorderFile() {
        if (fileList.size <= 0) {
            return
        }
        for (filePath in fileList) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        }
        fileList.clear()
    }

    /**
     * Errors go to the engine as ON_RECORD_ERROR for the app registered under the host activity's
     * class. If no app is registered there, the message is dropped.
     */
    private fun notifyError(errorMsg: String) {
        ActivityAppRegistry.getApp(activity.javaClass.name)?.dispatchToEngine(
            activity,
            ErrorEvent(errorMsg)
        )
    }

    /**
     * Prefers the running app's temp directory and falls back to the disk store temp path. The
     * result looks like <tempDir>/tmp_<yyyyMMddHHmmss>, so its resolution is one second.
     */
    private fun buildTempFilePath(): String {
        val targetMiniApp = ActivityAppRegistry.getApp(activity.javaClass.name)
        var basePath = targetMiniApp?.engine?.appManager?.tempDir
        if (basePath == null) {
            basePath = AppDiskStore.getTempPath()
        }
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        val fileSuffix = dateFormat.format(Date())
        return basePath.toString() + File.separator + "tmp_" + fileSuffix
    }

    /**
     * Finishes an active or paused recording the same way stopRecording does, then also reports
     * that the page is unavailable.
     */
    fun stopOnPageLeave() {
        if (currentStatus == RecordStatus.STATUS_START
            || currentStatus == RecordStatus.STATUS_PAUSE
        ) {
            releaseRecorder()
            publishStopEvent()
            notifyError("recorder page is unavailable")
        }
    }

    /**
     * Each event class carries its engine event name in EventAnnotation. Only ErrorEvent and
     * StopEvent build a non-empty payload.
     */
    @EventAnnotation("ON_RECORD_PAUSE")
    class PauseEvent : AppEvent {
        override fun buildPayload(activity: Activity): JSONObject {
            return JSONObject()
        }
    }

    @EventAnnotation("ON_RECORD_RESUME")
    class ResumeEvent : AppEvent {
        override fun buildPayload(activity: Activity): JSONObject {
            return JSONObject()
        }
    }

    /**
     * An empty message, as sent by the recorder error listener and by stopRecording's catch, gives
     * just "operateRecorder: fail".
     */
    @EventAnnotation("ON_RECORD_ERROR")
    class ErrorEvent(val errMsg: String) : AppEvent {
        override fun buildPayload(activity: Activity): JSONObject {
            return JSONObject().apply {
                if (!TextUtils.isEmpty(errMsg)) {
                    put("errMsg", "operateRecorder: fail, $errMsg")
                } else {
                    put("errMsg", "operateRecorder: fail")
                }
            }
        }
    }

    /**
     * tempFilePath is the store file name built in publishStopEvent, not the path of the file on
     * disk; fileSize is measured from the file on disk.
     */
    @EventAnnotation("ON_RECORD_STOP")
    class StopEvent(
        private val tempFilePath: String,
        private val duration: Long,
        private val fileSize: Long
    ) : AppEvent {
        override fun buildPayload(activity: Activity): JSONObject {
            return JSONObject().apply {
                put("tempFilePath", tempFilePath)
                put("duration", duration)
                put("fileSize", fileSize)
            }
        }
    }

    @EventAnnotation("ON_RECORD_START")
    class StartEvent : AppEvent {
        override fun buildPayload(activity: Activity): JSONObject {
            return JSONObject()
        }
    }
}
