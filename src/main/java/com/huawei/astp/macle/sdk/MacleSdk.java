/*
 * Static facade that a host app calls to set up the mini-app SDK, build mini-app objects, launch
 * one from QR code data, query permission state, and stop or remove apps. init passes the context,
 * event handler and settings to SdkInstanceHolder. env(), downloadFramework and
 * reportPermissionAuthEvent read the instance that SdkInstanceHolder holds. Every createMacleApp
 * overload ends in MacleAppInfoBuilder and wraps the result in a MacleAppImpl with an open type.
 * The lookup, stop and removal paths share ActivityPool, which maps an appId to an activity class,
 * and ActivityAppRegistry, which is keyed by that class name.
 */
package com.huawei.astp.macle.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.huawei.astp.macle.engine.MiniAppEngine;
import com.huawei.astp.macle.log.OperationLogger;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.RsMiniInfo;
import com.huawei.astp.macle.sdk.v2.MacleAppInfoBuilder;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.sdkimpl.ServiceHelper;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.store.SharedPrefsStore;
import com.huawei.astp.macle.util.file.AppFileDir;
import com.huawei.astp.macle.util.PermissionUtil;
import com.huawei.astp.macle.util.ReportEventRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk入口类
 */
public class MacleSdk {

    private static final String TAG = "MacleSdk";


    /**
     * SDK 初始化
     */
    public static void init(final Context context,
            final MacleEventHandler eventHandler,
            final MacleSettings settings) {
        // All setup is delegated here, and later calls reach the result through
        // SdkInstanceHolder.getCurrentInstance().
        SdkInstanceHolder.INSTANCE.init(context, eventHandler, settings);
    }

    /**
     * Resolves the on-disk framework directory from AppDiskStore before handing its path to the
     * handler.
     */
    public static MacleResult downloadFramework(String frameworkVersion) throws IOException {
        AppFileDir frameworkPath = AppDiskStore.INSTANCE.getFrameworkDir();
        MacleEnv env = env();
        // The download is done by the host's event handler from its framework address. It gets the
        // framework directory path, and its result is returned unchanged.
        return env.getEventHandler().downloadFramework(frameworkPath.getPath());
    }

    /**
     * Returns the holder's current instance, whose event handler and settings the methods below
     * consult.
     */
    public static MacleEnv env() {
        return SdkInstanceHolder.getCurrentInstance();
    }

    /**
     * 上报事件
     */
    public static void reportEvent(String appId, String eventName, long time) {
        // Short form that sends null for both the extra key and the extra value.
        reportEvent(appId, eventName, time, null, null);
    }

    public static void reportEvent(String appId, String eventName, long time,
                                   String extraKey, String extraValue) {
        ReportEventRecorder.INSTANCE.reportEvent(appId, eventName, time, extraKey, extraValue);
    }

    /**
     * The info comes from a server-side app object, and the app always opens in NORMAL_OPEN mode.
     */
    public static MacleApp createMacleApp(RsMiniAppInfo rsMiniAppInfo) {
        MacleAppInfo macleAppInfo = new MacleAppInfoBuilder().withRsMiniAppInfo(rsMiniAppInfo).build();
        return new MacleAppImpl(macleAppInfo, OpenTypeEnum.NORMAL_OPEN);
    }

    public static MacleApp createMacleApp(RsMiniInfo rsMiniInfo) {
        MacleAppInfo macleAppInfo = new MacleAppInfoBuilder().withRsMiniInfo(rsMiniInfo).build();
        return new MacleAppImpl(macleAppInfo, OpenTypeEnum.NORMAL_OPEN);
    }

    /**
     * Passes an empty sign and experience false, so it ends in the eight-argument overload with
     * NORMAL_OPEN.
     */
    public static MacleApp createMacleApp(String appId, String appInstanceId,
                                          String version, String appName) {
        return createMacleApp(appId, appInstanceId, version, appName, "", false);
    }

    public static MacleApp createMacleApp(String appId, String appInstanceId,
                                          String version, String appName,
                                          String sign, boolean experience) {
        // Logo and package URL are passed empty, and the experience flag still selects the open
        // type further down.
        return createMacleApp(appId, appInstanceId, version, appName, "", "", sign, experience);
    }

