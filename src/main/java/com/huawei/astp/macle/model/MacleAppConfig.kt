/*
 * Carries the host app's settings for the mini-app SDK: server and report endpoints, limits, exit
 * behaviour, logging switch, menu, capsule and navigation-bar customisation, and the event handler
 * class. The class is Parcelable, so it can travel inside an Intent or Bundle, including between
 * processes. writeToParcel fixes a field order that CREATOR.createFromParcel must read back in
 * exactly the same sequence. equals, hashCode and toString are written out by hand and cover all
 * fifteen constructor properties.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.huawei.astp.macle.sdk.CapsuleTheme
import com.huawei.astp.macle.sdk.MacleMenuItem
import com.huawei.astp.macle.sdk.MiniAppExitMode
import com.huawei.astp.macle.sdk.NavigationBarCustom
import com.huawei.astp.macle.sdk.v2.CapsuleCustom
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler

/**
 * Every property has a default, so callers can set only what they need. menuItems and
 * capsuleThemes are exposed as read-only List, even though their defaults are mutable lists.
 */
data class MacleAppConfig(
    var serverUrl: String = "",
    var serverPort: Int = 7000,
    var reportServerUrl: String = "",
    var reportServerPort: Int = 7000,
    var fwkAddress: String = "",
    var miniAppMaxNumber: Int = 5,
    var useMultiProcess: Boolean = false,
    var miniAppExitMode: MiniAppExitMode = MiniAppExitMode.Exit,
    var defaultLogo: Int = -1,
    /**
     * Macle enable log reporting switch
     */
    var logReportSwitch: Boolean = false,
    val menuItems: List<MacleMenuItem> = mutableListOf(),
    val capsuleThemes: List<CapsuleTheme> = mutableListOf(),
    var capsuleCustom: CapsuleCustom = CapsuleCustom(emptyList(), emptyMap()),
    var navigationBarCustom: NavigationBarCustom = NavigationBarCustom(-1, -1),
    var macleEventHandler: Class<out DefaultMacleEventHandler> = DefaultMacleEventHandler::class.java
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two configs are equal only when all fifteen properties match. The lists compare element by
     * element, and macleEventHandler compares as a Class object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MacleAppConfig) return false

        if (serverUrl != other.serverUrl) return false
        if (serverPort != other.serverPort) return false
        if (reportServerUrl != other.reportServerUrl) return false
        if (reportServerPort != other.reportServerPort) return false
        if (fwkAddress != other.fwkAddress) return false
        if (miniAppMaxNumber != other.miniAppMaxNumber) return false
        if (useMultiProcess != other.useMultiProcess) return false
        if (miniAppExitMode != other.miniAppExitMode) return false
        if (defaultLogo != other.defaultLogo) return false
        if (logReportSwitch != other.logReportSwitch) return false
        if (menuItems != other.menuItems) return false
        if (capsuleThemes != other.capsuleThemes) return false
        if (capsuleCustom != other.capsuleCustom) return false
        if (navigationBarCustom != other.navigationBarCustom) return false
        if (macleEventHandler != other.macleEventHandler) return false

        return true
    }

    /**
     * Each step multiplies the running value by 31 and adds the next field's hash; booleans
     * contribute 1 or 0. For example, if serverUrl hashes to h, then after serverPort 7000 the
     * result is 31*h + 7000. Int overflow simply wraps around. Any field added to equals must also
     * be added here, or equal objects could get different hashes.
     */
    override fun hashCode(): Int {
        var result = serverUrl.hashCode()
        result = 31 * result + serverPort
        result = 31 * result + reportServerUrl.hashCode()
        result = 31 * result + reportServerPort
        result = 31 * result + fwkAddress.hashCode()
        result = 31 * result + miniAppMaxNumber
        result = 31 * result + (if (useMultiProcess) 1 else 0)
        result = 31 * result + miniAppExitMode.hashCode()
        result = 31 * result + defaultLogo
        result = 31 * result + (if (logReportSwitch) 1 else 0)
        result = 31 * result + menuItems.hashCode()
        result = 31 * result + capsuleThemes.hashCode()
        result = 31 * result + capsuleCustom.hashCode()
        result = 31 * result + navigationBarCustom.hashCode()
        result = 31 * result + macleEventHandler.hashCode()
        return result
    }

    override fun toString(): String {
        return "MacleAppConfig(serverUrl=$serverUrl, serverPort=$serverPort, reportServerUrl=$reportServerUrl, reportServerPort=$reportServerPort, fwkAddress=$fwkAddress, miniAppMaxNumber=$miniAppMaxNumber, useMultiProcess=$useMultiProcess, miniAppExitMode=$miniAppExitMode, defaultLogo=$defaultLogo, logReportSwitch=$logReportSwitch, menuItems=$menuItems, capsuleThemes=$capsuleThemes, capsuleCustom=$capsuleCustom, navigationBarCustom=$navigationBarCustom, macleEventHandler=$macleEventHandler)"
    }

    /**
     * The write order here is the wire format. Reordering, adding or removing a write without the
     * same change in createFromParcel shifts every later read onto the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(serverUrl)
        parcel.writeInt(serverPort)
        parcel.writeString(reportServerUrl)
        parcel.writeInt(reportServerPort)
        parcel.writeString(fwkAddress)

        parcel.writeInt(miniAppMaxNumber)
        parcel.writeInt(if (useMultiProcess) 1 else 0)
        // The enum is stored by its constant name, so renaming a MiniAppExitMode constant makes
        // older parcels fail in valueOf on read.
        parcel.writeString(miniAppExitMode.name) // Enum as String
        parcel.writeInt(defaultLogo)
        parcel.writeInt(if (logReportSwitch) 1 else 0)

        // The count tells the reader how many readParcelable calls to make. Two menu items are
        // written as the int 2, followed by two parcelables.
        parcel.writeInt(menuItems.size)  // Write the size first
        menuItems.forEach { parcel.writeParcelable(it, flags) }

        parcel.writeInt(capsuleThemes.size)  // Write the size first
        capsuleThemes.forEach { parcel.writeParcelable(it, flags) }

        // writeParcelable also stores the object's class name, so the reader can find the matching
        // creator through a class loader.
        parcel.writeParcelable(capsuleCustom, flags)
        parcel.writeParcelable(navigationBarCustom, flags)
        // A Class object is Serializable, so the handler type travels as a serialized class
        // reference, not as an instance.
        parcel.writeSerializable(macleEventHandler)
    }

    // Creator to generate the Parcel-based object
    companion object CREATOR : Parcelable.Creator<MacleAppConfig> {
        override fun createFromParcel(parcel: Parcel): MacleAppConfig {

            // The writer never writes a null string here, so !! only fails if the parcel is out of
            // step with writeToParcel.
            val serverUrl = parcel.readString()!!
            val serverPort = parcel.readInt()
            val reportServerUrl = parcel.readString()!!
            val reportServerPort = parcel.readInt()
            val fwkAddress = parcel.readString()!!

            val miniAppMaxNumber = parcel.readInt()
            // Any non-zero int reads as true, matching the 1/0 written for booleans.
            val useMultiProcess = parcel.readInt() != 0
            // valueOf throws IllegalArgumentException when the stored name is not a current
            // constant.
            val miniAppExitMode = MiniAppExitMode.valueOf(parcel.readString()!!) // Reading Enum as String
            val defaultLogo = parcel.readInt()
            val logReportSwitch = parcel.readInt() != 0

            val menuItemSize = parcel.readInt()
            // readParcelable returns a nullable value, so elements are collected as nullable and
            // cast to non-null lists when the object is built.
            val menuItems = mutableListOf<MacleMenuItem?>()
            for (index in 0 until menuItemSize) {
                // This class's loader is passed so that readParcelable can resolve the SDK's
                // Parcelable classes, including in another process.
                menuItems.add(parcel.readParcelable(MacleAppConfig::class.java.classLoader))
            }

            val capsuleThemeSize = parcel.readInt()
            val capsuleThemes = mutableListOf<CapsuleTheme?>()
            for (index in 0 until capsuleThemeSize) {
                val capsuleTheme = parcel.readParcelable<CapsuleTheme>(MacleAppConfig::class.java.classLoader)
                capsuleThemes.add(capsuleTheme)
            }

            val capsuleCustom = parcel.readParcelable<CapsuleCustom>(MacleAppConfig::class.java.classLoader)
            val navigationBarCustom = parcel.readParcelable<NavigationBarCustom>(MacleAppConfig::class.java.classLoader)
            // The read value is cast back to a handler class type. The cast does not check the
            // type argument at runtime.
            val macleEventHandler = parcel.readSerializable() as Class<out DefaultMacleEventHandler>

            // The arguments are positional and follow the constructor's declaration order, which
            // here matches the read order.
            return MacleAppConfig(
                serverUrl,
                serverPort,
                reportServerUrl,
                reportServerPort,
                fwkAddress,
                miniAppMaxNumber,
                useMultiProcess,
                miniAppExitMode,
                defaultLogo,
                logReportSwitch,
                menuItems as List<MacleMenuItem>,
                capsuleThemes as List<CapsuleTheme>,
                capsuleCustom!!,
                navigationBarCustom!!,
                macleEventHandler
            )
        }

        /**
         * Parcelable arrays start filled with nulls; the framework fills in each slot later.
         */
        override fun newArray(size: Int): Array<MacleAppConfig?> {
            return arrayOfNulls(size)
        }
    }
}
