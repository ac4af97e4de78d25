/*
 * Assembles a MacleAppInfo by setting one field per call on an object created with the builder,
 * and build returns that object as is. Each new builder starts a fresh info. A later setter or
 * copy method overwrites any value set earlier for the same field.
 */
package com.huawei.astp.macle.sdk.v2;

import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.RsMiniInfo;

public class MacleAppInfoBuilder {

    private final MacleAppInfo appInfo;

    public MacleAppInfoBuilder() {
        this.appInfo = new MacleAppInfo();
    }

    /**
     * Returns the builder's own object, not a copy, so later with calls still alter it.
     */
    public MacleAppInfo build() {
        return appInfo;
    }

    public MacleAppInfoBuilder withAppId(String appId) {
        appInfo.setId(appId);
        return this;
    }

    public MacleAppInfoBuilder withAppInstanceId(String appInstanceId) {
        appInfo.setInstanceId(appInstanceId);
        return this;
    }

    public MacleAppInfoBuilder withVersion(String version) {
        appInfo.setVersion(version);
        return this;
    }

    public MacleAppInfoBuilder withLogo(String logo) {
        appInfo.setLogo(logo);
        return this;
    }

    public MacleAppInfoBuilder withPackageUrl(String packageUrl) {
        appInfo.setPackageUrl(packageUrl);
        return this;
    }

    public MacleAppInfoBuilder withAppStatus(String status) {
        appInfo.setStatus(status);
        return this;
    }

    public MacleAppInfoBuilder withSign(String sign) {
        appInfo.setSign(sign);
        return this;
    }

    public MacleAppInfoBuilder withQrcodeType(String qrcodeType) {
        appInfo.setQrCodeType(qrcodeType);
        return this;
    }

    public MacleAppInfoBuilder withAppName(String appName) {
        appInfo.setName(appName);
        return this;
    }

    public MacleAppInfoBuilder withExperience(Boolean experience) {
        appInfo.setExperience(experience);
        return this;
    }

    /**
     * Copies id, version, name, logo and status from the record. Instance id and package URL are
     * taken only when a main package exists; otherwise any values set earlier are kept.
     */
    public MacleAppInfoBuilder withRsMiniAppInfo(RsMiniAppInfo rmai) {
        appInfo.setId(rmai.getAppId());
        appInfo.setVersion(rmai.getVersion());
        appInfo.setName(rmai.getAppName());
        appInfo.setLogo(rmai.getAppLogo());
        appInfo.setStatus(rmai.getStatus());
        if (rmai.getMainPackage() != null) {
            appInfo.setInstanceId(rmai.getMainPackage().getMappVersionId());
            appInfo.setPackageUrl(rmai.getMainPackage().getUrl());
        }
        return this;
    }

    /**
     * Needs a non-null main package, because it is read without a check. Unlike withRsMiniAppInfo,
     * this always overwrites instance id and package URL.
     */
    public MacleAppInfoBuilder withRsMiniInfo(RsMiniInfo rmi) {
        appInfo.setId(rmi.getAppId());
        appInfo.setVersion(rmi.getVersion());
        appInfo.setName(rmi.getAppName());
        appInfo.setLogo(rmi.getAppLogo());
        appInfo.setInstanceId(rmi.getMainPackage().getMappVersionId());
        appInfo.setPackageUrl(rmi.getMainPackage().getUrl());
        appInfo.setStatus(rmi.getStatus());
        return this;
    }
}
