package com.huawei.astp.macle.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.PermissionChecker
import com.huawei.astp.macle.R
import com.huawei.astp.macle.event.CameraChangedEvent
import com.huawei.astp.macle.event.CameraRecordFinishEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.BitmapUtil
import com.huawei.astp.macle.util.DisplayUtil
import com.huawei.astp.macle.util.PermissionUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MaCamera(private val activity: MaBaseActivity) {

    /**
     * Last parameter object received by insertCamera, onTakePhoto or updateCamera. updateCamera
     * compares the new flash and devicePosition against it, and prepareVideoRecorder reads
     * devicePosition from it to choose the recording profile.
     */
    private lateinit var curParams: JSONObject
    /**
     * Script-side camera id echoed in every CameraChangedEvent. It is separate from the numeric
     * cameraId passed to Camera.open.
     */
    private lateinit var curCameraId: String
    /**
     * Ids sent with every event this class dispatches to the engine.
     */
    private lateinit var webviewIds: JSONArray
    /**
     * Container that makePosition moves and resizes. Its visibility also acts as the shown or
     * removed flag: onPause, onResume and removeCamera return early while it is GONE.
     */
    private val cl: FrameLayout = activity.findViewById(R.id.camera_layout)
    private val cameraView: SurfaceView = activity.findViewById(R.id.camera)
    /**
     * Holds one of the STATE_ constants. It starts as STATE_REMOVE until showCamera sets
     * STATE_PREVIEW.
     */
    private var cameraState = STATE_REMOVE
    /**
     * Null when no camera is open or Camera.open failed. Most calls use null-safe access, so they
     * do nothing without a camera.
     */
    private var camera: Camera? = null
    /**
     * Index passed to Camera.open and Camera.getCameraInfo: 1 when devicePosition is "front",
     * otherwise 0.
     */
    private var cameraId = 0
    /**
     * Time in milliseconds of the last capture that passed autofocus. Its starting value of 0 lets
     * the first capture pass the interval check.
     */
    private var lastTakePhotoTime: Long = 0
    /**
     * Assigned only by onTakePhoto and onStartRecord when they receive a non-null callback. Photo,
     * recording and permission results that arrive later go here, so reading it before any
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var takePhotoCallback: MacleJsCallback
    /**
     * Non-null only from prepareVideoRecorder until releaseMediaRecorder.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Output of the most recent recording. Releasing the recorder does not clear it, so the stop,
     * error and pause paths can still build the thumbnail and the reported paths.
     */
    private var videoFile: File? = null
    /**
     * Display orientation in degrees last computed by setCameraDisplayOrientation.
     * prepareVideoRecorder reuses it as the recording orientation hint.
     */
    private var orientation = 0
    /**
     * Set by insertCamera and cleared after setStartPreview sends "initdone", so that event fires
     * once per insert rather than on every preview restart.
     */
    private var isInit = false
    private var previewState = 0
    /**
     * Guards addSurfaceCallback so repeated showCamera calls register the holder callback only
     * once. Each extra registration would restart the preview once more on every surface change.
     */
    private var surfaceCallbackAdded = false

    private fun addSurfaceCallback() {
        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(TAG, "camera surface view created")
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int,
            ) {
                Log.d(TAG, "camera surface view changed")
                if (holder.surface == null) {
                    Log.e(TAG, "preview surface does not exist")

                    return
                }

                // The preview is stopped before the display surface is attached again. The
                // exception is ignored because no preview may be running yet.
                try {
                    camera?.stopPreview()
                } catch (e: Exception) {
                    // ignore: tried to stop a non-existent preview
                    Log.w(TAG, "tried to stop a non-existent preview, ignore")
                }

                // With a null camera this block is skipped and the surface change is only logged.
                camera?.apply {
                    try {
                        setPreviewDisplay(holder)
                        startPreview()
                    } catch (e: Exception) {
                        Log.d(TAG, "Error starting camera preview: " + e.message)
                        val errMsg = JSONObject()
                        errMsg.put(
                            "errMsg", activity.getString(R.string.startPreviewFailed)
                        )
                        this@MaCamera.notifyCameraChanged(
                            this@MaCamera.curCameraId,
                            "stop",
                            errMsg.toString()
                        )
                    }
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.d(TAG, "camera surface view destroyed")
                // Stops frames going to a surface that is being destroyed. The camera itself stays
                // open until releaseCamera.
                camera?.stopPreview()
            }

        })
    }

    private val pictureCallback = Camera.PictureCallback { data, camera ->
        val pictureFile: File = getOutputMediaFile(MEDIA_TYPE_IMAGE) ?: run {
            Log.d(TAG, "Error creating media file, check storage permissions")
            return@PictureCallback
        }

        try {
            var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val matrix = Matrix()

            // The rotation comes from the sensor mounting angle. For example, an angle of 90 turns
            // a 4000x3000 decode into a 3000x4000 bitmap.
            matrix.postRotate(info.orientation.toFloat())
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Applied after the rotation, this flips the image horizontally for front-facing
                // cameras.
                matrix.postScale(-1F, 1F)
            }

            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )

            FileOutputStream(pictureFile).use { fos ->
                fos.write(BitmapUtil.toJpegBytes(bitmap,false))
            }
            val output = JSONObject()
            output.put("tempImagePath", "mafile://" + pictureFile.name)
            takePhotoCallback.success(output)
        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: ${e.message}")
            takePhotoCallback.fail()
        } catch (e: Exception) {
            Log.d(TAG, "Error accessing file: ${e.message}")
            takePhotoCallback.fail()
        }
    }

    /**
     * Collects the runtime permissions that recording needs, asks for any that are missing, and
     * starts recording only once they are granted. From TIRAMISU onward only RECORD_AUDIO is
     * needed; older versions also need WRITE_EXTERNAL_STORAGE.
     */
    internal fun afterPermissionAuth(params: JSONObject) {
        val permissionList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf<String>(Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf<String>(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        if (!PermissionUtil.hasPermissions(activity, permissionList)) {
            // The request is asynchronous. startVideoRecord runs inside the result lambda, and a
            // denial fails takePhotoCallback with an unauthorized message.
            SdkInstanceHolder.getCurrentInstance().eventHandler.requestPermission(activity, permissionList) { requestPermission, grantResults ->

                if (PermissionUtil.verifyGrantResults(
                        activity,
                        requestPermission,
                        grantResults,
                        activity.getString(R.string.recordPermission)
                    )

                ) {
                    startVideoRecord(params)
                } else {
                    Log.e(TAG, "getRecordPermission fail")
                    val errMsg = JSONObject().put(
                        "errMsg",
                        "startRecord: fail, unauthorized, user does not allow microphone authority"
                    )
                    takePhotoCallback.fail(errMsg)
                }
            }
        } else {
            startVideoRecord(params)
        }
    }

    /**
     * Maps a Surface.ROTATION_* constant to degrees, so ROTATION_270 gives 270. Any other value
     * falls through to 0.
     */
    private fun calculateDegreesValue(degrees: Int): Int {
        var degreesFixed = 0
        when (degrees) {
            Surface.ROTATION_0 -> degreesFixed = 0
            Surface.ROTATION_90 -> degreesFixed = 90
            Surface.ROTATION_180 -> degreesFixed = 180
            Surface.ROTATION_270 -> degreesFixed = 270
        }
        return degreesFixed
    }

    /**
     * Extracts a MINI_KIND frame from the finished video and writes it as JPEG beside the video,
     * with the ".mp4" part of the path replaced by ".jpg". For example, tmp__<stamp>.mp4 gets
     * tmp__<stamp>.jpg.
     */
    private fun createThumbnail(vf: File): File {
        val bitmap = ThumbnailUtils.createVideoThumbnail(
            vf.canonicalPath,
            MediaStore.Images.Thumbnails.MINI_KIND
        )

        // Precondition: the path must contain ".mp4". Otherwise indexOf returns -1 and substring
        // throws. Names from getOutputMediaFile(MEDIA_TYPE_VIDEO) always end in ".mp4".
        val suffixIndex = vf.canonicalPath.indexOf(".mp4")
        val thumbnailPath = vf.canonicalPath.substring(0, suffixIndex) + ".jpg"
        val thumbnailFile = File(thumbnailPath)
        // The File is returned whether or not a frame could be extracted and written.
        if (bitmap != null) {
            FileOutputStream(thumbnailFile).use { fos ->
                fos.write(BitmapUtil.toJpegBytes(bitmap,false))
            }
        }
        return thumbnailFile
    }

    /**
     * Opens the camera at the given index. On failure it reports a "stop" event with the
     * getCameraFailed text and returns null, which callers handle through null-safe calls.
     */
    private fun getCamera(cameraId: Int): Camera? {
        var camera: Camera? = null
        try {
            camera = Camera.open(cameraId)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "open camera failed with errMsg " + e.localizedMessage + "\n " + e.message
            )
            val errMsg = JSONObject()
            errMsg.put("errMsg", activity.getString(R.string.getCameraFailed))
            this.notifyCameraChanged(
                curCameraId,
                "stop",
                errMsg.toString()
            )
        }

        return camera;
    }

    /**
     * Builds a file in the temp directory of the app registered for this activity's class. It
     * returns null when no such app or directory exists, or when the type is neither media
     * constant.
     */
    private fun getOutputMediaFile(type: Int): File? {
        val macleAppActivityName = activity.javaClass.name
        val appInfo = ActivityAppRegistry.getApp(macleAppActivityName)
        val mediaStorageDir = appInfo?.engine?.appManager?.tempDir ?: run {
            Log.e(TAG, "ma temp path is not exsit")
            return null
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        // Names carry a second-resolution timestamp, so images become tmp_IMG_<stamp>.jpg and
        // videos tmp__<stamp>.mp4.
        return when (type) {
            MEDIA_TYPE_IMAGE -> {
                mediaStorageDir.child("tmp_IMG_$timeStamp.jpg").asFile()
            }

            MEDIA_TYPE_VIDEO -> {
                mediaStorageDir.child("tmp__$timeStamp.mp4").asFile()
            }

            else -> null
        }
    }

    /** Create a file Uri for saving an image or video */
    private fun getOutputMediaFileUri(type: Int): Uri {
        return Uri.fromFile(getOutputMediaFile(type))
    }

    /**
     * True when the device reports at least one camera.
     */
    private fun isCameraAvailable(): Boolean {
        return Camera.getNumberOfCameras() != 0
    }


    /**
     * Places the preview container from the script's position object (left, top, width, height in
     * dp). Values are converted to pixels, and top is offset by the activity frameLayout's y. A
     * missing key throws JSONException. A negative top returns before any change, so size is not
     * updated either.
     */
    private fun makePosition(param: JSONObject) {
        val position = param.getJSONObject("position");
        val pX = position.getDouble("left").toFloat()
        val pY  = position.getDouble("top").toFloat()
        val w = position.getInt("width")
        val h = position.getInt("height")
        // Example: if the converted top is 30 px and frameLayout.y is 150, cl.y becomes 180.
        var translate = this.activity.frameLayout.y
       if (pY < 0 ) {
           Log.d(TAG, "top: $pY is less than window top, no need change")
           return
       }

        cl.x = DisplayUtil.dpToPx(activity, pX.toDouble()).toFloat()
        cl.y = DisplayUtil.dpToPx(activity,pY.toDouble()) + translate
        var layoutParams = cl.layoutParams
        layoutParams.width = DisplayUtil.dpToPx(activity, w.toDouble())
        layoutParams.height = DisplayUtil.dpToPx(activity, h.toDouble())
        // The layout params are assigned again so the new size takes effect.
        cl.layoutParams = layoutParams

    }

    /**
     * Wraps the event in a CameraChangedEvent and dispatches it to the app engine. When no app is
     * registered for this activity's class, the event is dropped.
     */
    private fun notifyCameraChanged(cameraId: String, eventName: String, detail: String) {
        val macleAppActivityName = activity.javaClass.name
        val appInfo = ActivityAppRegistry.getApp(macleAppActivityName)
        if (appInfo != null) {
            appInfo.dispatchToEngine(activity, CameraChangedEvent(cameraId, webviewIds, eventName, detail))
        }
    }

    /**
     * Sends a "recorderror" event whose detail JSON carries the message and the partial video and
     * thumbnail paths. Both paths default to empty strings.
     */
    private fun notifyCameraRecordError(errMsg: String, videoFile: String="", thumbnail: String="") {
        val macleAppActivityName = activity.javaClass.name
        val appInfo = ActivityAppRegistry.getApp(macleAppActivityName)
        val detail = JSONObject()
        detail.put("errMsg", errMsg)
        detail.put("tempVideoPath", videoFile)
        detail.put("tempThumbPath", thumbnail)
        if (appInfo != null) {
            appInfo.dispatchToEngine(activity, CameraChangedEvent(curCameraId, webviewIds, "recorderror", detail.toString()))
        }
    }

    private fun notifyCameraRecordFinish(tempVideoPath: String, tempThumbPath: String) {
        val macleAppActivityName = activity.javaClass.name
        val appInfo = ActivityAppRegistry.getApp(macleAppActivityName)
        if (appInfo != null) {
            appInfo.dispatchToEngine(activity, CameraRecordFinishEvent(webviewIds, tempVideoPath, tempThumbPath))
        }
    }

    /**
     * Used when a recording is cut short by a pause or removal. It stops the recorder without a
     * callback, then reports what was recorded so far as a record error.
     */
    private fun onPagePause() {
        stopRecord(null)
        videoFile?.let { videoFile ->
            val thumnailFile = createThumbnail(videoFile)
            notifyCameraRecordError(
                "video recording page is unavailable",
                "mafile://" + videoFile.name,
                "mafile://" + thumnailFile.name
            )
        }
    }

    /**
     * Configures a MediaRecorder on the open camera in the order it requires (camera, sources,
     * profile, output, preview, limits) and then prepares it. It returns true only when prepare
     * succeeds, and false when there is no camera.
     */
    private fun prepareVideoRecorder(timeOut: Int): Boolean {

        // Any previous recorder is dropped first. Because release re-locks the camera, the unlock
        // below starts from a locked camera.
        releaseMediaRecorder()
        camera?.let { camera ->
            mediaRecorder = MediaRecorder()
            // The camera must be unlocked before MediaRecorder can use it. releaseMediaRecorder
            // locks it again.
            camera.unlock()
            mediaRecorder?.run {
                reset()
                setCamera(camera)

                // Step 2: Set sources
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)

                // Step 3: Set a CamcorderProfile
                setProfile(
                    if (curParams.optString("devicePosition") == "front") {
                        CamcorderProfile.get(CamcorderProfile.QUALITY_LOW)
                    } else {
                        CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
                    }
                )

                // Step 4: Set output file
                videoFile = getOutputMediaFile(MEDIA_TYPE_VIDEO)
                setOutputFile(videoFile.toString())

                // Step 5: Set the preview output
                setPreviewDisplay(cameraView.holder?.surface)
                // timeOut is in seconds, so 30 becomes a 30000 ms limit.
                setMaxDuration(timeOut * 1000)

                val info = Camera.CameraInfo()
                Camera.getCameraInfo(cameraId, info)
                // The front branch reverses the display orientation again. For example, a front
                // sensor at 270 with display rotation 0 gives orientation 90, so the hint is 270.
                setOrientationHint(
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - orientation) % 360 else orientation
                )

                // When the time limit ends a recording that is still active, the recorder is
                // released, a thumbnail is made, a finish event is sent and the state returns to
                // preview. If the recording was already stopped, the listener does nothing.
                setOnInfoListener {_, i, _ ->
                    if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        if (cameraState != STATE_RECORDING) {
                            return@setOnInfoListener
                        }
                        releaseMediaRecorder()
                        videoFile?.let { videoFile ->
                            val thumnailFile = createThumbnail(videoFile)
                            notifyCameraRecordFinish("mafile://" + videoFile.name, "mafile://" + thumnailFile.name)
                            cameraState = STATE_PREVIEW
                        }
                    }
                }

                // Recorder errors report the partial file as a record error and return the state
                // to preview, but do not release the recorder here.
                setOnErrorListener { _, _, _ ->
                    videoFile?.let { videoFile ->
                        val thumnailFile = createThumbnail(videoFile)
                        notifyCameraRecordError(
                            "video recording has been interrupted",
                            "mafile://" + videoFile.name,
                            "mafile://" + thumnailFile.name
                        )
                        cameraState = STATE_PREVIEW
                    }
                }

                // Step 6: Prepare configured MediaRecorder
                try {
                    // On a failed prepare the recorder is released, which also re-locks the
                    // camera. false then makes startVideoRecord skip start.
                    prepare()
                } catch (e: IllegalStateException) {
                    Log.d(TAG, "IllegalStateException preparing MediaRecorder: ${e.message}")
                    releaseMediaRecorder()
                    return false
                } catch (e: IOException) {
                    Log.d(TAG, "IOException preparing MediaRecorder: ${e.message}")
                    releaseMediaRecorder()
                    return false
                }
                return true
            }
        }

        return false
    }

    /**
     * Clears the preview callback and stops the preview before releasing, then drops the reference
     * so later calls see no camera.
     */
    private fun releaseCamera() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * Every call is null-guarded, so a repeat call only re-locks the camera. Re-locking returns
     * the camera to this process for preview and photos after recording.
     */
    private fun releaseMediaRecorder() {
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null
        camera?.lock()
    }

    /**
     * Starts from the camera's current parameters, forces JPEG output and picks "auto" focus when
     * supported. Flash and JPEG quality change only when their keys are present.
     */
    private fun setParameters(inputParams: JSONObject) {
        camera?.let {
            var parameters = it.parameters
            parameters?.pictureFormat = ImageFormat.JPEG
            if (parameters.supportedFocusModes?.contains("auto") == true) parameters.focusMode = "auto"

            if (inputParams.has("flash")) {
                val flashMode = inputParams.optString("flash", "auto")
                // "on" and "off" are used as given; any other value, including an empty string,
                // selects "auto".
                when(flashMode) {
                    "on" -> {
                        parameters.flashMode = "on"
                    }
                    "off" -> {
                        parameters.flashMode = "off"
                    }
                    else -> {
                        parameters.flashMode = "auto"
                    }
                }
            }

            if (inputParams.has("quality")) {
                val quality = inputParams.optString("quality", "high")
                // "high" maps to 100 and "normal" to 70; any other string maps to 50.
                val quantity = if (quality == "high") {
                    100
                } else if (quality == "normal") {
                    70
                } else {
                    50
                }
                parameters.jpegQuality = quantity
            }

            // Unsupported values make applying the parameters throw. The exception is only logged,
            // so none of the changes are applied.
            try {
                it.parameters = parameters
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * Attaches the holder, sets the display orientation and starts the preview. Right after
     * insertCamera, it also sends one "initdone" event carrying maxZoom. Only IOException is
     * caught here; other exceptions from startPreview reach the caller.
     */
    private fun setStartPreview(camera: Camera?, holder: SurfaceHolder, cameraId: Int) {
        camera?.run {
            try {
                setPreviewDisplay(holder)
                setCameraDisplayOrientation(cameraId, this)
                startPreview()
                val detailDone = JSONObject()
                detailDone.put("maxZoom", parameters.maxZoom)
                if (this@MaCamera.isInit) {
                    this@MaCamera.notifyCameraChanged(
                        this@MaCamera.curCameraId,
                        "initdone",
                        detailDone.toString()
                    )
                    this@MaCamera.isInit = false
                }
            } catch (e: IOException) {
                Log.e(
                    TAG,
                    "camera start preview failed with errMsg " + e.localizedMessage + "\n " + e.message
                )
                val errMsg = JSONObject()
                errMsg.put(
                    "errMsg",
                    activity.getString(R.string.startPreviewFailed)
                )
                this@MaCamera.notifyCameraChanged(
                    curCameraId,
                    "stop",
                    errMsg.toString()
                )
            }
        }
    }

    /**
     * Opens and shows the preview. It positions the container, picks the camera index, opens and
     * configures the camera, registers the surface callback once, starts the preview and sets
     * STATE_PREVIEW. Without any camera it returns with nothing changed.
     */
    private fun showCamera(params: JSONObject) {
        if (!isCameraAvailable()) {
            Log.e(TAG, "camera is unavailable")
            return
        }

        makePosition(params)

        // an empty position means the back camera
        params.optString("devicePosition").let {
            cameraId =  if (it == "front") {
                1
            } else {
                0
            }
        }

        // getCamera may return null. setParameters and setStartPreview then do nothing, but the
        // container is still shown and the state still becomes preview.
        camera = getCamera(cameraId)
        setParameters(params)
        if (!surfaceCallbackAdded) {
            addSurfaceCallback()
            surfaceCallbackAdded = true
        }
        setStartPreview(camera, cameraView.holder, cameraId)
        cl.visibility = View.VISIBLE
        cameraState = STATE_PREVIEW
    }

    /**
     * Checks the timeout, then acts on the state. The timeout defaults to 30 seconds and must be 1
     * to 180 inclusive, so 0 and 181 both fail the callback. FROZEN only resumes the preview and
     * answers nothing. PREVIEW prepares and starts recording. REMOVE and RECORDING do nothing
     * here.
     */
    private fun startVideoRecord(params: JSONObject) {

        var timeout = 30
        if (params.has("timeout")) {
            timeout = params.getInt("timeout")
            if (timeout < 1 || timeout > 180) {
                val errMsg = JSONObject().put(
                    "errMsg", "startRecord: fail, timeOut value should between 1 and 180"
                )
                takePhotoCallback.fail(errMsg)
                return
            }
        }

        when(cameraState) {
            STATE_FROZEN -> {
                try {
                    camera?.startPreview()
                    cameraState = STATE_PREVIEW
                } catch (e: RuntimeException) {
                    Log.e(TAG, "startPreview failed with errMsg: ${e.localizedMessage}")
                    val errMsg = JSONObject()
                    errMsg.put(
                        "errMsg", activity.getString(R.string.startPreviewFailed)
                    )
                    this.notifyCameraChanged(
                        curCameraId, "stop", errMsg.toString()
                    )
                }
            }
            STATE_PREVIEW -> {
                try {
                    if (prepareVideoRecorder(timeout)) {
                        mediaRecorder?.start()
                        cameraState = STATE_RECORDING
                        val output = JSONObject().put("errMsg", "startRecord: ok")
                        takePhotoCallback.success(output)
                    }
                } catch (e: RuntimeException) {
                    releaseMediaRecorder()
                    val output = JSONObject().put("errMsg", "startRecord: fail")
                    takePhotoCallback.fail(output)
                }
            }
        }
    }

    /**
     * Sets up the camera in order: stores params and marks init, checks the "scope.camera"
     * authorization, then the runtime CAMERA permission, and finally shows the camera and answers
     * success. curParams and isInit are set before authorization, so they change even when
     * authorization fails.
     */
    fun insertCamera(params: JSONObject, callback: MacleJsCallback?) {
        curParams = params
        isInit = true
        MacleSdk.checkPermissionAuth(activity, "scope.camera", object : MacleCallback<JSONObject?> {
            override fun onSuccess(res: JSONObject?) {
                // These keys are required. A missing one throws JSONException inside the
                // authorization callback.
                curCameraId = params.getString("cameraId")
                webviewIds =  params.getJSONArray("webviewIdList")

                if (PermissionChecker.checkSelfPermission(
                        activity, Manifest.permission.CAMERA
                    ) == PermissionChecker.PERMISSION_GRANTED
                ) {
                    showCamera(params)
                    callback?.success(JSONObject())
                } else {
                    SdkInstanceHolder.getCurrentInstance().eventHandler.requestPermission(
                        activity, arrayOf(Manifest.permission.CAMERA)
                    ) { requestPermission, grantResults ->
                        if (PermissionUtil.checkPermissionGrantResult(
                                activity,
                                requestPermission,
                                grantResults,
                                activity.getString(R.string.cameraPermission)
                            )
                        ) {
                            showCamera(params)
                            callback?.success(JSONObject())
                        } else {
                            Log.e(TAG, "no camera permission")
                            val errMsg = JSONObject()
                            errMsg.put(
                                "errMsg",
                                activity.getString(R.string.cameraPermissionDenied)
                            )
                            // A denial sends an "error" event to the engine and fails the callback
                            // with no payload.
                            this@MaCamera.notifyCameraChanged(
                                curCameraId, "error", errMsg.toString()
                            )
                            callback?.fail()
                        }
                    }
                }
            }

            override fun onFail(error: JSONObject?) {
                callback?.fail(JSONObject().put("errMsg", "camera permission auth failed."))
            }
        })
    }

    /**
     * Only acts while the camera is shown. An active recording is cut, reported as an error and
     * the state becomes FROZEN; then the preview is stopped.
     */
    fun onPause() {
        if (cl.visibility == View.GONE) return
        if (cameraState == STATE_RECORDING) {
            onPagePause()
            cameraState = STATE_FROZEN
        }
        try {
            camera?.stopPreview()
        } catch (e: RuntimeException) {
            Log.e(
                TAG,
                "camera stop preview failed with errMsg " + e.localizedMessage + "\n " + e.message
            )
        }
    }

    /**
     * Restarts the preview after a pause. onPause has already turned RECORDING into FROZEN, so
     * after a pause and resume the state is PREVIEW.
     */
    fun onResume() {
        if (cl.visibility == View.GONE) return
        try {
            camera?.startPreview()
            // to restore previous page state
            if (cameraState == STATE_RECORDING) {
                return
            }
            cameraState = STATE_PREVIEW
        } catch (e: RuntimeException) {
            Log.e(
                TAG,
                "camera stop preview failed with errMsg " + e.localizedMessage + "\n " + e.message
            )
        }
    }

    /**
     * Stores the callback for later answers, then acts on the state. REMOVE first inserts the
     * camera using curParams, which must already be set, and then authorizes "scope.record".
     * RECORDING is rejected. Other states go straight to authorization and the permission check.
     */
    fun onStartRecord(params: JSONObject, callback: MacleJsCallback?) {
        callback?.let {
            takePhotoCallback = it
        }

        when(cameraState) {
            STATE_REMOVE -> {
                insertCamera(curParams, object : MacleJsCallback {
                    override fun success(outputParams: JSONObject) {
                        MacleSdk.checkPermissionAuth(activity, "scope.record", object : MacleCallback<JSONObject> {
                            override fun onSuccess(res: JSONObject) {
                                afterPermissionAuth(params)
                            }

                            override fun onFail(res: JSONObject) {
                                Log.e(TAG, "getRecordPermission permission auth fail")
                                callback?.fail(JSONObject().put(
                                    "errMsg",
                                    "startRecord: fail, unauthorized, user does not allow microphone authority"
                                ))
                            }
                        })
                    }

                    override fun fail(outputParams: JSONObject) {
                        callback?.fail(outputParams)
                    }
                })
            }
            STATE_RECORDING -> {
                callback?.fail(JSONObject().put(
                    "errMsg", "startRecord:fail, camera is recording, can not start recording now"
                ))
            }
            else -> {
                MacleSdk.checkPermissionAuth(activity, "scope.record", object : MacleCallback<JSONObject> {
                    override fun onSuccess(res: JSONObject) {
                        afterPermissionAuth(params)
                    }

                    override fun onFail(res: JSONObject) {
                        Log.e(TAG, "getRecordPermission permission auth fail")
                        callback?.fail(JSONObject().put(
                            "errMsg",
                            "startRecord: fail, unauthorized, user does not allow microphone authority"
                        ))
                    }
                })
            }
        }
    }

    /**
     * Each call moves the state on one step: REMOVE only shows the camera and answers nothing;
     * PREVIEW applies params and captures; FROZEN resumes the preview; RECORDING fails. Capturing
     * and resuming therefore take two separate calls.
     */
    fun onTakePhoto(params: JSONObject, callback: MacleJsCallback?) {
        curParams = params
        callback?.let {
            takePhotoCallback = it
        }
        when(cameraState) {
            STATE_REMOVE -> {
                showCamera(params)
            }
            STATE_PREVIEW -> {
                setParameters(params)
                // FROZEN is set before capture. takePicture returns the state to PREVIEW when it
                // rejects the shot or autofocus fails.
                cameraState = STATE_FROZEN
                takePicture()
            }
            STATE_FROZEN -> {
                try {
                    camera?.startPreview()
                    cameraState = STATE_PREVIEW
                } catch (e: RuntimeException) {
                    Log.e(TAG, "startPreview failed with errMsg: ${e.localizedMessage}")
                    val errMsg = JSONObject()
                    errMsg.put(
                        "errMsg", activity.getString(R.string.startPreviewFailed)
                    )
                    this.notifyCameraChanged(
                        curCameraId, "stop", errMsg.toString()
                    )
                }   
            }
            STATE_RECORDING -> {
                callback?.fail(JSONObject().put(
                    "errMsg", "takePhoto: fail"
                ))
            }

        }

    }

    /**
     * Hides and releases the camera, reporting any active recording as an error first. The GONE
     * check turns repeat calls into no-ops.
     */
    fun removeCamera() {
        if (cl.visibility == View.GONE) return
        if (cameraState == STATE_RECORDING) {
            onPagePause()
        }
        cl.visibility = View.GONE
        releaseCamera()
        cameraState = STATE_REMOVE
    }

    /**
     * Computes the preview rotation from the sensor angle and the display rotation and stores it
     * in orientation for recording. Example: a back sensor at 90 with display ROTATION_90 gives
     * (90 - 90 + 360) % 360 = 0. A front sensor at 270 with rotation 0 gives 270, then 90 after
     * mirror compensation.
     */
    fun setCameraDisplayOrientation(cameraId: Int, camera: Camera) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = calculateDegreesValue(activity.windowManager.defaultDisplay.rotation)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degrees) % 360
            orientation = (360 - orientation) % 360   // compensate the mirror
        } else {  // back-facing
            orientation = (info.orientation - degrees + 360) % 360
        }

        camera.setDisplayOrientation(orientation)
    }

    /**
     * Sets the zoom index. It fails when "zoom" is missing or getInt cannot read it; getInt
     * accepts numbers and numeric strings and truncates 2.7 to 2. The value is clamped: 0 or less
     * becomes 1, and anything above maxZoom becomes maxZoom. Without an open camera nothing is
     * answered.
     */
    fun setZoom(params: JSONObject, callback: MacleJsCallback?) {
        if (!params.has("zoom")) {
            callback?.fail(
                JSONObject().put(
                    "errMsg", "setZoom: fail, zoom value is empty"
                )
            )
            return
        }
        camera?.run {
            val zoom = try {
                params.getInt("zoom")
            } catch (e: JSONException) {
                callback?.fail(
                    JSONObject().put(
                        "errMsg", "setZoom: fail, zoom value invalid"
                    )
                )
                return;
            }
            val parameters = camera!!.parameters

            parameters.zoom = if (zoom <= 0) {
                1
            } else if (zoom > parameters.maxZoom) {
                parameters.maxZoom
            } else {
                zoom
            }

            camera!!.parameters = parameters
            // The reported zoom is the requested value. A request of 50 with maxZoom 30 applies 30
            // but reports 50.
            callback?.success(JSONObject().put("errMsg", "setZoom: ok")
                .put("zoom", zoom))
        }
    }

    /**
     * Rejects captures 3000 ms or less after the last accepted one; for example, 2500 ms fails and
     * the state returns to preview. Otherwise it autofocuses, and only a successful focus triggers
     * the capture and updates lastTakePhotoTime. Any exception here removes the camera entirely.
     */
    fun takePicture() {
        try {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTakePhotoTime <= TAKE_PHOTO_MIN_INTERVAL) {
                Log.d(TAG, "Less than 3 seconds since last photo shoot")
                takePhotoCallback.fail()
                cameraState = STATE_PREVIEW
                return
            }

            camera?.autoFocus { res, camera ->
                if (res) {
                    Log.d(TAG, "autofocus result: $res")
                    camera.takePicture(null, null, pictureCallback)
                    // The stored time is the time of the request, not of the focus result.
                    lastTakePhotoTime = currentTime
                } else {
                    Log.e(TAG, "camera autofocus failed")
                    takePhotoCallback.fail()
                    cameraState = STATE_PREVIEW
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
            removeCamera()
        }
    }

    /**
     * A change in flash or devicePosition reopens the camera, cutting any recording with an error
     * event. Any other change only repositions. Missing keys compare as "auto" and "back", so a
     * quality-only change does not reopen the camera.
     */
    fun updateCamera(params: JSONObject) {
        val flash = params.optString("flash", "auto")
        val lastFlash = curParams.optString("flash", "auto")
        val lastPosition = curParams.optString("devicePosition", "back")
        val position = params.optString("devicePosition", "back")
        if (flash != lastFlash || lastPosition != position) {
            if (cameraState == STATE_RECORDING) {
                // The state leaves RECORDING before stopping, so the max-duration listener ignores
                // this stop.
                cameraState = STATE_PREVIEW
                stopRecord(takePhotoCallback)
                videoFile?.let { videoFile ->
                    val thumnailFile = createThumbnail(videoFile)
                    notifyCameraRecordError(
                        "due to the need to update camera settings, the ongoing video recording will be stopped",
                        "mafile://" + videoFile.name,
                        "mafile://" + thumnailFile.name
                    )
                }
            }
            releaseCamera()
            showCamera(params)
        } else {
            makePosition(params)
        }
        curParams = params
    }

    /**
     * Stops the recorder and always releases it through finally. An IllegalStateException from
     * stop fails the callback when one is given.
     */
    private fun stopRecord(callback: MacleJsCallback?) {
        try {
            mediaRecorder?.stop()
        } catch (e: IllegalStateException) {
            callback?.fail(JSONObject().put("errMsg", "stopRecord: fail"))
        } finally {
            releaseMediaRecorder()
        }
    }

    /**
     * Public stop request. It fails unless the state is RECORDING; otherwise it stops, returns to
     * preview and answers with the video and thumbnail paths.
     */
    fun stopRecord(jsonObject: JSONObject, callback: MacleJsCallback?) {
        if (cameraState != STATE_RECORDING) {
            callback?.fail(
                JSONObject().put(
                    "errMsg",
                    "stopRecord:fail, camera is not recording, can not stop record now"
                )
            )
            return
        }
        stopRecord(callback)
        cameraState = STATE_PREVIEW
        videoFile?.let {
            val thumbnail = createThumbnail(it)
            val output = JSONObject()
            output.put("errMsg", "stopRecord: ok")
            output.put("tempVideoPath", "mafile://" + videoFile?.name)
            output.put("tempThumbPath", "mafile://" + thumbnail.name)
            callback?.success(output)
        }
    }

    companion object {
        /**
         * Minimum gap in milliseconds between accepted photo captures, checked in takePicture.
         */
        const val TAKE_PHOTO_MIN_INTERVAL = 3000
        const val TAG = "MaCamera"
        private const val ORIENTATION_CYCLE = 360

        /**
         * Type codes that select the file name and extension in getOutputMediaFile.
         */
        const val MEDIA_TYPE_IMAGE = 1
        const val MEDIA_TYPE_VIDEO = 2

        const val STATE_REMOVE = -1        // init state
        const val STATE_PREVIEW = 0             // previewing
        const val STATE_FROZEN = 1              // preview frozen
        const val STATE_RECORDING = 2          // recording mode
    }
}
