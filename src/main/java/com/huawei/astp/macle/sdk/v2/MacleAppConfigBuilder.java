/*
 * Fills one MacleAppConfig through chained setters and returns that same object from build. The
 * constructor is private, so the static builder field is the only instance and every caller shares
 * one config. Values set by earlier calls persist, the list setters append, and each build call
 * returns the same object rather than a copy.
 */
package com.huawei.astp.macle.sdk.v2;

import com.huawei.astp.macle.model.MacleAppConfig;
import com.huawei.astp.macle.sdk.CapsuleTheme;
import com.huawei.astp.macle.sdk.MacleMenuItem;
import com.huawei.astp.macle.sdk.MiniAppExitMode;
import com.huawei.astp.macle.sdk.NavigationBarCustom;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;

import java.util.List;

public class MacleAppConfigBuilder {

    private final MacleAppConfig config;

    public static final MacleAppConfigBuilder builder = new MacleAppConfigBuilder();

    private MacleAppConfigBuilder() {
        this.config = new MacleAppConfig();
    }

    /**
     * Returns the live config, so setters called after build still change the object already
     * handed out.
     */
    public MacleAppConfig build() {
        return config;
    }

    public MacleAppConfigBuilder withMiniAppMaxNumber(Integer miniAppMaxNumber) {
        config.setMiniAppMaxNumber(miniAppMaxNumber);
        return this;
    }

    public MacleAppConfigBuilder withMiniAppExitMode(MiniAppExitMode miniAppExitMode) {
        config.setMiniAppExitMode(miniAppExitMode);
        return this;
    }

    public MacleAppConfigBuilder withDefaultLogo(Integer defaultLogo) {
        config.setDefaultLogo(defaultLogo);
        return this;
    }

    public MacleAppConfigBuilder withUseMultiProcess(Boolean useMultiProcess) {
        config.setUseMultiProcess(useMultiProcess);
        return this;
    }

    /**
     * Ignores its argument and leaves the config unchanged; it only returns the builder for
     * chaining.
     */
    @Deprecated
    public MacleAppConfigBuilder withMaxOperatingLogNum(int maxOperatingLogNum) {
        return this;
    }

    @Deprecated
    public MacleAppConfigBuilder withMaxBiLogNum(int maxBiLogNum) {
        return this;
    }

    public MacleAppConfigBuilder withLogReportSwitch(Boolean logReportSwitch) {
        config.setLogReportSwitch(logReportSwitch);
        return this;
    }

    public MacleAppConfigBuilder withNavigationBarCustom(NavigationBarCustom navigationBarCustom) {
        config.setNavigationBarCustom(navigationBarCustom);
        return this;
    }

    /**
     * Appends rather than replaces: two calls with two items each leave four items in the config.
     */
    public MacleAppConfigBuilder withMenuItems(List<MacleMenuItem> menuItems) {
        config.getMenuItems().addAll(menuItems);
        return this;
    }

    /**
     * Appends in the same way as withMenuItems, so themes accumulate across calls on the shared
     * builder.
     */
    public MacleAppConfigBuilder withCapsuleThemes(List<CapsuleTheme> capsuleThemes) {
        config.getCapsuleThemes().addAll(capsuleThemes);
        return this;
    }

    /**
     * Stores the class, not an instance; MacleClient.init creates the handler from it through its
     * no-argument constructor.
     */
    public MacleAppConfigBuilder withMacleEventHandler(Class<? extends DefaultMacleEventHandler> macleEventHandler) {
        config.setMacleEventHandler(macleEventHandler);
        return this;
    }

    public MacleAppConfigBuilder withCapsuleCustom(CapsuleCustom capsuleCustom) {
        config.setCapsuleCustom(capsuleCustom);
        return this;
    }

    public MacleAppConfigBuilder withFwkAddress(String fwkAddress) {
        config.setFwkAddress(fwkAddress);
        return this;
    }

    /**
     * Stores the host string through setServerUrl; the port is set separately by withServerPort.
     */
    public MacleAppConfigBuilder withServerHost(String serverUrl) {
        config.setServerUrl(serverUrl);
        return this;
    }

    public MacleAppConfigBuilder withServerPort(Integer serverPort) {
        config.setServerPort(serverPort);
        return this;
    }

    /**
     * As with withServerHost, the host goes through setReportServerUrl and the port is set by
     * withReportServerPort.
     */
    public MacleAppConfigBuilder withReportServerHost(String reportServerHost) {
        config.setReportServerUrl(reportServerHost);
        return this;
    }

    public MacleAppConfigBuilder withReportServerPort(Integer reportServerPort) {
        config.setReportServerPort(reportServerPort);
        return this;
    }


}