    /**
     * version comes before sign in this signature, and appName is passed as an empty string.
     */
    public static MacleApp createMacleApp(String appId, String appInstanceId, String version,
                                          String sign, boolean experience) {
        return createMacleApp(appId, appInstanceId, version, "", sign, experience);
    }

    /**
     * Unlike the other overloads, appName comes before version and the open type is explicit. It
     * sets the QR code type but leaves logo, package URL and experience unset. startAppletByQrCode
     * uses it with QRCODE.
     */
    public static MacleApp createMacleApp(String appId, String appInstanceId, String appName, String version,
            String sign, String qrcodeType, OpenTypeEnum openTypeEnum) {
        MacleAppInfo macleAppInfo = new MacleAppInfoBuilder()
                .withAppId(appId)
                .withAppInstanceId(appInstanceId)
                .withVersion(version)
                .withAppName(appName)
                .withSign(sign)
                .withQrcodeType(qrcodeType)
                .build();
        return new MacleAppImpl(macleAppInfo, openTypeEnum);
    }

    public static MacleApp createMacleApp(String appId, String appInstanceId, String version, String appName,
            String logo, String packageUrl, String sign, boolean experience) {
        MacleAppInfo macleAppInfo = new MacleAppInfoBuilder()
                .withAppId(appId)
                .withAppInstanceId(appInstanceId)
                .withVersion(version)
                .withAppName(appName)
                .withLogo(logo)
                .withPackageUrl(packageUrl)
                .withSign(sign)
                .withExperience(experience)
                .build();
        // The experience flag alone picks the mode: true gives TRAIL and false gives NORMAL_OPEN.
        return new MacleAppImpl(macleAppInfo, experience ? OpenTypeEnum.TRAIL : OpenTypeEnum.NORMAL_OPEN);
    }

    public static MacleApp createMacleApp(String appId, String appInstanceId, String version, String appName,
            String logo, String packageUrl) {
        // Calls the eight-argument overload with no sign and experience false, so it opens as
        // NORMAL_OPEN.
        return createMacleApp(appId, appInstanceId, version, appName, logo, packageUrl, "", false);
    }


    /**
     * Returns null when no instance id is stored for the appId. If the app is registered as
     * running, that live object is returned. Otherwise a new app is built from the newest stored
     * instance id with an empty version and name.
     */
    public static MacleApp getMacleAppLatestVersion(String appId) {
        String ai = AppDiskStore.INSTANCE.getLatestAppInstanceId(appId);
        if (TextUtils.isEmpty(ai)) {
            return null;
        }

        Class<?> activityClass = ActivityPool.INSTANCE.getActivityClass(appId);
        if (activityClass == null) {
            return MacleSdk.createMacleApp(appId, ai, "", "");
        }

        // The registry is keyed by activity class name, so a pooled class with no registered app
        // falls back to a new object.
        MacleAppImpl app = ActivityAppRegistry.INSTANCE.getApp(activityClass.getName());
        if (app == null) {
            return MacleSdk.createMacleApp(appId, ai, "", "");
        }

        return app;
    }

    /**
     * 通过二维码信息拉起小程序
     * */
    public static void startAppletByQrCode(Activity activity, String qrcodeData,
                                           JSONObject startInfo, MacleCallback<CallbackInfo> callback) {
        // Parses the QR JSON and copies the launch page and params into the start info. On success
        // it launches on the UI thread; if required fields are missing, it reports onFail instead.
        Log.i(TAG, "startAppletByQrCode");

        // A caller-supplied startInfo is changed in place by the put calls below, and a null one
        // is replaced by a new object.
        JSONObject info = startInfo != null ? startInfo : new JSONObject();

        // appId starts as null and the other fields start empty, so the check below fails when
        // parsing stops early.
        String appId = null;
        String qrCodeType = "";
        String versionId = "";
        String appName = "";
        String sign = "";
        String version = "";
        String pageUrl = "";

        // getString throws on a missing key, and the exception is only logged. For example, JSON
        // without app_name stops there, leaving qr_code_type and sign unread and empty, and the
        // check below then fails.
        try {
            JSONObject jo = new JSONObject(qrcodeData);
            appId = jo.getString("app_id");
            appName = jo.getString("app_name");
            qrCodeType = jo.getString("qr_code_type");
            sign = jo.getString("sign");

            // version, version_id, launch_page and launch_params are optional and are read only
            // when present.
            if (jo.has("version")) {
                version = jo.getString("version");
            }

            if (jo.has("version_id")) {
                versionId = jo.getString("version_id");
            }

            if (jo.has("launch_page")) {
                pageUrl = jo.getString("launch_page");
                // A launch_page whose text is "null" is treated as no page: pageUrl is reset and
                // nothing is put into info.
                if (!pageUrl.equals("null")) {
                    info.put("pageUrl", pageUrl);
                } else {
                    pageUrl = "";
                }
            }

            if (jo.has("launch_params")) {
                String launchParams = jo.getString("launch_params");
                // launch_params is forwarded unparsed, as a string under pageParams.
                info.put("pageParams", launchParams);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException");
        }

        // All three of appId, sign and qrCodeType must be non-empty, while appName, version and
        // versionId may stay empty.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(qrCodeType)) {
            callback.onFail(new CallbackInfo(
                    CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(),
                    "parse app info failed."));
            return;
        }

        // version_id from the QR code fills the app-instance-id argument of the seven-argument
        // overload.
        MacleApp app = MacleSdk.createMacleApp(appId, versionId, appName, version, sign,
                qrCodeType, OpenTypeEnum.QRCODE);
        // pageUrl is reassigned above, so it is copied into an effectively final local for the
        // lambda to capture.
        String launchPage = pageUrl;
        // runOnUiThread runs the start at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(() -> app.startWithPage(activity, launchPage, info, callback));
    }

