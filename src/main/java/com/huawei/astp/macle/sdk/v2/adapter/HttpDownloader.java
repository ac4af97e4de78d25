/*
 * Downloads one URL into a folder with plain URLConnection streams, optionally extracts the saved
 * archive, and reports the outcome as a Result with a success flag, a message and an error code.
 * Both public methods share inner_download. That method applies the current SDK event handler's
 * HTTPS setup before connecting, names the file after the URL's last path segment, and closes the
 * streams in finally whatever happens.
 */
package com.huawei.astp.macle.sdk.v2.adapter;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.sdk.MacleResult;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.util.ZipExtractor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader {
    private static final String TAG = "MY_TAG_1";

    private static int zipID = 1;


    public MacleResult downloadAndUnzip(String url, String targetPath) {
        return inner_download(url, targetPath, true);
    }

    public MacleResult downloadOnly(String url, @NonNull String saveFolderPath) {
        return inner_download(url, saveFolderPath, false);
    }

    /**
     * Every exception, whether from a malformed URL, the connection, I/O or extraction, becomes a
     * MINI_PROGRAM_DOWNLOAD_FAILED result; only an empty URL gets its own code.
     */
    private MacleResult inner_download(String url, @NonNull String saveFolderPath, boolean unzip) {
        InputStream is = null;
        OutputStream os = null;
        try {
            if (TextUtils.isEmpty(url)) {
                return new Result(false, "download failed, url is empty.", CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_URL_EMPTY.getValue());
            }
            //创建一个Url对象
            URL downloadUrl = new URL(url);
            //拆分url得到文件名
            int lastIndex = url.lastIndexOf("/");
            // The file name is everything after the last slash, so a URL ending in /pkg/app_1.zip
            // saves app_1.zip; a URL with no slash keeps the whole string.
            String fileName = url.substring(lastIndex + 1);
            //下载资源文件
            SdkInstanceHolder.INSTANCE.getCurrentInstance().getEventHandler().setHttpsTrustManager();
            URLConnection conn = downloadUrl.openConnection();
            is = conn.getInputStream();
            // getContentLength returns -1 when the server sends no length, and that value then
            // appears in the success message.
            int contentLength = conn.getContentLength();
            Log.d(TAG,"contentLength = " + contentLength);
            //修改文件名
            if (fileName.startsWith("framework")) {
                fileName = "framework.zip";
            }
            //建立输出流
            File file = new File(saveFolderPath, fileName);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            zipID++;
            // Copies in 1024-byte chunks until read returns -1. Each write uses the actual count
            // i, because a read may fill only part of the buffer.
            byte[] bs = new byte[1024];
            os = new FileOutputStream(file);
            while (true) {
                int i = is.read(bs);
                if (i == -1) {
                    break;
                }
                os.write(bs, 0, i);
            }
            Log.e(TAG, "download-finish");
            // Closing here flushes the file before it is unzipped; the later closeQuietly calls on
            // these already closed streams have no effect.
            os.close();
            is.close();
            //执行解压操作
            if (unzip) {
                // Extraction goes into the same folder as the archive, and its result is returned
                // as is.
                MacleResult result = ZipExtractor.INSTANCE.unzip(file.getCanonicalPath(), saveFolderPath, false);
                return result;
            }
           return new Result(true, "download" + fileName + "success，total" +
                   contentLength + "bytes", CallbackCodeEnum.SUCCESS.getValue());
        } catch (Exception e) {
            Log.e(TAG, "download failed.");
            return new Result(false, "download failed", CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.getValue());
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Holds the immutable outcome of one download. success is a boxed Boolean that every
     * construction in this class sets to a literal true or false, and isSuccess unboxes it.
     */
    public static class Result implements MacleResult {
        private final Boolean success;
        private final String info;
        private final int errorCode;

        private Result(Boolean success, String info, int errorCode) {
            this.success = success;
            this.info = info;
            this.errorCode = errorCode;
        }

        @Override
        public int errorCode() {
            return errorCode;
        }

        @Override
        @NonNull
        public String info() {
            return info;
        }

        @Override
        public boolean isSuccess() {
            return this.success;
        }
    }
}
