/*
 * Exercises the image APIs of an opened mini app from end to end. setUp writes a 40 by 30 PNG into
 * the app's temp directory, and each test then calls getImageInfo, compressImage, previewImage,
 * chooseImage or saveImageToPhotosAlbum through the logic bridge and checks the answers, the
 * started intents and the resolver inserts. Calls that answer at once go through opened.call.
 * Calls held behind a dialog go through invoke with a callback id, then a dialog button is clicked
 * and OpenedMiniApp.answerTo(id) collects the answer. Every reported temp path goes through
 * assertResolves, and native graphics mode lets BitmapFactory decode the saved bytes.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.ui.PreviewImageActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image APIs on a PNG in the app's temp folder, through the logic layer's bridge, with the
 * platform's own decoders (native graphics): each temp path they report resolves to a file; chooseImage keeps `count` picks; bad input answers their errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageApisTest extends OpenedAppApiTest {
    /**
     * The PNG written in setUp; previewImage and the album cursor report its path back.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        picture = opened.slot.getMaApp().getEngine().getAppManager().getTempDir().child("tmp_pic.png").toFile();
        // A new BufferedImage has zero pixels, so this is a plain black 40 by 30 RGB picture; the
        // width and height asserted later come from these numbers.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
    }

    @Test
    public void imagesAnswerWithFilesTheyMake() throws Exception {
        OpenedMiniApp.Answer answer = opened.call("getImageInfo", "{\"src\":\"mafile://tmp_pic.png\"}");
        JSONObject info = answer.result;
        // The answer text is the assertion message, so a failure shows the error the API gave.
        assertFalse(info.toString(), answer.fail);
        assertEquals(40, info.getInt("width"));
        assertEquals(30, info.getInt("height"));
        assertEquals("png", info.getString("type"));
        // The written PNG carries no orientation data, and the answer is the default up.
        assertEquals("up", info.getString("orientation"));
        assertResolves(info.getString("path"));

        // Only the success message and the existence of the new temp file are checked, not its
        // size against the source.
        JSONObject compressed = opened.call("compressImage", "{\"src\":\"mafile://tmp_pic.png\",\"quality\":50}").result;
        assertEquals("compressImage: " + opened.slot.getString(R.string.executeSuccess), compressed.getString("errMsg"));
        assertResolves(compressed.getString("tempFilePath"));

        // The second URL is marked current, so currentPosition must be 1; the http URL needs no
        // local file.
        assertFalse(opened.call("previewImage", "{\"urls\":[\"mafile://tmp_pic.png\",\"http://h/b.png\"],\"current\":\"http://h/b.png\"}").fail);
        Intent preview = shadowOf(opened.slot).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        // The mafile URL reaches the preview activity as the temp file's real path, not as the
        // URL.
        assertEquals(picture.getPath(), preview.getStringArrayListExtra("images").get(0));
        assertEquals(1, preview.getIntExtra("currentPosition", -1));

        // Granting the media read permissions first lets the flow reach the album picker once the
        // scope dialog is allowed.
        shadowOf(opened.slot.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // Three pictures picked from the album, two asked for.
        BaseCursor rows = new BaseCursor() {
            // Every column name maps to index 0, moveToFirst always succeeds and getString returns
            // the PNG's path, so any pick served by this cursor resolves to the temp picture.
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return picture.getPath(); }
            @Override public void close() { }
        };
        // All picks use this one URI, and the resolver shadow serves the cursor above for it.
        Uri pick = Uri.parse("content://album.stand.in/images/1");
        shadowOf(opened.slot.getContentResolver()).setCursor(pick, rows);
        // count 2 with album as the only source; callback id 2 collects the answer.
        invoke("chooseImage", "{\"count\":2,\"sourceType\":[\"album\"]}", 2);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // With album as the only source type, the camera choice is hidden in the chooser dialog.
        assertEquals(View.GONE, chooser.findViewById(R.id.camera).getVisibility());
        chooser.findViewById(R.id.album).performClick();
        // The next dialog is the permission prompt, and allowing it starts the picker activity for
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        Intent album = shadowOf(opened.slot).getNextStartedActivityForResult().intent;
        // newRawUri makes the pick the first item and two more are added, so three items meet a
        // count of 2 and the answer must drop one.
        ClipData picks = ClipData.newRawUri("", pick);
        picks.addItem(new ClipData.Item(pick));
        picks.addItem(new ClipData.Item(pick));
        Intent picked = new Intent();
        picked.setClipData(picks);
        // Delivering RESULT_OK to the started album intent makes the API copy the picks and answer
        // callback 2.
        shadowOf(opened.slot).receiveResult(album, Activity.RESULT_OK, picked);
        JSONObject choice = OpenedMiniApp.answerTo(2).result;
        assertEquals(choice.toString(), 2, choice.getJSONArray("tempFilePaths").length());
        assertResolves(choice.getJSONArray("tempFilePaths").getString(0));
        // The first row the shadow's resolver inserts.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // saveImageToPhotosAlbum writes its bytes to the stream of the row it inserts, and
        // registering this stream captures them for the decode check below.
        shadowOf(opened.slot.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        // The album scope is already allowed.
        invoke("saveImageToPhotosAlbum", "{\"filePath\":\"mafile://tmp_pic.png\"}", 1);
        assertEquals("saveImageToPhotosAlbum: " + opened.slot.getString(R.string.executeSuccess),
                OpenedMiniApp.answerTo(1).result.getString("errMsg"));
        // The first insert is the photo row, checked for the file's name and the PNG MIME type.
        ContentValues entry = shadowOf(opened.slot.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("tmp_pic.png", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Decoding the captured bytes shows real image data reached the stream, with the same
        // width of 40 as the source.
        assertEquals(40, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());
    }

    @Test
    public void badInputsAnswerTheirOwnErrors() throws Exception {
        // Each failure message here is the API name, then executeFailed and a comma and space,
        // then the reason string.
        String failed = opened.slot.getString(R.string.executeFailed) + ", ";
        assertEquals("getImageInfo: " + failed + opened.slot.getString(R.string.srcEmpty), error("getImageInfo", "{}"));
        assertEquals("getImageInfo: " + failed + opened.slot.getString(R.string.fileNotExist),
                error("getImageInfo", "{\"src\":\"mafile://tmp_none.png\"}"));
        assertEquals("compressImage: " + failed + opened.slot.getString(R.string.fileNotExist),
                error("compressImage", "{\"src\":\"mafile://tmp_none.png\"}"));
        assertEquals("previewImage: " + failed + opened.slot.getString(R.string.urlsEmpty), error("previewImage", "{\"urls\":[]}"));
        // A list holding one empty string passes the empty-list check but fails on the URL itself.
        assertEquals("previewImage: " + failed + opened.slot.getString(R.string.urlError), error("previewImage", "{\"urls\":[\"\"]}"));

        // An empty parameter object still shows the chooser, and cancelling it answers callback 3
        // with the cancel button's text as the reason.
        invoke("chooseImage", "{}", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_cancel).performClick();
        assertEquals("chooseImage: " + failed + opened.slot.getString(R.string.cancel_btn),
                OpenedMiniApp.answerTo(3).result.getString("errMsg"));

        // The album scope refused in its dialog.
        invoke("saveImageToPhotosAlbum", "{\"filePath\":\"mafile://tmp_pic.png\"}", 4);
        // Denying yields a fixed English message, not the executeFailed pattern above.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_deny_button).performClick();
        assertEquals("album permission auth failed.", OpenedMiniApp.answerTo(4).result.getString("errMsg"));
    }

    @Test
    public void textNamedPngIsNotSaved() throws Exception {
        // A text file with a .png name sits next to the real picture, so its mafile URL resolves
        // but its bytes are not an image.
        Files.write(new File(picture.getParentFile(), "tmp_note.png").toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // Permissions are granted, so the failure can only come from the content, not from access.
        shadowOf(opened.slot.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        invoke("saveImageToPhotosAlbum", "{\"filePath\":\"mafile://tmp_note.png\"}", 5);
        // Allowing the scope dialog lets the save go on to read the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        OpenedMiniApp.Answer saved = OpenedMiniApp.answerTo(5);
        assertTrue(String.valueOf(saved), saved.fail);
        assertEquals("saveImageToPhotosAlbum: " + opened.slot.getString(R.string.executeFailed), saved.result.getString("errMsg"));
        // No insert statement means the failure came before any row was added to the media store.
        assertTrue(shadowOf(opened.slot.getContentResolver()).getInsertStatements().isEmpty());
    }

    /**
     * Asks getFileInfo about a reported temp path; a size above zero shows the path maps to a
     * written file.
     */
    private void assertResolves(String tempPath) throws Exception {
        JSONObject file = opened.call("getFileInfo", "{\"filePath\":\"" + tempPath + "\"}").result;
        assertTrue(tempPath + " " + file, file.getInt("size") > 0);
    }
}
