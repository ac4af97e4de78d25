/*
 * Turns a base64 string from the mini program into a Bitmap and saves it to the gallery through
 * ScreenUtils, reporting failure at the first step that fails. Decoding lives in base64ToBitmap,
 * which returns null instead of throwing, so simpleInvoke only needs a null test.
 */
package ng.mtn.nextgen.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import ng.mtn.nextgen.utils.ScreenUtils;

import org.json.JSONObject;

@MacleNativeApiName("saveBase64Image")
public class SaveBase64Image implements MacleNativeApi {

    private final String TAG = "[Api:saveBase64Image]";

    @Override
    public void simpleInvoke(MacleNativeApiContext context, JSONObject param, MacleJsCallback macleJsCallback) throws Exception {

        String base64 = param.optString("base64");

        if (TextUtils.isEmpty(base64)) {
            macleJsCallback.fail();
            return;
        }
        Bitmap bitmap = base64ToBitmap(base64);
        if (bitmap == null) {
            macleJsCallback.fail();
            return;
        }
        // The host activity is the context passed to ScreenUtils. A false return becomes a plain
        // failure with no message.
        if (!ScreenUtils.saveImageToGallery(context.getMacleGui().getHostActivity(), bitmap)) {
            macleJsCallback.fail();
            return;
        }

        JSONObject data = new JSONObject();
        macleJsCallback.success(data);
        return;

    }

    public Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            // Malformed base64 throws and is caught below. Bytes that are not a decodable image
            // make decodeByteArray return null. Both cases end in a null result.
            byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return bitmap;
    }
}
