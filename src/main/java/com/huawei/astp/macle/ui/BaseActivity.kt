/*
 * Base activity that applies the app language on creation and registers activity-result launchers
 * that subclasses and helpers can start. Each launcher's callback hands its result to a utility or
 * to ListenerRegistry rather than handling it here.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.huawei.astp.macle.api.ScanCodeApi
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.util.ChooseImageUtil
import com.huawei.astp.macle.util.ContactChooser
import com.huawei.astp.macle.util.LocaleUtil
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied to both the activity and the application context, after super.onCreate has run.
        LocaleUtil.applyAppLanguage(this)
        LocaleUtil.applyAppLanguage(applicationContext)
    }

    /**
     * launchers registered with registerForActivityResult, each passing its result to the matching handler
     */
    val takePicture =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult: ActivityResult ->
            ChooseImageUtil.onCameraResult(this, activityResult.resultCode)
        }

    /**
     * All launchers are created as property initializers, which run during construction, before
     * the activity is started, as registerForActivityResult requires.
     */
    val chooseAlbum = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult ->
        ChooseImageUtil.onAlbumResult(this, activityResult.resultCode, activityResult.data)
    }

    val chooseContact = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult ->
        ContactChooser.onActivityResult(this, activityResult.resultCode, activityResult.data)
    }

    val scan = registerForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        ScanCodeApi.handleScanResult(result)
    }

    val locationSetting =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result is ignored; returning from the location settings screen only notifies the
            // stop listeners.
            ListenerRegistry.notifyStopListeners()
        }

    /**
     * The bluetooth and multiStartMiniProgram launchers both forward the whole ActivityResult to
     * ListenerRegistry.dispatchActivityResult, so that registry decides who receives it.
     */
    val bluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        ListenerRegistry.dispatchActivityResult(result)
    }

    val multiStartMiniProgram = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        Log.d("navigateToMiniProgram","resutl start "+result.resultCode)
        ListenerRegistry.dispatchActivityResult(
            result
        )
    }
}
