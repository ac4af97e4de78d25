/*
 * Drives one native video overlay in a MaBaseActivity for script calls: insertVideoPlayer resolves
 * the source, places the layout from dp coordinates and starts playback, while onActionChange and
 * updateVideoPlayer act only on the current player id. Player callbacks and a once-per-second
 * timer report play, pause, error, ended and timeupdate through the registered app as
 * VideoActionChangedEvent, and VideoStopEvent marks a replaced or closed player. curVideoParams,
 * webviewIds and direction are set by insertVideoPlayer and onPrepared and read by later calls, so
 * a successful insert must come first. The fullscreen, back and close buttons switch between the
 * page position and a layout that fills the parent.
 */
package com.huawei.astp.macle.ui.video

import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.event.VideoActionChangedEvent
import com.huawei.astp.macle.event.VideoStopEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class MaVideoPlayer(private val activity: MaBaseActivity) :
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MaVideoView.PlayPauseListener {

    private val videoView: MaVideoView = activity.findViewById(R.id.video_view)
    private val videoLayout: RelativeLayout = activity.findViewById(R.id.video_layout)
    private val iv_full: ImageView = activity.findViewById(R.id.video_fullscreen)
    private val iv_back: ImageView = activity.findViewById(R.id.video_back)
    private val iv_close: ImageView = activity.findViewById(R.id.video_close)
    private val mediaController: MediaController = MediaController(activity)
    /**
     * Set by insertVideoPlayer; both notify methods read it, so any event sent before the first
     * successful insert throws UninitializedPropertyAccessException.
     */
    private lateinit var webviewIds: JSONArray
    private var needRecover = false
    private var playPosition = 0
    /**
     * Params of the last insert, reused by onPrepared for loop, muted, direction and currentTime,
     * and by makePortrait to restore the page position.
     */
    private lateinit var curVideoParams: JSONObject
    private var lastVideoId = DEFAULT_VIDEO_ID
    /**
     * Stays DEFAULT_VIDEO_ID until the first successful insert; lastVideoId keeps the id that a
     * later insert replaced.
     */
    private var curVideoId = DEFAULT_VIDEO_ID
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private var timer: Timer? = null
    /**
     * -90 or 90 is treated as landscape and anything else as portrait; it stays -1 until
     * onPrepared sets it.
     */
    private var direction = -1

    init {
        videoView.setMediaController(mediaController)
        mediaController.setMediaPlayer(videoView)
        videoView.setOnErrorListener(this)
        videoView.setOnCompletionListener(this)
        videoView.setOnPreparedListener(this)
        videoView.setPlayPauseListener(this)
        // Landscape video is handed to the activity's orientation change, while other video is
        // stretched in place to fill the parent; either way only the back button stays visible.
        iv_full.setOnClickListener {
            if (direction == -90 || direction == 90) {
                activity.setLandscape()
            } else {
                videoLayout.x = 0F
                videoLayout.y = 0F
                val params = videoLayout.layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                videoLayout.layoutParams = params
            }
            iv_full.visibility = View.GONE
            iv_back.visibility = View.VISIBLE
            iv_close.visibility = View.GONE
        }
        iv_back.setOnClickListener {
            //取消全屏时需要判断视频横竖屏
            if (direction == -90 || direction == 90) {
                activity.setPortrait()
            } else {
                // Portrait video returns to the page position kept in curVideoParams and shows the
                // close button again.
                makePortrait()
            }
            iv_back.visibility = View.GONE
            iv_full.visibility = View.VISIBLE
        }
        // Closing stops playback and then tells the pages which player id stopped.
        iv_close.setOnClickListener {
            quitPlay()
            notifyVideoStop(curVideoId)
        }
    }

    /**
     * Converts the dp rectangle in param.position to pixels and places videoLayout, shifted down
     * by the frame layout's y; e.g. if top converts to 40 px and frameLayout.y is 100, the
     * layout's y becomes 140. Nothing changes when position is absent or the converted top is
     * negative.
     */
    private fun makePosition(param: JSONObject) {
        if (!param.has("position")) {
            Log.d(TAG, "no position info in param, no need redraw")
            return
        }
        val positionObject = param.getJSONObject("position")
        // right and bottom hold the width and height
        val rect = positionObject.run {
            RectF(
                getDouble("left").toFloat(),
                getDouble("top").toFloat(),
                getInt("width").toFloat(),
                getInt("height").toFloat()
            )
        }
        val delta = activity.frameLayout.y
        val top = DisplayUtil.dpToPx(activity, rect.top.toDouble()).toFloat()
        if (top < 0) {
            Log.d(TAG, "top: $top is less than window top, no need update")
            return
        }
        videoLayout.x = DisplayUtil.dpToPx(activity, rect.left.toDouble()).toFloat()
        videoLayout.y = top + delta
        val params = videoLayout.layoutParams
        params.width = DisplayUtil.dpToPx(activity, rect.right.toDouble())
        params.height = DisplayUtil.dpToPx(activity, rect.bottom.toDouble())
        videoLayout.layoutParams = params
    }


    private fun makeVideoPositionAndVisible(param: JSONObject) {
        makePosition(param)
        videoLayout.visibility = View.VISIBLE
        videoView.visibility = View.VISIBLE
    }

    /**
     * Sends one event to the engine of the app registered for this activity class; nothing is sent
     * when no app is registered.
     */
    private fun notifyVideoActionChanged(videoId: String, action: String, data: String) {
        var activityClass = activity.javaClass.name
        ActivityAppRegistry.getApp(activityClass)?.dispatchToEngine(
            activity, VideoActionChangedEvent(videoId, webviewIds, action, data)
        )
    }

    private fun notifyVideoStop(videoId: String) {
        var activityClass = activity.javaClass.name
        ActivityAppRegistry.getApp(activityClass)?.dispatchToEngine(
            activity,
            VideoStopEvent(videoId, webviewIds)
        )
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun insertVideoPlayer(param: JSONObject, callback: MacleJsCallback?) {
        curVideoParams = param
        var src = param.getString("src")
        if (TextUtils.isEmpty(src)) {
            val error = JSONObject()
            error.put("errMsg", activity.getString(R.string.videoSrcEmpty))
            callback?.fail(error)
            return
        }
        var activityClass = activity.javaClass.name
        ActivityAppRegistry.getApp(activityClass)?.let {
            val engine = it.engine
            if (engine == null) {
                callback?.fail(JSONObject().put("errMsg", activity.getString(R.string.executeFailed)))
                return
            }
            val framelayout = activity.frameLayout
            if (framelayout.childCount > 0) {
                val page =
                    framelayout.getChildAt(framelayout.childCount - 1) as BasePage
                val pagePath = page.pagePath
                var filePath = it.diskPath + "/app/" + pagePath
                val appManager = engine.appManager
                if (!src.startsWith("http")) {
                    src = appManager.resolvePath(src, filePath)
                }
                videoView.setVideoPath(src)
                makeVideoPositionAndVisible(param)
                val controls = param.optBoolean("controls", true)
                mediaController.visibility = if (controls) View.VISIBLE else View.INVISIBLE
                // Assigned before start so that the play event fired from MaVideoView.start has
                // webview ids to send.
                webviewIds = param.getJSONArray("webviewIdList")
                val videoId = if (param.has("videoPlayerId")) {
                    param.getString("videoPlayerId")
                } else {
                    // Without a given id, one is built from the view's hash code and the current
                    // time in ms.
                    videoView.hashCode().toString() + "-" + System.currentTimeMillis()
                }
                // A new id replacing an earlier one sends a stop event for the earlier id; the
                // first insert only records its id.
                if (curVideoId == DEFAULT_VIDEO_ID) {
                    curVideoId = videoId
                } else {
                    lastVideoId = curVideoId
                    curVideoId = videoId
                    notifyVideoStop(lastVideoId)
                }
                videoView.start()
                callback?.success(JSONObject())
                return
            }
        }
        callback?.fail(JSONObject().put("errMsg", activity.getString(R.string.executeFailed)))
    }

    fun isPlaying(): Boolean {
        return videoView.isPlaying
    }

    fun isVideoViewVisible(): Boolean {
        return videoLayout.visibility == View.VISIBLE
    }

    /**
     * Moves the layout to the origin, fills the parent and hides the close button.
     */
    fun makeLandscape() {
        Log.d(TAG, "will make video landscape")
        videoLayout.x = 0F
        videoLayout.y = 0F
        val params = videoLayout.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        videoLayout.layoutParams = params
        iv_close.visibility = View.GONE
    }

    fun makePortrait() {
        Log.d(TAG, "will make video portrait")
        // Needs a prior insert, since curVideoParams is lateinit.
        makeVideoPositionAndVisible(curVideoParams)
        iv_close.visibility = View.VISIBLE
    }

    @Throws(JSONException::class)
    fun onActionChange(param: JSONObject) {
        // Commands for any id other than the current player are ignored, an empty or missing id
        // included.
        val videoPlayerId = param.optString("videoPlayerId", "")
        if (videoPlayerId != curVideoId) {
            return
        }
        when (val action = param.optString("method", "")) {
            "play" -> {
                if (!videoView.isPlaying) {
                    videoView.start()
                }
            }
            "pause" -> {
                if (videoView.isPlaying) {
                    videoView.pause()
                }
            }
            "seek" -> {
                // position is in seconds and seekTo takes ms: "12" seeks to 12000, while a
                // non-integer such as "1.5" is logged and ignored.
                val time = param.getJSONObject("data").optString("position", "0")
                try {
                    videoView.seekTo(time.toInt() * 1000)
                } catch (e: NumberFormatException) {
                    Log.e(TAG, "position: $time is invalid")
                }
            }
            else -> {
                Log.d(TAG, "not supprt action:$action")
            }
        }
    }

    fun quitPlay() {
        videoView.stopPlayback()
        videoLayout.visibility = View.GONE
        videoView.visibility = View.GONE
    }

    fun onActivityPause() {
        // Saves the position only while the overlay is shown; onActivityResume then seeks back to
        // it without starting playback.
        if (videoLayout.visibility == View.VISIBLE) {
            needRecover = true
            playPosition = videoView.currentPosition
        }
    }

    fun onActivityResume() {
        if (!needRecover) {
            return
        }
        videoView.seekTo(playPosition)
        needRecover = false
    }

    fun removeVideoPlayer() {
        // Also stops the timeupdate timer, which quitPlay leaves running.
        quitPlay()
        timer?.run {
            cancel()
            purge()
        }
    }

    @Throws(JSONException::class)
    fun updateVideoPlayer(param: JSONObject) {
        // getString throws JSONException when videoPlayerId is missing; a different id leaves the
        // layout untouched.
        if (param.getString("videoPlayerId") != curVideoId) {
            return
        }
        makePosition(param)
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e(TAG, "play video error with what:$what extra:$extra")
        notifyVideoActionChanged(curVideoId, "error", "")
        // Returning true marks the error as handled, so VideoView shows no error dialog and does
        // not call onCompletion.
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        Log.d(TAG, "play video complete")
        notifyVideoActionChanged(curVideoId, "ended", "")
    }

    override fun onPrepared(mp: MediaPlayer?) {
        Log.d(TAG, "play video on prepared")
        if (curVideoParams.optBoolean("loop", false)) {
            mp?.isLooping = true
        }
        if (curVideoParams.optBoolean("muted", false)) {
            mp?.setVolume(0f, 0f)
        }
        // With -1, the video's size decides: wider than tall, e.g. 1280x720, gives -90, otherwise
        // 0.
        direction = curVideoParams.optInt("direction", -1)
        if (direction == -1) {
            direction = if ((mp!!.videoWidth) > (mp.videoHeight)) {
                -90
            } else {
                0
            }
        }
        if (curVideoParams.has("currentTime")) {
            // currentTime is in seconds: 5 seeks to 5000 ms, while 0 or less keeps the start
            // position.
            val time = curVideoParams.optInt("currentTime")
            if (time > 0) {
                mp?.seekTo(time * 1000)
            }
        }
        // Ticks every 1000 ms starting now; each tick is posted to the main looper before reading
        // the player. It reports currentTime and duration in ms.
        timer?.cancel()
        // Cancelling the old timer first keeps only one timer ticking when a video is prepared
        // again.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                mHandler.post {
                    // Ticks send nothing while the overlay is hidden or playback is paused.
                    if (videoLayout.visibility == View.VISIBLE && videoView.isPlaying) {
                        val jsonObject = JSONObject()
                        jsonObject.put("currentTime", videoView.currentPosition)
                        jsonObject.put("duration", videoView.duration)
                        notifyVideoActionChanged(
                            curVideoId, "timeupdate", jsonObject.toString()
                        )
                    }
                }
            }
        }, Date(), 1000)
    }

    override fun onPlay() {
        Log.d(TAG, "video play")
        notifyVideoActionChanged(curVideoId, "play", "")
    }

    override fun onPause() {
        Log.d(TAG, "video pause")
        notifyVideoActionChanged(curVideoId, "pause", "")
    }

    companion object {
        const val TAG = "MaVideoPlayer"
        const val DEFAULT_VIDEO_ID = "defaultId"
    }

}
