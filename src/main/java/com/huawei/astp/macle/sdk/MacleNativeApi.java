package com.huawei.astp.macle.sdk;

import org.json.JSONObject;

/**
 * A native API that JS calls by name.
 */
public interface MacleNativeApi {
    void simpleInvoke(MacleNativeApiContext context, JSONObject params, MacleJsCallback callback) throws Exception;

    default void invoke(MacleNativeApiContext context, JSONObject params, MacleJsCallback callback) throws Exception {
        simpleInvoke(context, params, callback);
    }

    /**
     * The names from the class's {@link MacleNativeApiName}; none without it.
     */
    default String[] names() {
        MacleNativeApiName name = getClass().getAnnotation(MacleNativeApiName.class);
        return name == null ? new String[0] : new String[]{name.value()};
    }
}
