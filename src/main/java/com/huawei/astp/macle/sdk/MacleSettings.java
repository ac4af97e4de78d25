/*
 * Host-supplied configuration for the mini-app runtime, made Parcelable so it can be written to a
 * Parcel. Builder wraps a single MacleSettingsImpl, forwards each with-call to the matching setter
 * and returns itself for chaining. build hands out that same object, so with-calls made after
 * build still change the settings already returned.
 */
package com.huawei.astp.macle.sdk;

import android.os.Parcelable;

import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;

import java.util.List;

/**
 * MiniApp Settings
 */
public interface MacleSettings extends Parcelable {

    void setMaxBiLogNum(final int maxBiLogNum);

    void setMaxOperatingLogNum(final int maxOperatingLogNum);

    void setMiniAppDefaultLogo(final int miniAppDefaultLogo);

    void setEnableHybridCache(final boolean isEnableHybridCache);

    // 多进程配置项
    boolean getUseMultiProcess();

    void setUseMultiProcess(final boolean useMultiProcess);

    // 退出模式设置
    MiniAppExitMode getMiniAppExitMode();
    void setMiniAppExitMode(final MiniAppExitMode exitMode);

    /**
     * How often a failed start may be retried from its error dialog.
     */
    default int getMaxRetryTimes() {
        // Implementations that do not override this default allow three retries.
        return 3;
    }

    int getMaxBiLogNum();

    int getMaxOperatingLogNum();

    int getMiniAppDefaultLogo();

    /**
     * Returns a boxed Boolean, unlike the primitive parameter of its setter.
     */
    Boolean getEnableHybridCache();

    int getMiniAppMaxNumber();

    void setNavigationBarCustom(final NavigationBarCustom navigationBarCustom);

    NavigationBarCustom getNavigationBarCustom();

    void setCapsuleThemes(final List<CapsuleTheme> capsuleThemes);

    List<CapsuleTheme> getCapsuleThemes();

    void setReportCustom(final ReportCustom reportCustom);

    ReportCustom getReportCustom();
    
    void setMiniAppMaxNumber(final int miniAppMaxNumber);

    void setMenuItems(final List<MacleMenuItem> menuItems);

    List<MacleMenuItem> getMenuItems();

    class Builder {

        /**
         * The one settings object that all with-calls change and that build returns.
         */
        private final MacleSettings settings = new MacleSettingsImpl();

        public Builder withEnableHybridCache(boolean enableHybridCache) {
            settings.setEnableHybridCache(enableHybridCache);

            return this;
        }

        /**
         * 已废弃，设置不再生效
         * */
        @Deprecated
        public Builder withMaxBiLogNum(int maxBiLogNum) {

            return this;
        }

        /**
         * 已废弃，设置不再生效
         * */
        @Deprecated
        public Builder withMaxOperatingLogNum(int maxPerfLogNum) {
            return this;
        }

        public Builder withMiniAppDefaultLogo(int logo) {
            settings.setMiniAppDefaultLogo(logo);

            return this;
        }

        // 多进程配置项
        public Builder withUseMultiProcess(boolean useMultiProcess) {
            // MacleSdk.stopApp reads this flag back to choose between finishing the activity
            // remotely and stopping the app in process.
            settings.setUseMultiProcess(useMultiProcess);

            return this;
        }

        public Builder withMiniAppExitMode(MiniAppExitMode exitMode) {
            settings.setMiniAppExitMode(exitMode);

            return this;
        }

        public Builder withNavigationBarCustom(NavigationBarCustom navigationBarCustom) {
            settings.setNavigationBarCustom(navigationBarCustom);

            return this;
        }

        public Builder withCapsuleThemes(List<CapsuleTheme> capsuleThemes) {
            settings.setCapsuleThemes(capsuleThemes);

            return this;
        }

        public Builder withReportCustom(ReportCustom reportCustom) {
            settings.setReportCustom(reportCustom);
            return this;
        }

        public Builder withMenuItems(List<MacleMenuItem> menuItems) {
            settings.setMenuItems(menuItems);

            return this;
        }


        public Builder withMiniAppMaxNumber(int miniAppMaxNumber) {
            // The stored value can be read back through getMiniAppMaxNumber.
            settings.setMiniAppMaxNumber(miniAppMaxNumber);

            return this;
        }


        public MacleSettings build() {
            return settings;
        }
    }
}
