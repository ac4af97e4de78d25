package com.huawei.astp.macle.util

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.AlbumScanCallback
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.ui.BaseActivity
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.file.AppFileDir
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ChooseImageUtil {
    private const val logTag = "ChooseImageUtil";
    /**
     * Set by chooseImages or takePhoto and replaced by each later call, so only the newest request
     * gets the result.
     */
    private var callback: AlbumScanCallback? = null
    private lateinit var tempFilePath: AppFileDir;
    var imageUri: Uri? = null
    /**
     * Files copied or reserved by the current request; only collectResults and a failed
     * resolveUris empty it.
     */
    private val pendingFiles = ArrayList<AppFileDir>()
    /**
     * Upper bound applied by collectResults; it starts at 9 and changes only on a multi-select
     * chooseImages.
     */
    private var maxSelectCount = 9;

    /**
     * Uses the mini-app registered for this activity class; when no app, engine or manager is
     * found, the shared disk-store temp path is used.
     */
    private fun getTempDirectory(activity: Activity): AppFileDir {
        val data = ActivityAppRegistry.getApp(activity::class.java.name);
        val appFileDir = data?.engine?.appManager?.tempDir ?: AppDiskStore.getTempPath();
        return appFileDir;
    }

    /**
     * Copies the file named by the cursor's _data column into tempFilePath, keeping its last path
     * segment, for example ".../DCIM/a.jpg" gives "a.jpg". The cursor is closed here on success
     * and on failure, so callers must not close it again.
     */
    private fun copyCursorFile(cursor:Cursor,columnIndex:Int):Boolean{
        try {
            var realPath = cursor.getString(columnIndex)
            val name = realPath.substring(realPath.lastIndexOf("/")+1);
            val tempFile = File(realPath);
            val newFile = tempFilePath.resolve(MaFileManager.normalizeFileName(name));
            val destFile = newFile.toFile();

            // Any file left with this name by an earlier request is replaced rather than reused.
            if(destFile.exists()){
                destFile.delete();
            }
            tempFile.copyTo(destFile, true);
            pendingFiles.add(newFile);
        }catch (e: Exception) {
            Log.e(logTag,e.toString())
            return false;
        }
        finally {
            cursor.close();
        }
        return true;
    }

    /**
     * Only the first matching row is copied. An empty result closes the cursor and reports
     * failure, and a null cursor also reports failure.
     */
    private fun queryAndCopy(activity: Activity,uri: Uri, selection: String?, selectionArgs: Array<String>?):Boolean{
        val resolver = activity.contentResolver;
        // find _data column index
        val cursor = resolver.query(uri,arrayOf(MediaStore.Images.Media.DATA),selection,selectionArgs,null)?:return false;

        val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(cursor.moveToFirst()){
            return copyCursorFile(cursor,columnIndex)
        }
        cursor.close();
        return false;
    }


    fun resolveUris(fileUriList:ArrayList<Uri>,activity: Activity):Array<JSONArray>{
        for(uri in fileUriList){
            if(DocumentsContract.isDocumentUri(activity,uri)){
                val docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form "type:id", e.g. "image:42" gives "42"; an id without
                // ':' is queried through the URI itself.
                val id = docId.split(":").getOrNull(1);
                val selection = MediaStore.Images.Media._ID + "=?";
                // A media document id such as "image:42" is looked up by _ID in the external
                // images table; any other document URI is queried directly.
                val result = if(id == null) queryAndCopy(activity,uri,null,null)
                    else queryAndCopy(activity,MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection,arrayOf(id));
                if(!result){
                    pendingFiles.clear();
                    return emptyArray()
                }
            }else if("content".equals(uri.scheme, ignoreCase = true)){
                val result = queryAndCopy(activity,uri,null,null);
                if(!result){
                    pendingFiles.clear();
                    return emptyArray();
                }
            }
        }
        // The array holds path strings first and path/size objects second, matching
        // collectResults.
        return collectResults();
    }
    /**
     * Keeps the earliest maxSelectCount files, for example 12 pending with a cap of 9 removes
     * indices 11, 10 and 9. It then reports the survivors and clears the list for the next
     * request.
     */
    fun collectResults():Array<JSONArray>{
        val filePaths = JSONArray();
        val tempFilePaths = JSONArray();
        // Removing from the end keeps the lower indices stable while the loop runs.
        if(pendingFiles.size > maxSelectCount){
            for(i in pendingFiles.size - 1 downTo maxSelectCount){
                pendingFiles.removeAt(i);
            }
        }
        for(d in pendingFiles){
            addFileToResult(d,tempFilePaths,filePaths);
        }
        pendingFiles.clear();
        return arrayOf(filePaths,tempFilePaths);
    }
    /**
     * Adds one file to both result arrays. Files that are missing, end up empty, or throw are left
     * out, and the exception is only logged.
     */
    private fun addFileToResult(
        d: AppFileDir,
        tempFilePaths: JSONArray,
        filePaths: JSONArray
    ){
        val f = d.toFile();
        try{
            if(!f.exists()){
                return;
            }
            val tempFilePath = f.path;
            // Compression runs before the length is read, so the reported size is that of the
            // rewritten file.
            BitmapUtil.compressAndRotateFile(tempFilePath);
            // The reported path keeps only the last segment of the directory entry, so callers
            // never see the real storage path.
            val platformFilePath = "mafile://" + d.toString().split("/").last();
            // calculate exact size of the file
            val fileSize = f.length();
            // get exact size of the file in B
            val exactSize = DecimalFormat("#").format(fileSize) + "B"; // convert to xxxB format
            if (exactSize == "0B") {
                // Skip files with size 0
                f.delete(); // Delete the file
                return;
            }
            // set file path and size for response
            val fileObject = JSONObject();
            fileObject.put("path", platformFilePath);
            fileObject.put("size", exactSize);
            tempFilePaths.put(fileObject);
            filePaths.put(platformFilePath);
        } catch (e:Exception){
            Log.d(logTag,e.toString())
        }
    }
    /**
     * The camera writes to the file reserved in takePhoto, so success passes an empty URI list.
     * That file reaches the results only through pendingFiles.
     */
    fun onCameraResult(activity: Activity,resultCode:Int){
        when (resultCode) {
            Activity.RESULT_OK -> {
                callback?.success(ArrayList(),activity)
            }
            Activity.RESULT_CANCELED -> {
                callback?.fail("cancel, " + activity.getString(R.string.noPhotoSelected))
            }
            else -> {
                callback?.fail("")
            }
        }
    }

    /**
     * ClipData, filled for multi-select, takes priority over the single data URI. A null intent on
     * RESULT_OK still reports success with an empty list.
     */
    fun onAlbumResult(activity: Activity,resultCode:Int,data:Intent?){
        when (resultCode) {
            Activity.RESULT_OK -> {
                val fileUriList = ArrayList<Uri>()
                if (data != null) {
                    val clipData: ClipData? = data.clipData
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            val uri = clipData.getItemAt(i).uri
                            fileUriList.add(uri)
                        }
                    } else {
                        val uri = data.data
                        if (uri != null) {
                            fileUriList.add(uri)
                        }
                    }
                }
                callback?.success(fileUriList,activity);
            }
            Activity.RESULT_CANCELED -> {
                callback?.fail("cancel， " + activity.getString(R.string.noPhotoSelected))
            }
            else -> {
                callback?.fail("");
            }
        }
    }

    /**
     * maxSelectCount applies only when isMultiSelect is true; a single-select call keeps whatever
     * cap an earlier call set.
     */
    fun chooseImages(activity: Activity, isMultiSelect: Boolean, maxSelectCount:Int = 1, callback: AlbumScanCallback){
        tempFilePath = getTempDirectory(activity);
        this.callback = callback;

        if(isMultiSelect){
            this.maxSelectCount = maxSelectCount;
        }
        // start choose mode
        val intent = Intent(Intent.ACTION_GET_CONTENT) // Implicit launch system image collection
        intent.type = "image/*"
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            isMultiSelect
        )
        // Only BaseActivity provides the album launcher; otherwise the callback fails.
        if(activity is BaseActivity){
            activity.chooseAlbum.launch(Intent.createChooser(intent,"Select Picture"));
        }else{
            Log.e(logTag,"activity is not a BaseActivity");
            callback.fail("activity is not a BaseActivity")
        }
    }
    /**
     * Reserves an empty timestamped .jpg (14 digits, second resolution) in the temp directory and
     * asks the camera app to write into it.
     */
    fun takePhoto(activity: Activity, callback: AlbumScanCallback) {
        tempFilePath = getTempDirectory(activity);
        this.callback = callback;
        val date = Date();
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)//Get the date and time of the shooting
        val name: String = format.format(date) + ".jpg";
        val desc = tempFilePath.resolve(MaFileManager.normalizeFileName(name));
        // avoid the same name file cause exceptions being thrown
        val file = desc.toFile();
        try {
            // Deleting and recreating the file keeps two shots in the same second from colliding.
            // If creation fails, the callback fails and no camera is started.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        } catch (e: Exception) {
            Log.e(logTag, "exception occurred when start camera. exception:" + e.message)
            this.callback?.fail(activity.getString(R.string.takePhotosError));
            return;
        }
        imageUri =
            if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(
                    activity.applicationContext,
                    activity.packageName + ".macle.fileprovider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // On a non-MaBaseActivity this returns before the file is queued, so the empty file never
        // enters pendingFiles.
        if (activity !is MaBaseActivity) return callback.fail("activity is not a MaBaseActivity")
        activity.takePicture.launch(intent);
        // The file is queued after launch so that collectResults picks it up when the camera
        // result arrives.
        pendingFiles.add(desc);
    }

}
