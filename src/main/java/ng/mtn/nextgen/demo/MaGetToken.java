/*
 * Exposes a native call, "getMiniAppToken", to mini-app JavaScript; it answers with the token last
 * passed to setToken, under the key "token".
 */
package ng.mtn.nextgen.demo;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;

import org.json.JSONObject;

public class MaGetToken implements MacleNativeApi {
    public String A_token ;

    public void setToken(String token){
        this.A_token = token;
    }
    @Override
    public String[] names() {
        return new String[]{"getMiniAppToken"};
    }

    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject params, MacleJsCallback callback) throws Exception {
        JSONObject result = new JSONObject();
        // With org.json, putting a null value removes the key, so before any setToken call the
        // callback receives an empty object.
        result.put("token", A_token);
        callback.success(result);
    }
}
