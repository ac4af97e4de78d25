/*
 * Decodes base64 content from the mini program and writes it as a file into the public Downloads
 * area. On Android Q and later, MediaStore inserts it under Download/Macle and tries other folders
 * if the stream cannot be opened. Earlier versions write to Downloads/ExampleFiles with plain File
 * APIs, picking a free folder and file name through numbered suffixes. Both paths return JSON
 * whose string field result is "true" or "false", and simpleInvoke chooses success or fail from
 * it.
 */
package ng.mtn.nextgen.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleNativeApi;
import com.huawei.astp.macle.sdk.MacleNativeApiContext;
import com.huawei.astp.macle.sdk.MacleNativeApiName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONObject;

@MacleNativeApiName("saveFileToPhone")
public class SaveFileToPhone implements MacleNativeApi {

    private final String TAG = "[Api:saveFileToPhone]";


    /**
     * Set on each invocation and read only by simpleInvoke to report the outcome.
     */
    MacleJsCallback macleJsCallback;

    /**
     * The loops run count from 0 through MAX_TRY_TIMES inclusive, so each search makes at most
     * 10001 attempts.
     */
    private static final int MAX_TRY_TIMES = 10000;

    /**
     * Relative path of the last MediaStore insert. getFileUriAfterAndroidQ overwrites it and
     * saveFileAfterAndroidQ reads it afterwards to build filePath, so that call order must hold.
     */
    private String folderName = "Download/Macle";

    @Override
    public void simpleInvoke(MacleNativeApiContext macleNativeApiContext, JSONObject parameters, MacleJsCallback callback) throws Exception {

        this.macleJsCallback = callback;

        String contentBase64 = parameters.optString("content");

        String fileName = parameters.optString("fileName", "");

        if (TextUtils.isEmpty(fileName)) {
            fileName = new Date().getTime() + "";
        }

        // Names containing .. are rejected both as given and after URI decoding, which also
        // catches an encoded form such as %2E%2E.
        if(checkContains(fileName) || checkContains(Uri.decode(fileName))){
            macleJsCallback.fail();
            return;
        }

        // Base64.decode throws on malformed input, and that exception leaves simpleInvoke without
        // any callback being called.
        byte[] decodedByte = Base64.decode(contentBase64, Base64.DEFAULT);

        JSONObject resultJson = saveFile(macleNativeApiContext.getMacleGui().getHostActivity(), fileName, decodedByte);
        // The result is compared as the string "true", which matches what createSaveSuccessResult
        // stores.
        if (TextUtils.equals(resultJson.optString("result"), "true")) {
            macleJsCallback.success(resultJson);
        } else {
            macleJsCallback.fail(resultJson);
        }

    }

    private boolean checkContains(String s) {
        return s.contains("..") || s.contains("../");
    }

    private JSONObject saveFile(Activity context, String filename, byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return this.saveFileAfterAndroidQ(context, filename, data);
        }

