package com.huawei.astp.macle.sdkimpl

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.huawei.astp.macle.sdk.CapsuleTheme
import com.huawei.astp.macle.sdk.MacleMenuItem
import com.huawei.astp.macle.sdk.MacleSettings
import com.huawei.astp.macle.sdk.MiniAppExitMode
import com.huawei.astp.macle.sdk.NavigationBarCustom
import com.huawei.astp.macle.sdk.ReportCustom

/**
 * writeToParcel and createFromParcel must handle the fields in exactly the same order, or every
 * later field is read wrongly.
 */
class MacleSettingsImpl(
    override var useMultiProcess: Boolean = false,
    override var miniAppMaxNumber: Int = 5,
    override var miniAppDefaultLogo: Int = -1,
    override var menuItems: List<MacleMenuItem> = emptyList(),
    miniAppExitMode: MiniAppExitMode = MiniAppExitMode.Exit,
    override var capsuleThemes: List<CapsuleTheme> = emptyList(),
    override var navigationBarCustom: NavigationBarCustom = NavigationBarCustom(
        Color.WHITE,
        Color.WHITE
    ),
    override var reportCustom: ReportCustom = ReportCustom(0),
    override var enableHybridCache: Boolean = true,
    maxOperatingLogNum: Int = 50,
    override var maxBiLogNum: Int = 100
) : MacleSettings {
    /**
     * The initial value goes straight to the backing field, so a Hide passed to the constructor is
     * not logged.
     */
    override var miniAppExitMode: MiniAppExitMode = miniAppExitMode
        set(value) {
            // logs the call site that switches to hide mode
            if (value == MiniAppExitMode.Hide) {
                Log.d("EXIT", Log.getStackTraceString(Throwable()))
            }
            field = value
        }

    /**
     * The initializer skips the setter, so a constructor or parcel value below 50 is kept. Only
     * later assignments are checked.
     */
    override var maxOperatingLogNum: Int = maxOperatingLogNum
        set(value) {
            // Values under 50 are logged and ignored, and the old value stays; 50 itself is
            // accepted.
            if (value < 50) {
                Log.e("MacleSetting", "maxOperatingLogNum must larger than 50")
                return
            }
            field = value
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0, and each list as its size followed by its items.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (this.useMultiProcess) 1 else 0)
        out.writeInt(this.miniAppMaxNumber)
        out.writeInt(this.miniAppDefaultLogo)
        run {
            out.writeInt(this.menuItems.size)
            for (v in this.menuItems) out.writeParcelable(v, flags)
        }
        // Written by name; an unknown name makes valueOf throw IllegalArgumentException on read.
        out.writeString(this.miniAppExitMode.name)
        out.writeInt(this.capsuleThemes.size)
        for (v in this.capsuleThemes) out.writeParcelable(v, flags)
        out.writeParcelable(this.navigationBarCustom, flags)
        out.writeParcelable(this.reportCustom, flags)

        out.writeInt(if (this.enableHybridCache) 1 else 0)
        out.writeInt(this.maxOperatingLogNum)
        out.writeInt(this.maxBiLogNum)
    }

    class SettingsCreator : Parcelable.Creator<MacleSettingsImpl> {
        override fun createFromParcel(`in`: Parcel): MacleSettingsImpl {
            return MacleSettingsImpl(
                useMultiProcess = `in`.readInt() != 0,
                miniAppMaxNumber = `in`.readInt(),
                miniAppDefaultLogo = `in`.readInt(),
                menuItems = mutableListOf<MacleMenuItem>().apply {

                    // Reads the count, then that many items; a null item throws
                    // NullPointerException.
                    repeat(`in`.readInt()) {
                        add(`in`.readParcelable(MacleSettingsImpl::class.java.classLoader)!!)
                    }
                },
                miniAppExitMode = MiniAppExitMode.valueOf(`in`.readString()!!),
                capsuleThemes = mutableListOf<CapsuleTheme>().apply {

                    repeat(`in`.readInt()) {
                        add(`in`.readParcelable(MacleSettingsImpl::class.java.classLoader)!!)
                    }
                },
                navigationBarCustom = `in`.readParcelable(MacleSettingsImpl::class.java.classLoader)!!,
                reportCustom = `in`.readParcelable(MacleSettingsImpl::class.java.classLoader)!!,
                enableHybridCache = `in`.readInt() != 0,
                maxOperatingLogNum = `in`.readInt(),
                maxBiLogNum = `in`.readInt()
            )
        }

        override fun newArray(size: Int): Array<MacleSettingsImpl?> {
            return arrayOfNulls<MacleSettingsImpl>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MacleSettingsImpl> = SettingsCreator()
    }
}
