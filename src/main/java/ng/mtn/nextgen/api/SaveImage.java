/*
 * Decodes base64 image content and saves it to the gallery through ScreenUtils. The outcome is
 * reported as a result string inside a success reply, never through fail.
 */
package ng.mtn.nextgen.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import ng.mtn.nextgen.utils.ScreenUtils;

import org.json.JSONObject;

@MacleNativeApiName("saveImage")
public class SaveImage implements MacleNativeApi {
    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {

        String base64String = param.optString("content");

        // Flag 0 is Base64.DEFAULT. Malformed input throws here and leaves the method with no
        // reply.
        byte[] decodedByte = Base64.decode(base64String, 0);

        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

        // A null bitmap, from bytes that are not an image, short-circuits the save and yields
        // "false".
        boolean success = bitmap != null && ScreenUtils.saveImageToGallery(context.getMacleGui().getHostActivity(), bitmap);

        JSONObject resultJson = new JSONObject();
        resultJson.put("result", success + "");
        macleJsCallback.success(resultJson);

    }
}
