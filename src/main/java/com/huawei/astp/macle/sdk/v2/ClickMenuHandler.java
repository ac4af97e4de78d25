package com.huawei.astp.macle.sdk.v2;

import android.app.Activity;

/**
 * 小程序右上角监听
 */
public interface ClickMenuHandler {
    /**
     * 检测点击
     * @param activity
     * @param appId
     */
    void onClick(Activity activity, String appId);
}
