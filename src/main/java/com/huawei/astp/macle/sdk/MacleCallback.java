package com.huawei.astp.macle.sdk;

/**
 * Result of an asynchronous SDK call.
 */
public interface MacleCallback<T> {
    void onSuccess(T result);

    void onFail(T result);
}
