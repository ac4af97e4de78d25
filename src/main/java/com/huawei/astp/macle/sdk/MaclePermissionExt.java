package com.huawei.astp.macle.sdk;

import org.json.JSONObject;

import java.util.List;

/**
 * Permission scopes of one mini app.
 */
public interface MaclePermissionExt {
    void registerPermissionScope(List<MaclePermissionScope> scopeList);

    void reportPermissionAuthEvent(JSONObject authEventData);
}
