/*
 * Supplies the default host-side callbacks the Macle SDK invokes: package, sub-package and
 * framework downloads, update checks, server and locale lookups, event reporting, permission
 * requests and HTTPS socket setup. Calls that need server or framework settings read a
 * MacleAppConfig installed through setAppConfig, and return empty or failure values while it is
 * null. Network-bound callbacks start a new thread and answer through a MacleJsCallback, while
 * download helpers delegate to HttpDownloader and return a MacleResult directly. Report calls
 * forward JSON text to the IReportHandler registered under the matching ReportType on the current
 * SDK instance.
 */
package com.huawei.astp.macle.sdk.v2.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.huawei.astp.macle.manager.AccessTokenManager;
import com.huawei.astp.macle.manager.BackgroundUpdateManager;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.MacleAppConfig;
import com.huawei.astp.macle.model.MacleAppletVersionConfig;
import com.huawei.astp.macle.model.MenuClickData;
import com.huawei.astp.macle.model.MiniAppResponseInfo;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.RsMiniAppPackageInfo;
import com.huawei.astp.macle.sdk.MacleApp;
import com.huawei.astp.macle.sdk.MacleEnv;
import com.huawei.astp.macle.sdk.MacleEventHandler;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MaclePermissionCallback;
import com.huawei.astp.macle.sdk.MaclePermissionScope;
import com.huawei.astp.macle.sdk.MacleRequest;
import com.huawei.astp.macle.sdk.MacleResult;
import com.huawei.astp.macle.sdk.v2.ClickMenuHandler;
import com.huawei.astp.macle.sdk.v2.IReportHandler;
import com.huawei.astp.macle.sdk.v2.MacleAppInfoBuilder;
import com.huawei.astp.macle.sdk.v2.MacleClient;
import com.huawei.astp.macle.sdk.v2.ReportType;
import com.huawei.astp.macle.sdkimpl.CallbackResult;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.util.MacleApiRequests;
import com.huawei.astp.macle.util.PermissionUtil;
import com.huawei.astp.macle.util.file.FileUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultMacleEventHandler implements MacleEventHandler {
    private static final String TAG = DefaultMacleEventHandler.class.getSimpleName();
    /**
     * Null until setAppConfig is called; downloadFramework, getMiniAppsServerUrl,
     * onMenuItemClicked and getServerConfig each check it before use.
     */
    private MacleAppConfig config;


    /**
     * 后台更新小程序包
     * 回调 success 表示更新成功
     * 回调 fail 表示更新失败
     */
    @Override
    public void backgroundUpdate(String appId, MacleJsCallback callback) {
        // Runs on its own thread, so the app-info lookup and the package download stay off the
        // caller's thread; each branch ends in one success or fail call.
        new Thread(() -> {
            RsMiniAppInfo rsMiniAppInfo = BackgroundUpdateManager.INSTANCE.getAppInfo(appId);
            if (rsMiniAppInfo != null && rsMiniAppInfo.getMainPackage() != null) {
                try {
                    String url = rsMiniAppInfo.getMainPackage().getUrl();
                    String appSign = rsMiniAppInfo.getMainPackage().getPublicKey();
                    String digest = rsMiniAppInfo.getMainPackage().getDigest();
                    // The main package's URL, public key and digest drive the download, which goes
                    // through a MacleAppImpl built from the same app info with NORMAL_OPEN.
                    MacleAppImpl macleApp = new MacleAppImpl(new MacleAppInfoBuilder().withRsMiniAppInfo(rsMiniAppInfo).build(), OpenTypeEnum.NORMAL_OPEN);
                    MacleResult result = macleApp.download(url, appSign, digest);
                    if (result.isSuccess()) {
                        callback.success(new JSONObject().put("errMsg", "update success."));
                    } else {
                        callback.fail();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse app info failed.");
                    callback.fail();
                }
            } else {
                Log.e(TAG, "request app info failed.");
                callback.fail();
            }
        }).start();
    }


    @Override
    public void downLoadSubPackage(final MacleApp macleApp, String subRoot, final MacleJsCallback macleJsCallback) {
        Log.d(TAG, "down load sub package[" + subRoot + "] ");
        // Builds the response callback first, then issues the request on a new thread with the app
        // instance id and the sub-package root.
        MacleRequest.Callback callback = new MacleRequest.Callback() {
            @Override
            public void onFail(int i, String s) {
                macleJsCallback.fail();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject response = new JSONObject(s);
                    // A missing "data" field becomes an empty string, which Gson decodes to null,
                    // so that case reaches the plain fail() below.
                    String data = response.optString("data", "");
                    MiniAppResponseInfo miniAppResponse = new Gson().fromJson(data, MiniAppResponseInfo.class);
                    if (miniAppResponse != null && miniAppResponse.getData() != null) {
                        // The server describes the requested sub-package in the mainPackage slot
                        // of the returned app info; its URL, public key and digest are passed to
                        // macleApp.download.
                        RsMiniAppPackageInfo subPkgInfo = miniAppResponse.getData().getMainPackage();
                        String url = subPkgInfo.getUrl();
                        String publicKey = subPkgInfo.getPublicKey();
                        String digest = subPkgInfo.getDigest();
                        MacleResult downResult = macleApp.download(url, publicKey, digest);
                        if (downResult.isSuccess()) {
                            macleJsCallback.success(new JSONObject().put("errMsg", "down load subPkg success."));
                        } else {
                            macleJsCallback.fail(new JSONObject().put("errMsg", "down load subPkg failed."));
                        }
                    } else {
                        macleJsCallback.fail();
                    }
                } catch (JSONException e) {
                    macleJsCallback.fail();
                }
            }
        };

        // Only the request is made on this thread; the download itself runs inside onSuccess, on
        // whichever thread delivers the callback.
        new Thread(() -> {
            String id = macleApp.getAppInstanceId();
            MacleApiRequests.INSTANCE.requestSubPackage(id, subRoot, callback);
        }).start();
    }

    @Override
    public void onInit(MacleEnv macleEnv) {
    }

    @NonNull
    @Override
    public MacleResult downloadFramework(String targetPath) {
        // Without a config there is no framework address, so an FWK_URL_EMPTY failure is returned
        // and the log asks the app to override this method.
        if (config == null) {
            Log.d(TAG, "if this is a multi, please override this method in app");
            return new CallbackResult(CallbackCodeEnum.FWK_URL_EMPTY.getValue(), false, "if this is a multi, please override this method in app");
        }
        String frameworkPath = config.getFwkAddress();
        Log.d("frameworkPath", frameworkPath);
        if (frameworkPath.isEmpty()) {
            return new CallbackResult(CallbackCodeEnum.FWK_URL_EMPTY.getValue(), false, "frameworkd download url is empty");
        }
        // Remote addresses are downloaded into targetPath, where HttpDownloader renames a file
        // whose name starts with "framework" to framework.zip. A failed download keeps its info
        // text but gets the DOWNLOAD_FWK_FAIL code.
        if (frameworkPath.startsWith("http://") || frameworkPath.startsWith("https://")) {
            HttpDownloader downloader = new HttpDownloader();
            MacleResult result = downloader.downloadOnly(frameworkPath, targetPath);
            if (!result.isSuccess()) {
                return new CallbackResult(CallbackCodeEnum.DOWNLOAD_FWK_FAIL.getValue(), false, result.info());
            }
            return result;
        }
        if (frameworkPath.startsWith("file://") && frameworkPath.contains("android_asset/")) {
            int index = frameworkPath.indexOf("android_asset/");
            // android_asset/ 是14个字符，+14
            if (index >= 0 && index < frameworkPath.length()) {
                int position = index + 14;
                String assetRelativePath = frameworkPath.substring(position);
                Context context = SdkInstanceHolder.INSTANCE.getCurrentInstance().getAppContext();
                String targetFile = targetPath + File.separator + "framework.zip";
                String result = AppDiskStore.INSTANCE.copyAssetToFile(context,assetRelativePath, targetFile);
                // copyAssetToFile signals failure with an empty result, which maps to
                // MOVE_LOCAL_FWK_FAIL.
                if (!TextUtils.isEmpty(result)) {
                    return new CallbackResult(CallbackCodeEnum.SUCCESS.getValue(), true, "copy framework success");
                } else {
                    return new CallbackResult(CallbackCodeEnum.MOVE_LOCAL_FWK_FAIL.getValue(), false, "copy framework fail");
                }
            } else {
                return new CallbackResult(CallbackCodeEnum.MOVE_LOCAL_FWK_FAIL.getValue(), false, "copy framework failed");
            }
        } else {
            // Any other address is treated as a local file path: the target folder is recreated,
            // the file is copied in as framework.zip, and SUCCESS is then returned.
            File fileFold = new File(targetPath);
            if (fileFold.exists()) {
                fileFold.delete();
            }
            fileFold.mkdir();
            FileUtils.INSTANCE.copyFileNio(frameworkPath, targetPath + File.separator + "framework.zip");
        }

        return new CallbackResult(CallbackCodeEnum.SUCCESS.getValue(), true, "copy framework success");
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return AccessTokenManager.INSTANCE.getCachedToken();
    }

    @Override
    public void hasUpdate(String appId, String appInstanceId, MacleJsCallback macleJsCallback) {
        // The latest-version request runs on a new thread. hasUpdate is true whenever
        // appInstanceId differs from the latest main package's version id, so any mismatch counts
        // as an update, not just an older id.
        new Thread(() ->
                MacleApiRequests.INSTANCE.requestLatestVersion(appId, new MacleRequest.Callback() {
                    @Override
                    public void onFail(int code, String msg) {
                        Log.e(TAG, "get latest app info failed.");
                        macleJsCallback.fail();
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject response = new JSONObject(s);
                            String data = response.optString("data", "");
                            MiniAppResponseInfo responseInfo = new Gson().fromJson(data, MiniAppResponseInfo.class);
                            RsMiniAppInfo rsMiniAppInfo = responseInfo.getData();
                            if (rsMiniAppInfo != null && rsMiniAppInfo.getMainPackage() != null) {
                                String latestVersionId = rsMiniAppInfo.getMainPackage().getMappVersionId();
                                JSONObject res = new JSONObject();
                                res.put("hasUpdate", !appInstanceId.equals(latestVersionId));
                                macleJsCallback.success(res);
                            } else {
                                // A reply without app info or without a main package reports fail
                                // rather than hasUpdate false.
                                macleJsCallback.fail();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "parse response data failed.");
                            macleJsCallback.fail();
                        }
                    }
                })).start();
    }

    @Override
    public List<MacleAppletVersionConfig> getAppletVersionConfigs() {
        Log.i(TAG, "getAppletVersionConfigs");
        // There are no version configs by default, and the returned list is immutable.
        return Collections.emptyList();
    }

    @Override
    public String getMiniAppsServerUrl() {
        if (config == null) {
            Log.d(TAG, "if this is a multi, please override this method in app");
            return "";
        }
        return config.getServerUrl();
    }

    /**
     * 获取当前app语言，国家或地区不为空时一并拼接
     *
     * @return 如 zh、en、zh-CN等
     */
    @Override
    public String getAppLanguage() {
        // Examples: a default locale of zh_CN yields zh-CN, while English with no country yields
        // just en.
        Locale locale = Locale.getDefault();
        // 语言中不包含 -，且 country 不为空时，语言需要拼接国家和地区
        if (locale.getLanguage().contains("-") || TextUtils.isEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + '-' + locale.getCountry();
    }


    @Override
    public String getUserInfo(String appId, JSONArray withCredentialArray) {
        return "";
    }

    @Override
    public MacleResult onDownload(String url, String targetDir) {
        // Each call uses a fresh HttpDownloader. onDownload only saves the file, while
        // onDownloadAndUnzip also extracts it into targetDir.
        HttpDownloader downloader = new HttpDownloader();
        return downloader.downloadOnly(url, targetDir);
    }

    @Override
    public MacleResult onDownloadAndUnzip(String url, String targetDir) {
        HttpDownloader downloader = new HttpDownloader();
        return downloader.downloadAndUnzip(url, targetDir);
    }

    @Override
    public void onMenuItemClicked(Activity activity, int menuId, String params) {
        if (config == null) {
            Log.d(TAG, "if this is a multi, please override this method in app");
            return;
        }
        // Handlers are looked up by menu id in the capsule customisation; an id with no handler is
        // logged and ignored.
        ClickMenuHandler menuHandler = config.getCapsuleCustom().getMenuClickHandlers().get(menuId);
        if (menuHandler == null) {
            Log.e(TAG, "can not find handler for menu id: " + menuId);
            return;
        }
        // params must be JSON that maps to MenuClickData with a mini app info, since only its app
        // id is passed to the handler.
        menuHandler.onClick(activity, new Gson().fromJson(params, MenuClickData.class).getMiniAppInfo().getAppId());
    }

    @Override
    public String getServerConfig() {
        if (config == null) {
            Log.d(TAG, "if this is a multi, please override this method in app");
            return "";
        }
        // Joins the URL and port with a colon, so a server URL X and port 8080 give X:8080;
        // without a config the result is an empty string.
        return config.getServerUrl() + ":" + config.getServerPort();
    }

    @Override
    public String getAuthCode(String appId, JSONArray withCredentialArray) {
        return "";
    }

    /**
     * a frame work for SDK to pass a request header to platform to request http request.
     * you can return null or just pass other keys to server.
     */
    @Override
    public JSONObject getRequestHead() {
        return null;
    }

    @Override
    @NonNull
    public String getUidHash() {
        return "unknown";
    }

    @Override
    public void reportPermissionAuthEvent(JSONObject eventData) {
        // Permission events go to the handler registered under ReportType.PERMISSION as serialised
        // JSON; without such a handler the event is logged and dropped.
        IReportHandler handler = SdkInstanceHolder.INSTANCE.getCurrentInstance().getReportHandlers().get(ReportType.PERMISSION);
        if (handler == null) {
            Log.e(TAG, "permission report handler is null.");
            return;
        }
        handler.handle(eventData.toString());
    }

    @Override
    public void registerPermissionScope(@NonNull List<MaclePermissionScope> scopeList) {
        MacleClient.registerPermissionScope(scopeList);
    }

    @Override
    public void reportPerformance(JSONArray events, String appId, String networkType, String path) {
        IReportHandler handler = SdkInstanceHolder.INSTANCE.getCurrentInstance().getReportHandlers().get(ReportType.PERFORMANCE);
        if (handler == null) {
            Log.e(TAG, "performance report handler is null.");
            return;
        }
        try {
            // The handler receives one JSON object with events, appId, networkType and path keys;
            // a JSONException drops the report after logging.
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("events", events)
                    .put("appId", appId)
                    .put("networkType", networkType)
                    .put("path", path);
            handler.handle(paramsObj.toString());
        } catch (JSONException e) {
            Log.e(TAG, "performance report failed.");
        }
    }

    @Override
    public void requestPermission(Activity activity, String[] permissions, MaclePermissionCallback callback) {
        PermissionUtil permissionUtil = PermissionUtil.INSTANCE;
        // The callback is registered under the request code derived from the permissions before
        // the system request is made, so it is in place when the result for that code comes back.
        int requestCode = permissionUtil.requestCodeFor(permissions);
        permissionUtil.registerCallback(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @Override
    public void setHttpsTrustManager() {
        // Installs, for every HttpsURLConnection opened afterwards, a TLS socket factory whose
        // server check delegates to the platform's default trust managers. Any setup exception is
        // logged, and the previous default factory stays in place.
        try {
            //创建SSLContext对象，并使用我们指定的信任管理器初始化
            TrustManager[] tm = {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, final String authType) throws CertificateException {
                    // A null or empty chain fails with IllegalArgumentException, while an empty
                    // auth type fails with CertificateException.
                    if (x509Certificates == null) {
                        throw new IllegalArgumentException("checkServerTrusted:x509Certificate array is null");
                    }

                    if (x509Certificates.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }

                    if (TextUtils.isEmpty(authType)) {
                        throw new CertificateException("checkServerTrusted: AuthType is empty");
                    }

                    // 检查服务器端证书是否有效
                    try {
                        // Initialising the factory with a null KeyStore loads the system default
                        // trust store. Every trust manager it returns must accept the chain, and
                        // any failure is rethrown as CertificateException.
                        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                        factory.init((KeyStore) null);
                        TrustManager[] trustManagers = factory.getTrustManagers();
                        for (TrustManager trustManager : trustManagers) {
                            ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
                        }
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }
                }
            }};

            // Uses TLS with a SHA1PRNG SecureRandom; if either algorithm is unavailable, the outer
            // catch logs and returns.
            SSLContext sc = SSLContext.getInstance("TLS");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");

            sc.init(null, tm, secureRandom);

            final SSLSocketFactory factory = sc.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        } catch (Exception e) {
            Log.e("DefaultEventHandler", "exception occurred, when set https trust manager");
        }
    }

    @Override
    public SocketFactory getWSSTrustSocketFactory() {
        return null;
    }

    /**
     * Must be called before the config-dependent methods return real values, and it can replace
     * the config at any time.
     */
    public void setAppConfig(MacleAppConfig macleAppConfig) {
        this.config = macleAppConfig;
    }
}
