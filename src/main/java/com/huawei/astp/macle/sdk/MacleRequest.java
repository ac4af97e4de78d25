package com.huawei.astp.macle.sdk;

import com.huawei.astp.macle.util.RequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求类
 */
public class MacleRequest {

    /**
     * 轻应用请求获取数据
     *
     * @param url          请求路径url
     * @param method       请求方式
     * @param params       请求参数
     * @param data         请求携带的参数
     * @param callback     请求回调
     */
    public static void request(String url,
                               String method,
                               String params,
                               JSONObject data,
                               Callback callback) {
        // Every request uses a fixed timeout value of 60000 and passes false as the last flag.
        // Callers of this wrapper cannot change either.
        RequestUtil.INSTANCE.sendRequest(url, params, method, data,
                60000, callback, false);
    }


    /**
     * 请求回调
     */
    public interface Callback {

        /**
         * May throw JSONException, so implementations can parse the response without catching it
         * themselves.
         */
        void onSuccess(String response) throws JSONException;

        void onFail(int statusCode, String msg);

    }


}
