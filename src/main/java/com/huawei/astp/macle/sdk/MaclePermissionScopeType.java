/*
 * Lists the three kinds of authorization text a permission scope can use.
 */
package com.huawei.astp.macle.sdk;

public enum MaclePermissionScopeType {
    /**
     * 分类的本地授权文案
     * */
    PRESET,
    /**
     * 开发者自定义分类的授权文案
     * */
    CUSTOM,
    /**
     * 开发者自定义jsApi的个性化授权文案
     * */
    PRIVACY
}
