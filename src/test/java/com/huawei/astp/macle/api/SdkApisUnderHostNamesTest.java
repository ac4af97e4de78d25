/*
 * Shows that the host's registrations take over the names saveImage and the like in the opened
 * app's bridge, then runs the SDK's own versions through a separate ApiManager. Each call clears
 * the two captured results, dispatches with the activity as context and idles the main looper.
 * Dialog buttons are clicked afterwards where a scope or a confirmation is needed. Output streams
 * for the rows the resolver will insert are registered first, so the saves have somewhere to
 * write.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.sdk.MacleJsCallback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host registers its own saveFileToPhone, saveImage, saveBase64Image and gotoBrowser over the
 * SDK's, so the bridge reaches the host's; the SDK's own answer here through a plain ApiManager in
 * the opened app, behind their scope dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkApisUnderHostNamesTest extends OpenedAppApiTest {
    /**
     * This manager is not the engine's API table, so calls made through it reach the SDK's classes
     * rather than the host's.
     */
    private final ApiManager sdkApis = new ApiManager();
    private JSONObject success;
    private JSONObject fail;
    /**
     * Stores each outcome in success or fail; call clears both first, so an answer from an earlier
     * call is never read.
     */
    private final MacleJsCallback callback = new MacleJsCallback() {
        @Override public void success(JSONObject out) { success = out; }
        @Override public void fail(JSONObject out) { fail = out; }
    };

    @Test
    public void savesAndBrowserAnswerAfterTheirScope() throws Exception {
        // The engine's saveImage entry is some other class, which shows that the host's version
        // took the name.
        assertFalse(opened.slot.getMaApp().getEngine().getApi().getApisByName().get("saveImage") instanceof SaveImageApi);
        // The rows the shadow's resolver inserts, in order.
        for (Uri row : new Uri[] {Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"),
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/3")}) {
            // The order matters: the Downloads row serves saveFileToPhone, and the two image rows
            // serve saveImage and then saveBase64Image.
            shadowOf(opened.slot.getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
        }

        call("saveFileToPhone", "{\"content\":\"aGVsbG8=\",\"fileName\":\"a.txt\"}");
        // saveFileToPhone answers only after its scope dialog is allowed.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        // The answered path is relative, under Download/Macle.
        assertEquals("Download/Macle/a.txt", success.getString("filePath"));

        // saveImage and saveBase64Image run with external storage marked as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // NO_WRAP keeps the base64 text on one line, so it fits in the JSON string.
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        call("saveImage", "{\"content\":\"" + base64 + "\"}");
        assertTrue(success.toString(), success.getBoolean("result"));
        call("saveBase64Image", "{\"base64\":\"" + base64 + "\"}");
        assertEquals("saveBase64Image: true", success.getString("errMsg"));

        call("gotoBrowser", "{\"openUrl\":\"http://127.0.0.1/page\"}");
        // After the scope dialog an AlertDialog asks for confirmation, and its positive button
        // starts the browser.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gotoBrowser ok", success.getString("errMsg"));
        // The browser is an ACTION_VIEW intent that carries the URL as its data.
        Intent browser = shadowOf(opened.slot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/page", browser.getDataString());
    }

    @Test
    public void badInputsAnswerTheirOwnErrors() throws Exception {
        // An empty base64 string is a params error.
        call("saveBase64Image", "{\"base64\":\"\"}");
        assertEquals("saveBase64Image: fail, params error", fail.getString("errMsg"));
        call("gotoBrowser", "{}");
        assertEquals("gotoBrowser fail, openUrl empty", fail.getString("errMsg"));
        call("saveFileToPhone", "{\"content\":\"aGVsbG8=\",\"fileName\":\"../a.txt\"}");
        // A file name containing .. fails with an empty JSON object; if fail had stayed null, this
        // line would throw instead.
        assertEquals(0, fail.length());
    }

    private void call(String command, String params) {
        success = null;
        fail = null;
        sdkApis.dispatch(opened.slot, command, params, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
