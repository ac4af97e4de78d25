package com.huawei.astp.macle;

import com.huawei.astp.macle.model.CallbackInfo;

// Callbacks that WorkService fans out to every registered process.
interface IMessageReceiver {
    void onActivityDestroy(String activityClassName);

    void finishActivity(String activityClassName);

    void updatePermissions(String activityClassName, String permissions);

    void callBackResult(String callbackKey, in CallbackInfo callbackInfo, boolean isSuccess);
}