        return this.saveFileBeforeAndroidQ(filename, data);
    }

    private JSONObject saveFileAfterAndroidQ(Activity context, String filename, byte[] data) {

        try {
            // A null stream means either the insert returned no URI or every open attempt failed.
            OutputStream outputStream = getFileUriAfterAndroidQ(context, filename);
            if (outputStream == null) {
                return createSaveFailResult("Create file fail");
            }

            saveFileToDirectory(outputStream, data);

            // For example, this yields Download/Macle/report.pdf on the first attempt, or
            // Download/ExampleFiles(1)/report.pdf after one failed open.
            return createSaveSuccessResult(folderName + "/" + filename);

        } catch (Exception e) {
            return createSaveFailResult("unknown error");
        }
    }

    private OutputStream getFileUriAfterAndroidQ(Activity context, String filename) {

        OutputStream outputStream = null;
        Uri externalContentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        for (int count = 0; count <= MAX_TRY_TIMES; count++) {

            folderName = count > 0 ? "Download/ExampleFiles(" + count + ")" : "Download/Macle";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folderName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            // A null URI from insert stops the search at once and leaves outputStream null.
            Uri externalUri = resolver.insert(externalContentUri, values);
            if (externalUri == null) {
                break;
            }

            try {
                // Only a FileNotFoundException from opening the stream moves the search on to the
                // next folder name.
                outputStream = resolver.openOutputStream(externalUri);
                break;
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }

        return outputStream;
    }

    private JSONObject saveFileBeforeAndroidQ(String filename, byte[] data) {

        try {
            File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            String filePath = dirFile.getPath();

            // This local folderName is an absolute path that shadows the field, so filePath on
            // this branch is absolute, for example <Downloads>/ExampleFiles/report.pdf.
            String folderName = this.ensureFolderName(filePath);
            if (TextUtils.isEmpty(folderName)) {
                return createSaveFailResult(filename + " create failed");
            }

            // ensureFilePath returns null once every numbered name is taken, and that case is
            // reported as a failure.
            String pathName = this.ensureFilePath(folderName, filename);
            if (TextUtils.isEmpty(pathName)) {
                return createSaveFailResult(filename + " create failed");
            }

            File saveFile = new File(pathName);

            OutputStream outputStream = new FileOutputStream(saveFile);

            saveFileToDirectory(outputStream, data);

            return createSaveSuccessResult(folderName + "/" + saveFile.getName());
        } catch (Exception e) {

            return createSaveFailResult("unknown error");
        }
    }

    /**
     * The finally block closes the stream even if write or flush throws. The exception still
     * reaches the caller's catch, which turns it into an "unknown error" result.
     */
    private void saveFileToDirectory(OutputStream outputStream, byte[] data) throws Exception {
        try {
            outputStream.write(data, 0, data.length);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private String ensureFolderName(String folderPath) {

        String result = null;
        String folderName = folderPath + "/ExampleFiles";

        // Tries ExampleFiles, then ExampleFiles(1), ExampleFiles(2) and so on. A missing path is
        // created and taken, an existing directory is reused, and a plain file with that name is
        // skipped.
        for (int count = 0; count <= MAX_TRY_TIMES; count++) {

            if (count > 0) {
                folderName = folderPath + "/ExampleFiles" + "(" + count + ")";
            }

            File file = new File(folderName);
            if (!file.exists()) {
                file.mkdir();
                result = folderName;
                break;
            } else if (file.isDirectory()) {
                result = folderName;
                break;
            }
        }

        // Null if every candidate exists as a non-directory.
        return result;
    }

    private String ensureFilePath(String folderName, String filename) {
        String result = null;
        String filePathName = folderName + "/" + filename;
        for (int count = 0; count <= MAX_TRY_TIMES; count++) {

            if (count > 0) {
                // 46 is the char code of '.', so the count goes before the last dot. For example,
                // report.pdf becomes report(1).pdf, and notes, with no dot, becomes notes(1).
                int lastPointIndex = filename.lastIndexOf(46);
                if (lastPointIndex > -1) {
                    filePathName = folderName + "/" + filename.substring(0, lastPointIndex) + "(" + count + ")" + filename.substring(lastPointIndex);
                } else {
                    filePathName = folderName + "/" + filename + "(" + count + ")";
                }
            }

            File file = new File(filePathName);

            // Only existence is checked, and the first name not on disk is returned.
            if (!file.exists()) {
                result = filePathName;
                break;
            }
        }

        return result;
    }

    /**
     * simpleInvoke compares result as text, so these values must stay strings and not booleans.
     */
    private JSONObject createSaveFailResult(String message) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("result", "false");
            resultJson.put("message", message);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return resultJson;
    }

    private JSONObject createSaveSuccessResult(String filePath) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("result", "true");
            resultJson.put("filePath", filePath);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return resultJson;
    }
}
