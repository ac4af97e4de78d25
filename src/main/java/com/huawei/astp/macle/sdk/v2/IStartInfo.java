/*
 * Supplies id, instance id, version and page parameters for starting an applet.
 */
package com.huawei.astp.macle.sdk.v2;

import org.json.JSONObject;

public interface IStartInfo {

    String getAppId();

    String getAppInstanceId();

    String getAppVersion();

    JSONObject getPageParams();

}
