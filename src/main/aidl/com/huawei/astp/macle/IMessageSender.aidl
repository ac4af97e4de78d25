package com.huawei.astp.macle;

import com.huawei.astp.macle.IMessageReceiver;
import com.huawei.astp.macle.model.CallbackInfo;

// Calls into WorkService, which passes each one on to every registered IMessageReceiver.
interface IMessageSender {
    void registerReceiver(IMessageReceiver receiver);

    void unregisterReceiver(IMessageReceiver receiver);

    void destroyActivity(String activityClassName);

    void finishActivity(String activityClassName);

    void updatePermissions(String activityClassName, String permissions);

    void callBackResult(String callbackKey, in CallbackInfo callbackInfo, boolean isSuccess);
}
