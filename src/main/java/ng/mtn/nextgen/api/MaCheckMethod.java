/*
 * Answers the checkmethod call with a fixed payload and never reads its parameters.
 */
package ng.mtn.nextgen.api;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@MacleNativeApiName("checkmethod")
public class MaCheckMethod implements MacleNativeApi {
    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {

        JSONObject token = new JSONObject();

        List<Object> tuple = new ArrayList<>();
        tuple.add(1);
        // The stored value is the serialized text "[1]", a string and not a JSON array. It uses
        // the same key that the token calls reply under.
        token.put("xm_string_callback_key", new JSONArray(tuple).toString());

        macleJsCallback.success(token);
    }
}
