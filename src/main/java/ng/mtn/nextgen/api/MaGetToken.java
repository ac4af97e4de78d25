/*
 * Answers getMiniAppTokens with the token from PhoneNumCache.INSTANCE under
 * xm_string_callback_key, the same reply shape that gethwssostring returns.
 */
package ng.mtn.nextgen.api;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import ng.mtn.nextgen.demo.PhoneNumCache;

import org.json.JSONObject;

@MacleNativeApiName("getMiniAppTokens")
public class MaGetToken implements MacleNativeApi {
    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {

        param.optString("merchantAppId", "");

        JSONObject token = new JSONObject();
        // The token is read at call time, so the reply carries whatever the cache holds when the
        // mini program asks.
        token.put("xm_string_callback_key", PhoneNumCache.INSTANCE.getToken());

        macleJsCallback.success(token);
    }
}
