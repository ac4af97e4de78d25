package com.huawei.astp.macle.sdk;

/**
 * A callback that is also told when the user cancels.
 */
public abstract class MacleWithCancelCallback<T> implements MacleCallback<T> {
    public abstract void onCancel(T result);
}
