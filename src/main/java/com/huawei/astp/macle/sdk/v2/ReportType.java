/*
 * Selects which registered report handler receives an event: performance data or permission
 * events.
 */
package com.huawei.astp.macle.sdk.v2;

public enum ReportType {
    PERFORMANCE,
    PERMISSION
}
