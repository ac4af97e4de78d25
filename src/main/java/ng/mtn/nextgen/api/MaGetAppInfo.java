/*
 * Answers getAppInfo with a hard-coded name and version. The parameters and context are not read,
 * so every call gets an identical object.
 */
package ng.mtn.nextgen.api;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import org.json.JSONObject;

@MacleNativeApiName("getAppInfo")
public class MaGetAppInfo implements MacleNativeApi {
    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {
        JSONObject token = new JSONObject();
        token.put("name", "Example App");
        token.put("version", "1.14.5");
        macleJsCallback.success(token);
    }
}