    /**
     * 检查权限授权状况，做对应的处理
     * */
    public static void checkPermissionAuth(Activity activity, String permission, MacleCallback<JSONObject> callback) {
        // The calling activity's class name is the registry key, so only activities registered for
        // a mini-app can find one.
        String actCls = activity.getClass().getName();
        // If building a failure reason throws JSONException, only a log line is written and the
        // callback is never invoked.
        try {
            MacleAppImpl app = ActivityAppRegistry.INSTANCE.getApp(actCls);
            if (app == null) {
                callback.onFail(new JSONObject().put("reason", "app not exist, return"));
                return;
            }

            MiniAppEngine engine = app.getEngine();
            if (engine == null) {
                callback.onFail(new JSONObject().put("reason", "engine not exist, return"));
                return;
            }

            // With both app and engine present, the callback goes to the permission manager, which
            // delivers the result.
            engine.getPermissionManager().queryScopeAuth(permission, callback);
        } catch (JSONException e) {
            Log.e(TAG, "json exception occurred");
        }
    }

    /**
     * 注册权限授权申请结果消息的回调
     * */
    public static void setPermissionEvent(int eventType, MaclePermissionCallback callback) {
        // PermissionUtil keeps callbacks per eventType and handles the actual registration.
        PermissionUtil.INSTANCE.registerCallback(eventType, callback);
    }

    /**
     * 获取本地存储最近启动的appId
     * */
    public static List<String> getRecentMiniApps(int size) {
        // The choice and order of the returned appIds are decided by AppDiskStore.
        return AppDiskStore.INSTANCE.getRecentApps(size);
    }

    /**
     * 判断是否已下载appId的小程序包
     * */
    public static Boolean hasDownloaded(String appId) {
        return AppDiskStore.INSTANCE.hasDownloaded(appId);
    }

    /**
     * 上报权限授权事件
     * */
    public static void reportPermissionAuthEvent(JSONObject data) {
        Log.d(TAG, "reportPermissionAuthEvent call.");
        // The data goes unchanged to the event handler of the instance that env() returns.
        env().getEventHandler().reportPermissionAuthEvent(data);
    }

    /**
     * 退出所有轻应用
     */
    public static void stopAllApps(boolean clearData, Context context) throws RemoteException {
        // Every entry under the app root except the framework folder is treated as an appId.
        List<String> appList = new ArrayList<>();
        File[] fList = AppDiskStore.INSTANCE.getRootPath().getDir().listFiles(((file, name) -> {
            return !"framework".equals(name);
        }));
        // listFiles returns null when the root is missing or cannot be read, and the stop step
        // then gets an empty list.
        if (fList == null) {
            Log.e(TAG, "app folder not exist");
        } else {
            for (File file : fList) {
                appList.add(file.getName());
            }
        }
        // With more than 100 app folders the list is rejected below and no app is stopped, though
        // WebView data is still cleared when clearData is true.
        stopAppWithAppIdList(appList, clearData, context);
        // WebStorage and CookieManager are process-wide singletons, so they are cleared once after
        // all apps rather than once per app.
        if (clearData) {
            clearWebViewData();
        }
    }

