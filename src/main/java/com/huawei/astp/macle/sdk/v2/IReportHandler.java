package com.huawei.astp.macle.sdk.v2;

/**
 * MacleClient.registerReportHandlers keys handlers by getReportType; a later one replaces an
 * earlier.
 */
public interface IReportHandler {
    /**
     * 返回类型
     * @return
     */
    ReportType getReportType();

    /**
     * 处理回调
     * @param params
     */
    void handle(String params);
}
