/*
 * Saves a Bitmap as a full-quality JPEG into the device's shared pictures and reports whether it
 * succeeded. saveImageToGallery first checks that external storage is mounted and names the image
 * after the current time in milliseconds. On Android 10 and later it inserts the image through
 * MediaStore under Pictures/Demo_Pictures/. On older versions it writes the file straight into the
 * Pictures folder at the external storage root and asks the media scanner to index it.
 */
package ng.mtn.nextgen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ScreenUtils {

    private static final String IMAGEFOLDER = "Pictures";
    private static final String TAG= "ScreenUtils";
    /**
     * Save picture to system photo album
     *
     */
    public static boolean saveImageToGallery(Context mContext, Bitmap bokeImage){
        // If storage is not mounted, nothing is written and the result is false.
        if (isSDCardEnable()) {
            // Two saves in the same millisecond get the same name, and on the legacy path the
            // later one replaces the earlier file.
            String fileName = System.currentTimeMillis() + "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveToMediaStore(mContext, bokeImage, fileName);
            } else {
                return getImageFileCache(mContext, bokeImage, fileName);
            }
        }

        return false;
    }


    private static boolean isSDCardEnable() {
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }
    private static boolean saveToMediaStore(Context mContext, Bitmap bokeImage, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Demo_Pictures/");

        }
        // insert returns null when the row cannot be created; then nothing is written and false is
        // returned.
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream outputStream = mContext.getContentResolver().openOutputStream(uri)) {
                // Quality 100 is the highest JPEG setting; if encoding fails, the new empty
                // gallery entry is deleted so it does not linger.
                if (!bokeImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                    mContext.getContentResolver().delete(uri, null, null);
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;

            }
        }

        // A null uri gives false here, and a completed write gives true.
        return uri != null;
    }


    private static boolean getImageFileCache(Context mContext, Bitmap bokeImage, String fileName) {
        boolean isSuccess = false;
        String file = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + IMAGEFOLDER;
        File dirf = new File(file);
        if (!dirf.exists()) {
            // mkdirs also creates any missing parent folders; its result is not checked, so a
            // failure shows up as an IOException when the stream opens.
            dirf.mkdirs();
        }
        File outFile = new File(file, fileName + ".jpg");
        if (outFile.exists()) {
            // Any existing file with the same name is removed, so the new image takes its place.
            outFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            // isSuccess holds the encoder's result and stays false if opening or writing throws an
            // IOException.
            isSuccess = bokeImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            Uri uri = Uri.fromFile(outFile);
            // Let the media scanner pick up the new file
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            fos.flush();

        } catch (IOException e) {
            Log.e(TAG,e.getMessage());

        } finally {
            try {
                if (fos != null) {
                    // Closing in finally releases the file handle on both success and failure.
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG,e.getMessage());
            }
        }
        return isSuccess;

    }



}
