package com.huawei.astp.macle.sdk;

import org.json.JSONObject;

/**
 * Answer of a native API to the JS that called it.
 */
public interface MacleJsCallback {
    void success(JSONObject outputParams);

    void fail(JSONObject outputParams);

    default void fail() {
        fail(new JSONObject());
    }
}