    /**
     * 退出appIdList列表AppId的轻应用
     */
    public static void stopAppWithAppIdList(List<String> appIdList,
                                            boolean needClearAppCache, Context context) throws RemoteException {
        // The list is rejected whole if null or over 100 ids. For example, 101 ids stop nothing,
        // while 100 are all processed.
        if (appIdList == null || appIdList.size() > 100) {
            Log.e(TAG, "appList is null or too many apps want to be stop. maximum of 100 can be stop once.");
            return;
        }
        // Each app is stopped before its preferences file is removed, and the removal happens only
        // when needClearAppCache is true.
        for (String appId : appIdList) {
            stopApp(appId);
            if (!needClearAppCache) {
                continue;
            }
            clearSpCache(context, appId);
        }
    }


    /**
     * 退出Appid的轻应用
     */
    private static void stopApp(String appId) throws RemoteException {
        // In multi-process mode the remote sender finishes the activity by class name. In
        // single-process mode the registered app object stops itself.
        ActivityPool activityPool = ActivityPool.INSTANCE;
        Class<? extends Activity> activityClass = activityPool.getActivityClass(appId);
        // An appId without a pooled activity class has nothing running to close.
        if (activityClass == null) {
            Log.i(TAG, "activity has not exist, no need to close.");
            return;
        }
        if (SdkInstanceHolder.getCurrentInstance().settings().getUseMultiProcess()) {
            try {
                // The pool entry is dropped only after finishActivity returns. If the remote call
                // throws, the entry stays and the failure is only logged.
                ServiceHelper.INSTANCE.getSender().finishActivity(activityClass.getName());
                activityPool.removeActivity(activityClass.getName());
            } catch (RemoteException e) {
                Log.e(TAG, "message sender close miniapp failed, " + e.getLocalizedMessage());
            }
        } else {
            ActivityAppRegistry appRegistry = ActivityAppRegistry.INSTANCE;
            MacleAppImpl app = appRegistry.getApp(activityClass.getName());
            // When no app is registered for the class, the registry entry is still removed before
            // returning.
            if (app == null) {
                Log.i(TAG, "app has not exist, no need to close.");
                appRegistry.unregister(activityClass.getName());
                return;
            }
            app.stopApp(activityClass);
        }
    }

    /**
     * 删除appId的本地缓存文件夹
     */
    public static Boolean removeMacleApp(Context context, String appId) {
        // The remove operation is logged with an app object built from only the appId, before the
        // running check is made.
        MacleAppInfo macleAppInfo = new MacleAppInfoBuilder().withAppId(appId).build();
        OperationLogger.INSTANCE.reportOperation(
                context.getApplicationContext(), "ON_APP_REMOVE",
                new MacleAppImpl(macleAppInfo, OpenTypeEnum.NORMAL_OPEN)
        );
        // Deletion is refused with false while the appId still has a pooled activity class.
        // Otherwise AppDiskStore's result is returned.
        if (ActivityPool.INSTANCE.getActivityClass(appId) == null) {
            return AppDiskStore.INSTANCE.removeApp(appId);
        } else {
            Log.e(TAG, "app[" + appId + "] is running, cannot be deleted");
        }
        return false;
    }

    /**
     * 清空SP缓存数据
     */
    private static void clearSpCache(Context mContext, String appId) {
        // Each app's preferences use the name "macle." plus the appId, for example "macle.abc" for
        // appId abc.
        String spCacheName = "macle." + appId;
        SharedPrefsStore sp = new SharedPrefsStore(mContext, spCacheName);
        // When no file exists, nothing is deleted and success is still logged.
        if (sp.getFile().exists()) {

            boolean isDelete = sp.getFile().delete();
            if (!isDelete) {
                Log.d(TAG, "remove " + appId + "'s sp fail.");
                return;
            }
            // clearCache runs only after the file was deleted, so a failed delete leaves both
            // untouched.
            sp.clearCache();
        }
        Log.d(TAG, "clear " + appId + "'s success.");
    }

    private static void clearWebViewData() {
        // WebView
        WebStorage.getInstance().deleteAllData();
        // Cookie
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        // flush writes the cookie removals to persistent storage.
        CookieManager.getInstance().flush();
    }
}
