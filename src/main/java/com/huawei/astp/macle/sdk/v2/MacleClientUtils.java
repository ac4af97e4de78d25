/*
 * Starts mini apps on the UI thread and runs two catalogue searches, turning each raw server reply
 * into a typed result for the caller's callback. Both startApp overloads choose between a plain
 * start and a start at a page. The search methods hand a MacleRequest.Callback to
 * MacleApiRequests. On success they unwrap the reply's "data" string with Gson; on failure they
 * build a result whose code is kept only for the host-app-unavailable case.
 */
package com.huawei.astp.macle.sdk.v2;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.model.MacleSearchAppletsRequest;
import com.huawei.astp.macle.model.SearchAppCategoryResult;
import com.huawei.astp.macle.model.SearchAppletResult;
import com.huawei.astp.macle.sdk.MacleApp;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.sdk.MacleRequest;
import com.huawei.astp.macle.util.MacleApiRequests;

import org.json.JSONException;
import org.json.JSONObject;

class MacleClientUtils {
    /**
     * Reads the parameters from the IStartInfo and otherwise behaves like the JSONObject overload
     * below; null page params start the app at its default page.
     */
    public static void startApp(Activity activity, IStartInfo iStartInfo, final MacleCallback<CallbackInfo> callback, MacleApp macleApp) {
      // The start calls are posted through runOnUiThread, so this method can be called from any
      // thread and may return before the app has started.
      activity.runOnUiThread(() -> {
          JSONObject obj = iStartInfo.getPageParams();
          if (obj == null) {
              macleApp.start(activity, callback);
          } else {
              // Falls back to an empty URL when "pageUrl" is absent or cannot be read; the whole
              // params object, pageUrl included, is still passed on as page parameters.
              String appUrl = "";
              if (obj.has("pageUrl")) {
                  try {
                      appUrl = obj.getString("pageUrl");
                  } catch (JSONException e) {
                      Log.e(TAG, "params json parse error");
                  }
              }
              macleApp.startWithPage(activity, appUrl, obj, callback);
          }
      });
    };

    /**
     * Makes the same decision as the IStartInfo overload, with the params given directly. For
     * example, {"pageUrl":"pages/a"} starts at pages/a, {} starts with an empty URL, and null
     * calls start.
     */
    public static void startApp(Activity activity, JSONObject obj, final MacleCallback<CallbackInfo> callback, MacleApp macleApp) {
        activity.runOnUiThread(() -> {
            if (obj == null) {
                macleApp.start(activity, callback);
            } else {
                String appUrl = "";
                if (obj.has("pageUrl")) {
                    try {
                        appUrl = obj.getString("pageUrl");
                    } catch (JSONException e) {
                        Log.e(TAG, "params json parse error");
                    }
                }
                macleApp.startWithPage(activity, appUrl, obj, callback);
            }
        });
    }

    private static final String TAG = "MacleClient";

    public MacleClientUtils() {}

    public static void searchAppletCategories(Activity activity, final MacleCallback<SearchAppCategoryResult> finishBlock) {
        MacleApiRequests.INSTANCE.requestCategoryList(new MacleRequest.Callback() {
            @Override
            public void onFail(int i, String s) {
                Log.e(TAG, "request searchAppletCategories failed.");
                // Any failure code becomes -1 unless it equals HOST_APP_UNAVAILABLE, which is
                // passed through so the caller can tell that case apart; the server message s is
                // kept as the detail text.
                SearchAppCategoryResult result = new SearchAppCategoryResult(-1, "fail", s, null);
                if (i == CallbackCodeEnum.HOST_APP_UNAVAILABLE.getValue()) {
                    result = new SearchAppCategoryResult(i, "fail", s, null);
                }
                finishBlock.onFail(result);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject response = new JSONObject(s);
                    // The reply is an envelope whose "data" field holds the payload as JSON text.
                    // A missing "data" key or a non-JSON reply throws JSONException and ends in
                    // the "response error" failure below.
                    SearchAppCategoryResult searchAppCategoryResult = new Gson().fromJson(response.getString("data"), SearchAppCategoryResult.class);
                    finishBlock.onSuccess(searchAppCategoryResult);
                } catch (JSONException e) {
                    Log.e(TAG, "parse response data failed.");
                    SearchAppCategoryResult result = new SearchAppCategoryResult(-1, "error", "response error", null);
                    finishBlock.onFail(result);
                }
            }
        });
    }

    public static void searchApplets(Activity activity, MacleSearchAppletsRequest request, final MacleCallback<SearchAppletResult> finishBlock) {
        // A null search key is sent as an empty string; page, page size and category code go
        // through unchanged.
        MacleApiRequests.INSTANCE.requestReleaseApps(request.getSearchKey() == null ? "" : request.getSearchKey(),
                                                     request.getPage(),
                                                     request.getPageSize(),
                                                     request.getCategoryCode(),
         new MacleRequest.Callback() {
            @Override
            public void onFail(int i, String s) {
                // Uses the same code mapping as the category search: -1 for every failure except
                // HOST_APP_UNAVAILABLE.
                SearchAppletResult result = new SearchAppletResult(-1, "fail", s, null);
                if (i == CallbackCodeEnum.HOST_APP_UNAVAILABLE.getValue()) {
                    result = new SearchAppletResult(i, "fail", s, null);
                }
                finishBlock.onFail(result);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject response = new JSONObject(s);
                    SearchAppletResult searchAppletResult = new Gson().fromJson(response.getString("data"), SearchAppletResult.class);
                    finishBlock.onSuccess(searchAppletResult);
                } catch (JSONException e) {
                    SearchAppletResult result = new SearchAppletResult(-1, "error", "response error", null);
                    finishBlock.onFail(result);
                }
            }
        });
    }

}
