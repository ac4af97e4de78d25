/*
 * Plays voice audio for a mini-app through one shared MediaPlayer, driven by the "playVoice" and
 * "stopVoice" commands. dispatchCommand must run first, because it sets the lateinit activity that
 * audio focus and data sources use. Paths starting with "http" are prepared asynchronously, and
 * playerStatus lets a stop during preparation cancel the start; other paths are resolved through
 * the engine's appManager and prepared synchronously. A duration in seconds drives a Timer that
 * stops playback, and newPlayTimer keeps at most one such timer live. Success is reported once
 * when playback starts and again on completion.
 */
package com.huawei.astp.macle.manager

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.record.PlayerStatus
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject
import java.io.IOException
import java.util.Timer

class VoicePlayerManager(private val engine: MiniAppEngine) {
    /**
     * Reading either property before the first dispatchCommand throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    lateinit var gui: MacleGui
    private val logTag = VoicePlayerManager::class.java.name
    /**
     * Every play resets this single player, so starting a new voice replaces the current one.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Only playRemoteStream's listeners and stopPlayback change this; the synchronous paths leave
     * it as it is.
     */
    private var playerStatus: PlayerStatus = PlayerStatus.STATUS_READY
    private var playTimer: Timer? = null
    /**
     * The listener ignores focus changes; the same instance is passed to abandonAudioFocus so it
     * matches the request.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    // Stops playback once the requested duration has elapsed.
    class PlayTimeoutTask(
        private val manager: VoicePlayerManager,
        private val callback: MacleJsCallback?
    ) : java.util.TimerTask() {
        /**
         * Runs on the Timer's own background thread and hands the stop to the UI thread.
         */
        override fun run() = manager.activity.runOnUiThread { manager.stopPlayback(callback) }
    }

    /**
     * With no callback, the stop result goes nowhere.
     */
    fun stopPlaybackWithoutCallback() = stopPlayback(null)

    fun handlePlayVoice(json: JSONObject, callback: MacleJsCallback?) {
        // Only an async prepare in progress blocks a new play; a voice already playing is
        // replaced.
        if (playerStatus == PlayerStatus.STATUS_PREPARING) {
            callback?.fail(JSONObject().put("errMsg", "playVoice failed, mediaPlayer is not idle"))
            return
        }
        var isLocal = false
        var path = ""
        var duration = 0L
        // filePath takes precedence, and only it sets isLocal and the timeout. A url keeps
        // duration 0.
        if (json.has("filePath")) {
            isLocal = true
            // The duration is in seconds and defaults to 60, so 5 schedules the stop after 5000
            // ms.
            duration = json.optLong("duration", 60)
            path = json.getString("filePath")
        } else if (json.has("url")) {
            path = json.getString("url")
        }
        if (path.isEmpty()) {
            reportFailure(PLAY_VOICE_FAIL, callback)
            return
        }
        // The route depends only on the prefix, so a filePath starting with "http" goes through
        // the async path and still keeps its timeout.
        if (path.startsWith("http")) {
            playRemoteStream(isLocal, path, duration, callback)
        } else {
            playLocalFile(isLocal, path, duration, callback)
        }
    }

    /**
     * prepare() blocks the calling thread until the source is ready. Its IOException and
     * IllegalArgumentException are caught by the callers.
     */
    fun playUri(uri: Uri) {
        mediaPlayer.reset()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setDataSource(activity, uri)
        mediaPlayer.prepare()
        mediaPlayer.start()
    }

    /**
     * Here a filePath always gets a timeout, while a url goes to playFromUrl, which has no timer.
     */
    fun playFromJsonParams(json: JSONObject, cb: MacleJsCallback?) {
        val path = json.optString("filePath")
        if (TextUtils.isEmpty(path)) {
            if (json.has("url")) {
                playFromUrl(json, cb)
            } else {
                reportFailure(PLAY_VOICE_FAIL, cb)
            }
            return
        }
        val duration = json.optLong("duration", 60)
        val fileManager = engine.appManager
        val uri = Uri.parse(fileManager.resolvePath(path, ""))
        try {
            requestAudioFocus2()
            playUri(uri)
            reportSuccess(PLAY_VOICE_OK, cb)
            val timer = newPlayTimer()
            timer.schedule(PlayTimeoutTask(this, cb), duration * 1000)
            // Completion reports a second success, releases focus and cancels the timer so the
            // timeout cannot stop playback after it has ended.
            mediaPlayer.setOnCompletionListener {
                reportSuccess(PLAY_VOICE_OK, cb)
                abandonAudioFocus2()
                timer.cancel()
            }
            return
        } catch (e: IOException) {
            Log.e(logTag, "IOException")
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "IllegalArgumentException")
        }
        reportFailure(PLAY_VOICE_FAIL, cb)
    }

    fun reportFailure(msg: String, cb: MacleJsCallback?) {
        val result = JSONObject()
        result.put("errMsg", msg)
        cb?.fail(result)
    }

    fun reportSuccess(msg: String, cb: MacleJsCallback?) {
        val result = JSONObject()
        result.put("errMsg", msg)
        cb?.success(result)
    }

    fun playFromUrl(json: JSONObject, cb: MacleJsCallback?) {
        // This is reached only when "url" is present, so getString does not throw for a missing
        // key here.
        val path = json.getString("url")
        if (TextUtils.isEmpty(path)) {
            reportFailure(PLAY_VOICE_FAIL, cb)
            return
        }
        val uri = Uri.parse(path)
        try {
            requestAudioFocus2()
            playUri(uri)
            reportSuccess(PLAY_VOICE_OK, cb)
            mediaPlayer.setOnCompletionListener {
                reportSuccess(PLAY_VOICE_OK, cb)
                abandonAudioFocus2()
            }
            return
        } catch (e: IOException) {
            Log.e(logTag, "IOException")
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "IllegalArgumentException")
        }
        reportFailure(PLAY_VOICE_FAIL, cb)
    }

    fun playLocalFile(isLocal: Boolean, path: String, duration: Long, callback: MacleJsCallback?) {
        val fileManager = engine.appManager
        val uri = Uri.parse(fileManager.resolvePath(path, ""))
        try {
            requestAudioFocus2()
            playUri(uri)
            reportSuccess(PLAY_VOICE_OK, callback)
            val timer = newPlayTimer()
            // The timer is always created, which cancels any earlier one, but it is only scheduled
            // for local files.
            if (isLocal) {
                timer.schedule(PlayTimeoutTask(this, callback), duration * 1000)
            }
            mediaPlayer.setOnCompletionListener {
                reportSuccess(PLAY_VOICE_OK, callback)
                abandonAudioFocus2()
                timer.cancel()
            }
            return
        } catch (e: IOException) {
            Log.e(logTag, "IOException")
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "IllegalArgumentException")
        }
        reportFailure(PLAY_VOICE_FAIL, callback)
    }

    fun playRemoteStream(isLocal: Boolean, path: String, duration: Long, callback: MacleJsCallback?) {
        val uri = Uri.parse(path)
        try {
            requestAudioFocus2()
            // The timer is created before preparing so that both the prepared and completion
            // listeners share it.
            val timer = newPlayTimer()
            mediaPlayer.run {
                reset()
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setDataSource(activity, uri)
                setOnPreparedListener {
                    // stopPlayback during preparation sets STATUS_STOP, so the prepared listener
                    // fails the callback instead of starting.
                    if (playerStatus == PlayerStatus.STATUS_STOP) {
                        callback?.fail(JSONObject().put("errMsg", "playVoice failed, already stopped"))
                        return@setOnPreparedListener
                    }
                    playerStatus = PlayerStatus.STATUS_START
                    this@run.start()
                    reportSuccess(PLAY_VOICE_OK, callback)
                    if (isLocal) {
                        timer.schedule(PlayTimeoutTask(this@VoicePlayerManager, callback), duration * 1000)
                    }
                }
                prepareAsync()
            }
            playerStatus = PlayerStatus.STATUS_PREPARING
            // With no error listener set, MediaPlayer reports errors through the completion
            // listener. A prepare failure therefore lands here while the status is still PREPARING
            // and is reported as a failure.
            mediaPlayer.setOnCompletionListener {
                abandonAudioFocus2()
                if (playerStatus == PlayerStatus.STATUS_PREPARING) {
                    callback?.fail(JSONObject().put("errMsg", "playVoice failed"))
                    playerStatus = PlayerStatus.STATUS_READY
                    return@setOnCompletionListener
                }
                reportSuccess(PLAY_VOICE_OK, callback)
                timer.cancel()
            }
            return
        } catch (e: IOException) {
            Log.e(logTag, "IOException")
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "IllegalArgumentException")
        }
        reportFailure(PLAY_VOICE_FAIL, callback)
    }

    fun requestAudioFocus2() {
        val am = this.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Requests transient focus on the music stream, which matches the stream type used for
        // playback.
        am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    private fun abandonAudioFocus2() {
        val am = this.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.abandonAudioFocus(focusListener)
    }

    private fun newPlayTimer(): Timer {
        // Cancelling the previous timer keeps only one timeout pending.
        playTimer?.cancel()
        return Timer().also { playTimer = it }
    }

    fun handleCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback?) =
        dispatchCommand(macleGui, command, inputParams, callback)

    fun handleVoiceCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback?) =
        dispatchCommand(macleGui, command, inputParams, callback)

    fun dispatchCommand(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback?) {
        this.gui = macleGui
        this.activity = macleGui.getHostActivity()
        // Malformed inputParams throws JSONException out of this method. An unknown command fails
        // with an empty errMsg.
        val paramJson = JSONObject(inputParams)
        when (command) {
            "playVoice" -> handlePlayVoice(paramJson, callback)
            "stopVoice" -> stopPlayback(callback)
            else -> reportFailure("", callback)
        }
    }

    /**
     * A stop during async prepare only marks STATUS_STOP and reports success, and the prepared
     * listener then declines to start. Stopping when nothing is playing reports failure.
     */
    fun stopPlayback(cb: MacleJsCallback?) {
        // The timeout is cancelled first so it cannot issue a second stop.
        playTimer?.cancel()
        if (playerStatus == PlayerStatus.STATUS_PREPARING) {
            playerStatus = PlayerStatus.STATUS_STOP
            abandonAudioFocus2()
            reportSuccess(STOP_VOICE_OK, cb)
            return
        }
        try {
            // isPlaying and stop can throw IllegalStateException in some player states; that is
            // caught below and reported as a failed stop.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
                abandonAudioFocus2()
                reportSuccess(STOP_VOICE_OK, cb)
            } else {
                reportFailure(STOP_VOICE_FAIL, cb)
            }
        } catch (e: IllegalStateException) {
            Log.e(logTag, "IllegalStateException")
            reportFailure(STOP_VOICE_FAIL, cb)
        }
    }

    companion object {
        const val PLAY_VOICE_OK = "playVoice: ok"
        const val PLAY_VOICE_FAIL = "playVoice: fail"
        const val STOP_VOICE_OK = "stopVoice: ok"
        const val STOP_VOICE_FAIL = "stopVoice: fail"
    }
}
