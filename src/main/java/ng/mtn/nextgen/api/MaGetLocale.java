/*
 * Answers getLocale with the fixed language tag en-US. Neither the device locale nor the call's
 * parameters are consulted, so the reply never varies.
 */
package ng.mtn.nextgen.api;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import org.json.JSONObject;

@MacleNativeApiName("getLocale")
public class MaGetLocale implements MacleNativeApi {
    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {

        JSONObject token = new JSONObject();
        token.put("language", "en-US");

        macleJsCallback.success(token);
    }
}
