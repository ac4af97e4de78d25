/*
 * Exposes the SDK's static entry points. init builds MacleSettings from a MacleAppConfig, creates
 * the configured event handler and passes both to SdkInstanceHolder; the register methods then add
 * APIs, scopes and report handlers to the instance it holds. Each start method validates its
 * input, turns it into a MacleApp through MacleSdk and hands it with page parameters to
 * MacleClientUtils.startApp. Searches move off the main thread before calling MacleClientUtils.
 * Stopping finds an applet through ActivityPool and ActivityAppRegistry, and removal stops the
 * applet, reports it and deletes its files and preferences.
 */
package com.huawei.astp.macle.sdk.v2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.astp.macle.engine.MiniAppEngine;
import com.huawei.astp.macle.log.OperationLogger;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.model.MacleAppConfig;
import com.huawei.astp.macle.model.MacleSearchAppletsRequest;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.RsMiniInfo;
import com.huawei.astp.macle.model.SearchAppCategoryResult;
import com.huawei.astp.macle.model.SearchAppletResult;
import com.huawei.astp.macle.sdk.MacleApp;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MaclePermissionScope;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.sdk.MacleSettings;
import com.huawei.astp.macle.sdk.ReportCustom;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.store.SharedPrefsStore;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MacleClient {
    private static final String TAG = "MacleClient";

    /**
     * Needs a config whose log report switch is non-null, since it is dereferenced while building
     * settings.
     */
    public static void init(Context context, MacleAppConfig config, MacleCallback<String> macleCallback) {
        // The boolean log report switch becomes the ReportCustom value, with true giving 1 and
        // false giving 0. The other config values pass through unchanged.
        MacleSettings settings = new MacleSettings.Builder()
            .withUseMultiProcess(config.getUseMultiProcess())
            .withMiniAppDefaultLogo(config.getDefaultLogo())
            .withMiniAppExitMode(config.getMiniAppExitMode())
            .withMiniAppMaxNumber(config.getMiniAppMaxNumber())
            .withNavigationBarCustom(config.getNavigationBarCustom())
            .withCapsuleThemes(config.getCapsuleThemes())
            .withReportCustom(new ReportCustom(config.getLogReportSwitch() ? 1 : 0))
            .withMenuItems(config.getMenuItems())
            .build();

        //初始化MacleSDK
        Log.d("frameworkPath" ,"init "+config.getFwkAddress());
        // Stays empty unless creating the handler throws, so it serves as the success flag checked
        // before the callback.
        String msg="";
        DefaultMacleEventHandler macleEventHandler = new DefaultMacleEventHandler();
        try {
            Class<? extends DefaultMacleEventHandler> handlerClass = config.getMacleEventHandler();
             // newInstance needs an accessible no-argument constructor. When it fails, one of the
             // two catches records a message and the default handler created above is kept.
             macleEventHandler= handlerClass.newInstance();
        } catch (InstantiationException e) {
            msg="init eventHandler InstantiationException";
            Log.e(TAG, msg);
        } catch (IllegalAccessException e) {
            msg="init eventHandler IllegalAccessException";
            Log.e(TAG, msg);

        }
        macleEventHandler.setAppConfig(config);
        // The SDK is initialized even when the handler could not be created; only the callback
        // learns of the failure.
        SdkInstanceHolder.INSTANCE.init(context,macleEventHandler, settings);
        if (macleCallback!=null){
            // A null callback is allowed. Otherwise the callback gets onSuccess when msg is empty
            // and onFail with the message when it is not.
            if(TextUtils.isEmpty(msg))macleCallback.onSuccess("init success");
            else macleCallback.onFail(msg);
        }

    }

    /**
     * Adds to the list on the instance SdkInstanceHolder currently holds rather than storing the
     * APIs here.
     */
    public static void registerCustomApis(List<MacleNativeApi> apis) {
        SdkInstanceHolder.INSTANCE.getCurrentInstance().getNativeApis().addAll(apis);
    }

    public static void registerPermissionScope(List<MaclePermissionScope> permissionScopes) {
        SdkInstanceHolder.INSTANCE.getCurrentInstance().getPermissionScopes().addAll(permissionScopes);
    }

    /**
     * Handlers are keyed by their report type, so when two share a type, the one later in the list
     * replaces the earlier one.
     */
    public static void registerReportHandlers(List<IReportHandler> reportHandlers) {
        for (IReportHandler reportHandler : reportHandlers) {
            SdkInstanceHolder.INSTANCE.getCurrentInstance().getReportHandlers().put(reportHandler.getReportType(), reportHandler);
        }
    }

    public static void searchApplets(Activity context,
                                     MacleSearchAppletsRequest req,
                                     MacleCallback<SearchAppletResult> callback) {
        // On the main thread, the search moves to a new thread; from any other thread it runs
        // directly on the caller's thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new Thread(() -> {
                MacleClientUtils.searchApplets(context, req, callback);
            }).start();
        } else {
            MacleClientUtils.searchApplets(context, req, callback);
        }
    }

    public static void searchAppletCategories(Activity context, MacleCallback<SearchAppCategoryResult> callback) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new Thread(() -> {
                MacleClientUtils.searchAppletCategories(context, callback);
            }).start();
        } else {
            MacleClientUtils.searchAppletCategories(context, callback);
        }
    }

    public static List<String> getRecentApplets() {
        return AppDiskStore.INSTANCE.listRecentApps(8);
    }

    /**
     * Checks run in this order: a null activity or app record fails with FAIL and "params error",
     * a null params becomes an empty object, and an empty app id fails with
     * OPEN_MINI_PROGRAM_APPID_VALID. The callback may be null on these failure paths.
     */
    public static void startApplet(Activity activity, RsMiniAppInfo rmai, JSONObject params, MacleCallback<CallbackInfo> callback) {
        if (activity == null || rmai == null) {
            if (callback != null) {
                callback.onFail(new CallbackInfo(
                        CallbackCodeEnum.FAIL.getValue(), "params error"));
            }
            return;
        }

        if (params == null) {
            params = new JSONObject();
        }
        if (TextUtils.isEmpty(rmai.getAppId())) {
            if (callback != null) {
                callback.onFail(new CallbackInfo(
                        CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), "parse app info failed."));
            }
            return;
        }
        MacleApp app = MacleSdk.createMacleApp(rmai);
        MacleClientUtils.startApp(activity, params, callback, app);
    }

    /**
     * Uses the same checks and failure codes as the RsMiniAppInfo overload, but MacleSdk builds
     * the app from the RsMiniInfo record.
     */
    public static void startApplet(Activity activity, RsMiniInfo rmi, JSONObject params, MacleCallback<CallbackInfo> callback) {
        if (activity == null || rmi == null) {
            if (callback != null) {
                callback.onFail(new CallbackInfo(
                        CallbackCodeEnum.FAIL.getValue(), "params error"));
            }
            return;
        }

        if (params == null) {
            params = new JSONObject();
        }
        if (TextUtils.isEmpty(rmi.getAppId())) {
            if (callback != null) {
                callback.onFail(new CallbackInfo(
                        CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), "parse app info failed."));
            }
            return;
        }
        MacleApp app = MacleSdk.createMacleApp(rmi);
        MacleClientUtils.startApp(activity, params, callback, app);
    }

    @Deprecated
    public static void startApplet(Activity context, IStartInfo info, MacleCallback<CallbackInfo> callback) {
        String appId = info.getAppId();
        if (TextUtils.isEmpty(appId)) {
            if (callback != null) {
                callback.onFail(new CallbackInfo(
                        CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), "parse app info failed."));
            }
            return;
        }
        MacleApp app = MacleSdk.createMacleApp(appId, info.getAppInstanceId(), info.getAppVersion(), "", false);
        if(info.getPageParams().has("mappName")){
            try {
                app = MacleSdk.createMacleApp(appId, info.getAppInstanceId(), info.getAppVersion(), (String) info.getPageParams().get("mappName"), "", false);
            } catch (JSONException e) {
                Log.w(TAG, "Missing mappName in PageParams");
                // The callback is used here without a null check, so this path needs a non-null
                // callback.
                callback.onFail(new CallbackInfo(CallbackCodeEnum.FAIL.getValue(), "Missing mappName in PageParams"));
                return;
            }
        }
        MacleClientUtils.startApp(context, info, callback, app);
    }

    /**
     * The QR payload is a JSON string. app_id, app_name, qr_code_type and sign are read with
     * getString; version and version_id are optional and default to empty. launch_page and
     * launch_params are copied into params as pageUrl and pageParams, which modifies the caller's
     * params object.
     */
    public static void startAppletByQrCode(Activity activity, String qrCodeParams, JSONObject params, MacleCallback<CallbackInfo> callback) {
        Log.i(TAG, "startAppletByQrCode");
        if (params == null) {
            params = new JSONObject();
        }

        String appId = null;
        String appInstanceId = "";
        String version = "";
        String appName = null;
        String sign = null;
        String qrCodeType = null;
        try {
            JSONObject jsonObj = new JSONObject(qrCodeParams);
            // getString throws on a missing key, which ends parsing at that point. A payload
            // lacking app_name therefore leaves qr_code_type and sign null as well, so the check
            // below fails even if those keys exist.
            appId = jsonObj.getString("app_id");
            appName = jsonObj.getString("app_name");
            qrCodeType = jsonObj.getString("qr_code_type");
            sign = jsonObj.getString("sign");
            if (jsonObj.has("version")) {
                version = jsonObj.getString("version");
            }
            if (jsonObj.has("version_id")) {
                appInstanceId = jsonObj.getString("version_id");
            }
            if (jsonObj.has("launch_page")) {
                String launchPage = jsonObj.getString("launch_page");
                // A launch_page holding the text null, or a JSON null, which getString returns as
                // "null", is skipped so no page URL is set.
                if (!launchPage.equals("null")) {
                    params.put("pageUrl", launchPage);
                }
            }
            if (jsonObj.has("launch_params")) {
                String launchParams = jsonObj.getString("launch_params");
                params.put("pageParams", launchParams);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException");
        }

        // Only id, sign and QR type are checked, and the callback must be non-null here. For
        // example, {"app_id":"a","app_name":"n","qr_code_type":"t","sign":"s"} passes with version
        // and instance id left empty.
        if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(sign)
                || TextUtils.isEmpty(qrCodeType)) {
            callback.onFail(new CallbackInfo(
                    CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), "parse app info failed."));
            return;
        }
        MacleApp app = MacleSdk.createMacleApp(appId, appInstanceId, appName, version, sign, qrCodeType, OpenTypeEnum.QRCODE);
        Log.d(TAG, "qrCodeType = " + qrCodeType + " maApp = " + app);
        MacleClientUtils.startApp(activity, params, callback, app);
    }

    /**
     * Takes id, version and sign from the data object of the JSON in decryptParams, and only the
     * instance id from info. All three fields are required. A missing data object or key leaves
     * the remaining fields null, so the check below fails.
     */
    public static void startTrialApplet(Activity activity, String decryptParams, IStartInfo info, MacleCallback<CallbackInfo> callback) {
        Log.i(TAG, "startTrialApplet");

        String appId = null;
        String version = null;
        String sign = null;
        try {
            JSONObject jsonObj = new JSONObject(decryptParams);
            jsonObj = jsonObj.getJSONObject("data");
            appId = jsonObj.getString("app_id");
            version = jsonObj.getString("version");
            sign = jsonObj.getString("sign");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException");
        }

        if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(version)
                || TextUtils.isEmpty(sign)) {
            callback.onFail(new CallbackInfo(
                    CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), "parse app info failed."));
            return;
        }
        MacleApp app = MacleSdk.createMacleApp(appId, info.getAppInstanceId(), version, sign, true);
        MacleClientUtils.startApp(activity, info, callback, app);
    }

    /**
     * The app is found by the activity's class name, which is the registry key. A missing app or
     * engine is reported through onFail with a JSON reason; otherwise the engine's permission
     * manager answers. A JSONException is only logged, and the callback is not called.
     */
    public static void checkPermissionAuth(Activity activity, String scope, MacleCallback<JSONObject> callback) {
        try {
            MacleAppImpl app = ActivityAppRegistry.INSTANCE.getApp(activity.getClass().getName());
            if(app == null){
                callback.onFail(new JSONObject().put("reason", "app not exist, return"));
                return;
            }
            MiniAppEngine engine = app.getEngine();
            if (engine == null) {
                callback.onFail(new JSONObject().put("reason", "engine not exist, return"));
                return;
            }
            engine.getPermissionManager().queryScopeAuth(scope, callback);
        } catch (JSONException e) {
            Log.e("MacleSdk", "json exception occurred");
        }
    }

    /**
     * Stops each id the registry returns and passes killProcess through. A RemoteException from
     * any stopApplet call ends the loop and reaches the caller.
     */
    public static void stopAllApplets(boolean killProcess) throws RemoteException {
        ActivityAppRegistry appRegistry = ActivityAppRegistry.INSTANCE;
        for(String appId : appRegistry.getAppIds()){
            stopApplet(appId, killProcess);
        }

    }

    /**
     * ActivityPool maps the app id to the activity class hosting it, and that class name is the
     * key into ActivityAppRegistry.
     */
    public static void stopApplet(String appId, boolean killProcess) throws RemoteException {
        android.util.Log.d(TAG, "stop macle applet manually, appId = " + appId);
        ActivityPool activityPool = ActivityPool.INSTANCE;
        ActivityAppRegistry appRegistry = ActivityAppRegistry.INSTANCE;
        Class<? extends Activity> activityClass = activityPool.findActivityByAppId(appId);
        if(activityClass == null){
            android.util.Log.e(TAG, "activity has not exist, no need to close.");
            return;
        }
        MacleAppImpl macleApp = appRegistry.getApp(activityClass.getName());
        // A registry entry with no app behind it is unregistered so the stale key does not remain.
        if(macleApp == null){
            android.util.Log.e(TAG, "app has not exist, no need to close.");
            appRegistry.unregister(activityClass.getName());
            return;
        }
        macleApp.stopApp(activityClass);
        // Without killProcess the app is only stopped; with it, the app's engine is also released
        // when present.
        if(!killProcess) return;
        MiniAppEngine engine = macleApp.getEngine();
        if(engine != null){
            engine.release();
        }


    }

    public static void removeAllApplets(Context context) throws RemoteException {
        AppDiskStore appDiskStore = AppDiskStore.INSTANCE;
        File rootFile = appDiskStore.getRootPath().getAppsDir();
        // Each child of the apps directory except framework is taken as an app id.
        File[] files = rootFile.listFiles((dir, fileName) -> !"framework".equals(fileName));
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            Log.e(TAG, "app folder not exist");
            return;
        }
        for (File file : files) {
            String appid = file.getName();
            removeApplet(context, appid);
            // Preferences are named from the id, so an app folder abc maps to the store macle.abc.
            String spname = "macle." + appid;
            SharedPrefsStore sharedPrefsStore = new SharedPrefsStore(context, spname);
            sharedPrefsStore.clearAllSync();
            // Starts as true, so an app with no preference file is logged as removed.
            boolean delete = true;
            if (null != sharedPrefsStore.getPrefsFile()) {
                delete = sharedPrefsStore.getPrefsFile().delete();
            }
            Log.d(TAG, delete ? "remove " + appid + " success." : "remove " + appid + "'s sp fail.");
        }

    }

    public static void removeApplet(Context context, String appId) throws RemoteException {
        // Stops the applet with killProcess set before the report and the disk deletion.
        stopApplet(appId, true);
        OperationLogger operationLogger = OperationLogger.INSTANCE;
        // The removal report carries an app info holding only the id; it is made before the files
        // go, since a new app object creates its instance folder.
        operationLogger.reportOperation(context.getApplicationContext(), "ON_APP_REMOVE", new MacleAppImpl(new MacleAppInfoBuilder().withAppId(appId).build(), OpenTypeEnum.NORMAL_OPEN));
        AppDiskStore appDiskStore = AppDiskStore.INSTANCE;
        appDiskStore.deleteApp(appId);
    }
}
