/*
 * Shows a modal error dialog after a mini program launch fails, built from the intent extras
 * errorCode, appId, appVersion, exceptionType and originIntent. Retry restarts the stored
 * originIntent and records one more attempt with AppLaunchRetryManager. Exit clears that count,
 * then reports the failure to PerformanceLogger and through CallbackUtil. The retry button is
 * shown only while the app's retry count is below the SDK's maxRetryTimes setting.
 */
package com.huawei.astp.macle.ui

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.log.performance.PerformanceLogger
import com.huawei.astp.macle.manager.AppLaunchRetryManager
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.SdkErrorEnum
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.CallbackUtil
import com.huawei.astp.macle.util.DisplayUtil

class ReOpenDialogActivity: BaseActivity()  {

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no errorCode extra the code falls back to download failed, which selects both the
        // download-fail message and the check-and-retry tip.
        var callbackErrorCode = intent.getIntExtra("errorCode", CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.value)
        val appId = intent.getStringExtra("appId")
        val appVersion = intent.getStringExtra("appVersion") ?: ""

        // A null or empty appId closes the activity without a dialog, which is what makes the
        // appId!! below non-null.
        if (TextUtils.isEmpty(appId)) {
            finish()
            return
        }

        val dialogContent = getErrorMessage(callbackErrorCode)

        val appLaunchRetryCount = AppLaunchRetryManager.getRetryCount(appId!!)
        // For example, with maxRetryTimes 3, counts 0, 1 and 2 show the retry button and a count
        // of 3 hides it.
        val reTryButtonVisibility = appLaunchRetryCount < SdkInstanceHolder.getInstance().settings().maxRetryTimes

        var dialogMessage = dialogContent
        if (reTryButtonVisibility) {
            val retryTipsId = if (callbackErrorCode == CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.value)
                R.string.macle_check_and_retry else R.string.macle_please_retry
            val retryTips = getString(retryTipsId)
            // The tip is appended only when retry is offered, and the callback below still
            // receives the bare dialogContent.
            dialogMessage = "$dialogContent, $retryTips"
        }

        val dialog = Dialog(this, R.style.MacleDialogTheme)
        // inflate the dialogview
        val view = View.inflate(this, R.layout.macle_reopen_dialog, null)
        view.findViewById<TextView>(R.id.dialog_message).text = dialogMessage

        // The separator is hidden together with the retry button, leaving the exit button on its
        // own.
        if (!reTryButtonVisibility) {
            view.findViewById<Button>(R.id.macle_retry_btn).visibility = View.GONE
            view.findViewById<View>(R.id.macle_separate_line).visibility = View.GONE
        }

        // The retry runs before finish(), because retry() reads originIntent from this activity's
        // intent.
        view.findViewById<Button>(R.id.macle_retry_btn).setOnClickListener {
            retry(appId)
            dialog.dismiss()
            finish()
        }
        view.findViewById<Button>(R.id.macle_exit_btn).setOnClickListener {
            exit(appId)
            dialog.dismiss()

            // When no exceptionType extra is given, the failure is reported as
            // OTHER_SDK_EXCEPTION.
            val failedProcess = intent.getStringExtra("exceptionType")
            PerformanceLogger.reportStartFailure(appId, appVersion, null,
                callbackErrorCode, SdkInstanceHolder.getInstance().getContext().packageName,
                failedProcess ?: SdkErrorEnum.OTHER_SDK_EXCEPTION.value)
            CallbackUtil.reportAppStartResult(appId,
                callbackErrorCode, dialogContent, false)
            finish()
        }

        dialog.setContentView(view)


        // Dialog window
        val wl = dialog.window

        if (null != wl) {
            // Set dialog gravity to center
            wl.setGravity(Gravity.CENTER)

        }

        // Set dialog width and height
        val config = this.resources.configuration
        // In portrait the dialog spans the full width with 40dp side padding on the decor view; in
        // landscape it has a fixed width of 290dp.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait
            if (null != wl) {
                wl.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
            if (null != wl) {
                wl.decorView?.setPadding(DisplayUtil.dpToPx(this, 40.0), 0, DisplayUtil.dpToPx(this, 40.0), 0)
            }
        } else {
            // Landscape
            if (null != wl) {
                wl.setLayout(DisplayUtil.dpToPx(this, 290.0), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }

        // Neither outside touches nor the back key close the dialog, so the two buttons are the
        // only way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // show dialog
        dialog.show()
    }

    /**
     * Zip-invalid and unzip-fail share one message, and any code not listed falls back to the
     * download-fail text.
     */
    private fun getErrorMessage(errorCode: Int) : String {
        val dialogContentId = when (errorCode) {
            CallbackCodeEnum.MINI_PROGRAM_ZIP_INVALID.value,
            CallbackCodeEnum.MINI_PROGRAM_UNZIP_FAIL.value
            -> R.string.macle_mini_program_unzip_fail
            CallbackCodeEnum.MINI_PROGRAM_SIGN_CHECK_FAIL.value -> R.string.macle_mini_program_sign_check_fail
            CallbackCodeEnum.APP_FILE_ERROR.value -> R.string.macle_app_file_error
            else -> R.string.macle_download_fail
        }
        return  getString(dialogContentId)
    }

    private fun retry( appId: String) {
        // From API 33 the typed getParcelableExtra overload is used; older versions use the
        // deprecated untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startActivity(intent.getParcelableExtra("originIntent", Intent::class.java))
        }else {
            @Suppress("DEPRECATION")
            startActivity(intent.getParcelableExtra("originIntent"))
        }
        AppLaunchRetryManager.recordRetry(appId)
    }

    /**
     * Resetting the count means the next failure of this app offers the full number of retries
     * again.
     */
    private fun exit(appId: String) {
        AppLaunchRetryManager.clearRetryCount(appId)
    }

}
