/*
 * Hosts a camera barcode scanner through a CaptureManager bound to the layout's
 * DecoratedBarcodeView, plus an album button that decodes a QR code from a picked image. Each
 * lifecycle and permission callback is forwarded to captureManager, so onCreate must have created
 * it first. The album path runs handleAlbumChooseClicked, then a scope check by the host app's
 * engine, then permissionAuthAllow, which grants or requests storage permission, and ends in the
 * image chooser. The picker result reaches scanFromAlbumCallback, which reports through
 * ScanCodeApi's static reportSuccess, reportFailure and setScanning.
 */
package com.huawei.astp.macle.ui

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.AlbumScanCallback
import com.huawei.astp.macle.api.ScanCodeApi
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.util.BitmapUtil
import com.huawei.astp.macle.util.ChooseImageUtil
import com.huawei.astp.macle.util.PermissionUtil
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.json.JSONObject

class ScanCodeActivity : BaseActivity() {

    private val TAG = "ScanCodeActivity"
    /**
     * Assigned in onCreate; onPause, onResume, onDestroy, onSaveInstanceState and
     * onRequestPermissionsResult all use it, so none may run before onCreate.
     */
    private lateinit var captureManager: CaptureManager

    private lateinit var bvBarcode: DecoratedBarcodeView
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initWindow()
        setContentView(R.layout.activity_scan_qrcode)
        initToolbar()
        bvBarcode = findViewById(R.id.bv_barcode)
        captureManager = CaptureManager(this, bvBarcode)
        captureManager.initializeFromIntent(intent, savedInstanceState)
        // Starts camera decoding, whose result CaptureManager handles itself; only the album path
        // reports through ScanCodeApi.
        captureManager.decode()
        val albumImageView = findViewById<ImageView>(R.id.album)
        // Defaults to false when the extra is missing, so the album button shows unless the caller
        // asks for camera-only.
        val onlyScanFromCamera = intent.getBooleanExtra("onlyFromCamera", false)
        if (onlyScanFromCamera) {
            albumImageView.visibility = View.GONE
        }
        albumImageView.setOnClickListener() {
            Log.d(TAG, "scan code choose from album clicked!")
            handleAlbumChooseClicked()
        }
    }

    private fun handleAlbumChooseClicked() {
        // first request album permission
        val activityToScan = intent.getStringExtra("hostActivity") ?: ""
        val app = ActivityAppRegistry.getApp(activityToScan) ?: run {
            Log.e(TAG, "get app failed. return")
            return
        }
        val engine = app.engine ?: run {
            Log.e(TAG, "get engine failed. return")
            return
        }
        val ScopePhotosAlbums = "scope.photosAlbums"
        // Passes this activity as the host for any prompt. Success continues to the storage check;
        // failure reports a fixed message but leaves the scanner open and the scanning flag
        // unchanged.
        engine.permissionManager.queryScopeAuthInActivity(ScopePhotosAlbums, object : MacleCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                permissionAuthAllow()
            }

            override fun onFail(result: JSONObject) {
                ScanCodeApi.reportFailure("permission auth failed")
            }
        }, this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The barcode view sees key events first; default handling such as back runs only when it
        // does not consume them.
        return bvBarcode.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        captureManager.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        Log.d(TAG, "request permission callback in ScancodeActivity")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // CaptureManager needs the result for its camera permission request.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Also resolves a pending PermissionUtil callback for this request code, such as the
        // storage request made in permissionAuthAllow.
        PermissionUtil.getCallback(requestCode)?.callback(permissions, grantResults)
    }

    private fun initToolbar() {
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // The bar is non-null after setSupportActionBar; the title is blanked and the up arrow
        // simply finishes the activity.
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mToolbar.setNavigationOnClickListener { finish() }
    }

    private fun initWindow() {
        // 设置状态栏为透明
        window.attributes.flags = window.attributes.flags
            .or(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    private fun permissionAuthAllow() {
        // If storage permission is already held, the chooser opens at once. Otherwise it is
        // requested and the grant is re-checked; a denial reports the localized message.
        if (PermissionUtil.hasPermissions(this, PermissionUtil.getStoragePermissions())) {
            ChooseImageUtil.chooseImages(this, false, callback = scanFromAlbumCallback)
        } else {
            MacleSdk.env().eventHandler.requestPermission(this, PermissionUtil.getStoragePermissions()) { permissions, grantResults ->
                if (PermissionUtil.checkPermissionGrantResult(
                        this,
                        permissions,
                        grantResults,
                        getString(R.string.storagePermission),
                    )
                ) {
                    ChooseImageUtil.chooseImages(this, false, callback = scanFromAlbumCallback)
                } else {
                    val errorMsg = getString(R.string.albumPermissionDenied)
                    ScanCodeApi.reportFailure(errorMsg)
                }
            }
        }
    }

    /**
     * A singleton shared by all instances, so it gets the activity as an argument.
     */
    object scanFromAlbumCallback : AlbumScanCallback {
        override fun success(imageUris: ArrayList<Uri>, activity: Activity) {
            // Only the first picked image is used. A null path leaves the bitmap null.
            val path = BitmapUtil.getPath(activity, imageUris[0])
            val bitmap: Bitmap? = path?.let { BitmapUtil.decodeSampledFile(it) }
            bitmap.let {
                // A null result shows a toast and keeps the activity open, so the user can pick
                // again or use the camera.
                val result = BitmapUtil.decodeQrCode(bitmap)
                result?.let {
                    // The format is always reported as QR_CODE, whatever the decoder found.
                    ScanCodeApi.reportSuccess(result.text, "QR_CODE")
                    ScanCodeApi.setScanning(false)
                    activity.finish()
                } ?: run {
                    val text = activity.getString(R.string.QRCodeNotFound)
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
                }
            }

        }

        override fun fail(errMsg: String) {
            // Messages containing "cancel" are dropped, so backing out of the picker keeps the
            // scanner open and reports nothing.
            if (!errMsg.contains("cancel")) {
                ScanCodeApi.reportFailure(errMsg)
                ScanCodeApi.setScanning(false)
            }
        }
    }
}
