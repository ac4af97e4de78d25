/*
 * Every method here is abstract with no default, so a host implementation must supply all of them.
 * Framework and package downloads answer synchronously with a MacleResult. Subpackage downloads
 * and update checks answer later through a MacleJsCallback. Runtime permission requests answer
 * through MaclePermissionCallback with the permissions and their grant results.
 */
package com.huawei.astp.macle.sdk;

import android.app.Activity;

import com.huawei.astp.macle.model.MacleAppletVersionConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import javax.net.SocketFactory;

/**
 * What the host app does for the SDK: downloads, server settings, user data, permissions, reports.
 */
public interface MacleEventHandler {
    /**
     * Hands the host the environment, whose addExternalApi and addExternalScope let it register
     * its own native APIs and permission scopes.
     */
    void onInit(MacleEnv env);

    MacleResult downloadFramework(String targetPath);

    MacleResult onDownload(String url, String targetDir);

    MacleResult onDownloadAndUnzip(String url, String targetDir);

    void downLoadSubPackage(MacleApp macleApp, String subRoot, MacleJsCallback callback);

    void backgroundUpdate(String appId, MacleJsCallback callback);

    void hasUpdate(String appId, String appInstanceId, MacleJsCallback callback);

    String getAccessToken();

    String getServerConfig();

    String getMiniAppsServerUrl();

    JSONObject getRequestHead();

    String getUidHash();

    String getAppLanguage();

    String getUserInfo(String appInfo, JSONArray withCredentialArray);

    String getAuthCode(String appInfo, JSONArray withCredentialArray);

    void onMenuItemClicked(Activity activity, int menuId, String params);

    void requestPermission(Activity activity, String[] permissions, MaclePermissionCallback callback);

    void reportPermissionAuthEvent(JSONObject eventData);

    void registerPermissionScope(List<MaclePermissionScope> scopeList);

    void reportPerformance(JSONArray events, String appId, String networkType, String path);

    void setHttpsTrustManager();

    SocketFactory getWSSTrustSocketFactory();

    List<MacleAppletVersionConfig> getAppletVersionConfigs();
}
