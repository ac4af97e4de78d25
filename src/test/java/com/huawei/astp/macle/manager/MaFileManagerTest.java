package com.huawei.astp.macle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.OpenedMiniApp.Answer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * A mini app's files under mafile:// as its logic layer calls them through the engine: temp files
 * saved into the store, and the app's own usr folder; nothing leaves the app's folders.
 */
public class MaFileManagerTest extends OpenedMiniAppBase {
    /**
     * Manager of the opened app. The tests use it only for its temp and user directories, so that
     * files can be planted and checked beside the ones the commands touch.
     */
    private MaFileManager files;

    @Before
    public void findFiles() {
        // Taken from the engine of the app under test for every test, so directory lookups match
        // what that engine's commands resolve.
        files = opened.slot.getMaApp().getEngine().getAppManager();
    }

    private File tempFile(String name, String text) throws Exception {
        File file = new File(files.getTempDir().toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Answer call(String command, JSONObject params) throws Exception {
        // opened.call takes the command's arguments as raw JSON text, so params is serialised
        // here.
        return opened.call(command, params.toString());
    }

    @Test
    public void aTempFileIsSavedDescribedReadAndRemoved() throws Exception {
        // "hello" is five UTF-8 bytes, which is the size later asserted for the saved copy.
        File temp = tempFile("tmp_note.txt", "hello");

        Answer saved = call("saveFile", new JSONObject().put("tempFilePath", "mafile://tmp_note.txt"));
        assertFalse(saved.toString(), saved.fail);
        String path = saved.result.getString("savedFilePath");
        // Saving swaps the tmp_ prefix for store_ and keeps the rest of the name, so tmp_note.txt
        // becomes store_note.txt.
        assertEquals("mafile://store_note.txt", path);
        // The save moves the file rather than copying it, so the temp original is gone.
        assertFalse(temp.exists());

        JSONArray list = call("getSavedFileList", new JSONObject()).result.getJSONArray("fileList");
        assertEquals(1, list.length());
        assertEquals(path, list.getJSONObject(0).getString("filePath"));
        assertEquals(5, call("getSavedFileInfo", new JSONObject().put("filePath", path)).result.getLong("size"));
        // Expected md5 of the five stored bytes, in lower-case hex.
        assertEquals("5d41402abc4b2a76b9719d911017c592",
                call("getFileInfo", new JSONObject().put("filePath", path).put("digestAlgorithm", "md5")).result.getString("digest"));
        assertEquals("hello", call("readFile", new JSONObject().put("filePath", path).put("encoding", "utf8")).result.getString("data"));

        assertEquals("removeSavedFile:ok", call("removeSavedFile", new JSONObject().put("filePath", path)).result.getString("errMsg"));
        // After removal, the same path no longer has saved-file info and the call reports failure.
        assertTrue(call("getSavedFileInfo", new JSONObject().put("filePath", path)).fail);
    }

    @Test
    public void theDigestOfABinaryFileIsTakenOverItsBytes() throws Exception {
        // Raw bytes are written with no text encoding, so the digest has to be computed over the
        // file's bytes and not over a decoded string.
        Files.write(new File(files.getTempDir().toFile(), "tmp_photo.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});

        assertEquals("d718f4d374abcade9c50585aeee2f713",
                call("getFileInfo", new JSONObject().put("filePath", "mafile://tmp_photo.jpg").put("digestAlgorithm", "md5")).result.getString("digest"));
    }

    @Test
    public void theUsrFolderHoldsFoldersAndFilesTheAppWrites() throws Exception {
        assertFalse(call("mkdir", new JSONObject().put("dirPath", "mafile://usr/docs")).fail);
        Answer write = call("writeFile", new JSONObject().put("filePath", "mafile://usr/docs/a.txt").put("data", "hi"));
        assertFalse(write.toString(), write.fail);
        // Without an encoding, readFile returns the data as a JSON array of byte values, so "hi"
        // comes back as [104,105].
        assertEquals(new JSONArray().put(104).put(105).toString(),
                call("readFile", new JSONObject().put("filePath", "mafile://usr/docs/a.txt")).result.getJSONArray("data").toString());

        assertFalse(call("copyFile", new JSONObject().put("srcPath", "mafile://usr/docs/a.txt").put("destPath", "mafile://usr/b.txt")).fail);
        assertFalse(call("mkdir", new JSONObject().put("dirPath", "mafile://usr/old")).fail);
        // destPath is an existing directory, so the file lands inside it under its own name, as
        // readdir then shows.
        assertFalse(call("moveFile", new JSONObject().put("srcPath", "mafile://usr/b.txt").put("destPath", "mafile://usr/old")).fail);
        assertEquals("[\"b.txt\"]", call("readdir", new JSONObject().put("dirPath", "mafile://usr/old")).result.getJSONArray("files").toString());
        JSONObject moved = call("exists", new JSONObject().put("path", "mafile://usr/old/b.txt")).result;
        assertTrue(moved.getBoolean("exist"));
        assertEquals("file", moved.getString("type"));
        // The move leaves nothing at the source path.
        assertFalse(call("exists", new JSONObject().put("path", "mafile://usr/b.txt")).result.getBoolean("exist"));

        assertFalse(call("unlink", new JSONObject().put("filePath", "mafile://usr/docs/a.txt")).fail);
        assertFalse(call("exists", new JSONObject().put("path", "mafile://usr/docs/a.txt")).result.getBoolean("exist"));
    }

    @Test
    public void pathsOutsideTheAppsFoldersAndWrongKindsAreRefused() throws Exception {
        // usr/../ would resolve to the user directory's parent. The write is refused with an
        // errMsg starting "permission denied", and the next check confirms nothing was created
        // there.
        Answer escape = call("writeFile", new JSONObject().put("filePath", "mafile://usr/../escape.txt").put("data", "x"));
        assertTrue(escape.fail);
        assertTrue(escape.result.getString("errMsg").startsWith("permission denied"));
        assertFalse(new File(files.getUserDir().toFile().getParentFile(), "escape.txt").exists());
        // A deeper climb out of usr is refused for reads as well.
        assertTrue(call("readFile", new JSONObject().put("filePath", "mafile://usr/../../../app/app-config.json")).fail);

        tempFile("tmp_x.txt", "x");
        // A store_ name cannot be the destination of copyFile, even from a valid temp source.
        Answer intoStore = call("copyFile", new JSONObject().put("srcPath", "mafile://tmp_x.txt").put("destPath", "mafile://store_x.txt"));
        assertTrue(intoStore.result.getString("errMsg").startsWith("permission denied"));
        // saveFile accepts a temp path only, so a usr path fails.
        assertTrue(call("saveFile", new JSONObject().put("tempFilePath", "mafile://usr/x.txt")).fail);
        // An unknown digestAlgorithm makes getFileInfo fail.
        assertTrue(call("getFileInfo", new JSONObject().put("filePath", "mafile://tmp_x.txt").put("digestAlgorithm", "crc")).fail);
        // The file holds one byte, so reading from position 5 fails.
        assertTrue(call("readFile", new JSONObject().put("filePath", "mafile://tmp_x.txt").put("position", 5)).fail);
    }

    @Test
    public void savingUnderATakenNameKeepsBothFiles() throws Exception {
        tempFile("tmp_a.txt", "one");
        String first = call("saveFile", new JSONObject().put("tempFilePath", "mafile://tmp_a.txt")).result.getString("savedFilePath");
        // The first save moved tmp_a.txt away, so this writes a fresh temp file under the same
        // name.
        tempFile("tmp_a.txt", "two");
        String second = call("saveFile", new JSONObject().put("tempFilePath", "mafile://tmp_a.txt")).result.getString("savedFilePath");

        // The second save finds store_a.txt taken and gets store_a-<digits>.txt, so the first file
        // is not overwritten.
        assertTrue(second, second.matches("mafile://store_a-\\d+\\.txt"));
        assertEquals("one", call("readFile", new JSONObject().put("filePath", first).put("encoding", "utf8")).result.getString("data"));
        assertEquals("two", call("readFile", new JSONObject().put("filePath", second).put("encoding", "utf8")).result.getString("data"));
    }
}
