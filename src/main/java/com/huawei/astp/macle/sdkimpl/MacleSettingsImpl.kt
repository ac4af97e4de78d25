/*
 * Holds the host's SDK settings as private vars with defaults, exposes them through MacleSettings
 * get and set pairs, and carries them across processes as a Parcelable. A Parcel has no field
 * names, so writeToParcel and SettingsCreator.createFromParcel must handle the same fields in the
 * same order, and a new field has to go into both at matching positions. Only the exit mode and
 * operating log setters do more than assign.
 */
package com.huawei.astp.macle.sdkimpl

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
 * Every one of the eleven parameters has a default, so MacleSettingsImpl() yields usable settings;
 * the parcel creator passes all eleven by name.
 */
class MacleSettingsImpl(
    private var useMultiProcess: Boolean = false,
    private var miniAppMaxNumber: Int = 5,
    private var miniAppDefaultLogo: Int = -1,
    private var menuItems: List<MacleMenuItem> = emptyList(),
    private var miniAppExitMode: MiniAppExitMode = MiniAppExitMode.Exit,
    private var capsuleThemes: List<CapsuleTheme> = emptyList(),
    private var navigationBarCustom: NavigationBarCustom = NavigationBarCustom(-1, -1),
    private var reportCustom: ReportCustom = ReportCustom(0),
    private var enableHybridCache: Boolean = true,
    private var maxOperatingLogNum: Int = 50,
    private var maxBiLogNum: Int = 100
) : MacleSettings {
    // The fields are private and read and written through the MacleSettings getters and setters,
    // which a Kotlin property cannot override.
    override fun getUseMultiProcess() = useMultiProcess
    override fun setUseMultiProcess(useMultiProcess: Boolean) { this.useMultiProcess = useMultiProcess }
    override fun getMiniAppMaxNumber() = miniAppMaxNumber
    override fun setMiniAppMaxNumber(miniAppMaxNumber: Int) { this.miniAppMaxNumber = miniAppMaxNumber }
    override fun getMiniAppDefaultLogo() = miniAppDefaultLogo
    override fun setMiniAppDefaultLogo(miniAppDefaultLogo: Int) { this.miniAppDefaultLogo = miniAppDefaultLogo }
    override fun getMenuItems() = menuItems
    override fun setMenuItems(menuItems: List<MacleMenuItem>) { this.menuItems = menuItems }
    override fun getCapsuleThemes() = capsuleThemes
    override fun setCapsuleThemes(capsuleThemes: List<CapsuleTheme>) { this.capsuleThemes = capsuleThemes }
    override fun getNavigationBarCustom() = navigationBarCustom
    override fun setNavigationBarCustom(navigationBarCustom: NavigationBarCustom) { this.navigationBarCustom = navigationBarCustom }
    override fun getReportCustom() = reportCustom
    override fun setReportCustom(reportCustom: ReportCustom) { this.reportCustom = reportCustom }
    override fun getEnableHybridCache() = enableHybridCache
    override fun setEnableHybridCache(isEnableHybridCache: Boolean) { this.enableHybridCache = isEnableHybridCache }
    override fun getMaxBiLogNum() = maxBiLogNum
    /**
     * Accepts any value, with no lower bound like the one setMaxOperatingLogNum applies.
     */
    override fun setMaxBiLogNum(maxBiLogNum: Int) { this.maxBiLogNum = maxBiLogNum }
    override fun getMiniAppExitMode() = miniAppExitMode
    override fun getMaxOperatingLogNum() = maxOperatingLogNum

    /**
     * The constructor writes the field directly, so a Hide passed to it is not logged.
     */
    override fun setMiniAppExitMode(exitMode: MiniAppExitMode) {
        // logs the call site that switches to hide mode
        if (exitMode == MiniAppExitMode.Hide) {
            // The Throwable is built only to capture the current stack as text; nothing is thrown.
            Log.d("EXIT", Log.getStackTraceString(Throwable()))
        }
        miniAppExitMode = exitMode
    }

    /**
     * The constructor writes the field directly, so a constructor or parcel value below 50 is
     * kept. Only later calls are checked.
     */
    override fun setMaxOperatingLogNum(maxOperatingLogNum: Int) {
        // Example: 49 is logged and rejected, leaving the old value; 50 is stored.
        if (maxOperatingLogNum < 50) {
            Log.e("MacleSetting", "maxOperatingLogNum must larger than 50")
            return
        }
        this.maxOperatingLogNum = maxOperatingLogNum
    }

    /**
     * No file descriptors are written, so the contents mask is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Booleans go out as ints 1 or 0; the reader treats any nonzero int as true.
        out.writeInt(if (this.useMultiProcess) 1 else 0)
        out.writeInt(this.miniAppMaxNumber)
        out.writeInt(this.miniAppDefaultLogo)
        run {
            // Each list is written as its size followed by its items, so two menu items give 2,
            // item, item, and the reader knows how many to read.
            out.writeInt(this.menuItems.size)
            for (v in this.menuItems) out.writeParcelable(v, flags)
        }
        // The enum travels as its constant name and is rebuilt with valueOf, which throws on a
        // name it does not know.
        out.writeString(this.miniAppExitMode.name)
        out.writeInt(this.capsuleThemes.size)
        for (v in this.capsuleThemes) out.writeParcelable(v, flags)
        // Nested Parcelables are written with their class, so reading them back needs a class
        // loader.
        out.writeParcelable(this.navigationBarCustom, flags)
        out.writeParcelable(this.reportCustom, flags)

        out.writeInt(if (this.enableHybridCache) 1 else 0)
        out.writeInt(this.maxOperatingLogNum)
        out.writeInt(this.maxBiLogNum)
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    class SettingsCreator : Parcelable.Creator<MacleSettingsImpl> {
        override fun createFromParcel(`in`: Parcel): MacleSettingsImpl {
            // Kotlin evaluates named arguments in the order written, which here matches the write
            // order; moving one argument would misread every field after it.
            return MacleSettingsImpl(
                useMultiProcess = `in`.readInt() != 0,
                miniAppMaxNumber = `in`.readInt(),
                miniAppDefaultLogo = `in`.readInt(),
                menuItems = mutableListOf<MacleMenuItem>().apply {

                    // The count read first sets the number of items; the !! throws if an item
                    // comes back null.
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

        /**
         * Lets Android allocate typed arrays of this Parcelable, all entries null.
         */
        override fun newArray(size: Int): Array<MacleSettingsImpl?> {
            return arrayOfNulls<MacleSettingsImpl>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MacleSettingsImpl> = SettingsCreator()
    }
}
