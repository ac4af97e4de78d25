/*
 * Result contract with a success flag, a numeric error code and info text.
 */
package com.huawei.astp.macle.sdk;

public interface MacleResult {

    boolean isSuccess();

    int errorCode();

    String info();

}
