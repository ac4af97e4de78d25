/*
 * Takes an openUrl string from the mini program and hands it to whatever app handles ACTION_VIEW
 * for that URI, launching it from the host activity.
 */
package ng.mtn.nextgen.api;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import org.json.JSONObject;

@MacleNativeApiName("gotoBrowser")
public class GotoBrowser implements MacleNativeApi {

    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {
        String openUrl = param.optString("openUrl");
        // A missing or empty openUrl is reported as a failure, and nothing is launched.
        if(TextUtils.isEmpty(openUrl)){
            macleJsCallback.fail();
            return;
        }
        Uri uri = Uri.parse(openUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.getMacleGui().getHostActivity().startActivity(intent);
        // Success only means the intent was started. If startActivity throws, the exception leaves
        // this method before this line runs.
        macleJsCallback.success(new JSONObject());
    }
}
